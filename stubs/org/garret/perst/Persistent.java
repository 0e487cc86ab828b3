/*
 * Stand-in for Perst's Persistent (org.garret.perst is not served by a Maven registry): a stored
 * object is one reachable from the root, so deallocate has nothing more to free.
 */
package org.garret.perst;

import java.io.Serializable;

public class Persistent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Perst frees the object. This does nothing.
	 */
	public void deallocate() {
	}
}
