package com.obdevel.dev.util.lang;

/**
 * Callback that a traversal hands each key, or each key and value, to.
 */
public interface WorkerInterface {

	/**
	 * Key-only traversals call this one; traversals of records call the two-argument form.
	 */
	public void work(String key);

	public void work(String key, Object value);
}
