/*
 * Stand-in for Perst's Index (org.garret.perst is not served by a Maven registry): a map from key
 * to object. A unique index refuses a second object under one key; other indexes replace it.
 */
package org.garret.perst;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Index<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean unique;
	private final Map<Key, T> map = new HashMap<Key, T>();

	Index(boolean unique) {
		this.unique = unique;
	}

	public boolean put(Key key, T obj) {
		if (unique && map.containsKey(key)) {
			return false;
		}
		// Replaces here. Perst's non-unique index keeps both.
		map.put(key, obj);
		return true;
	}

	public T get(Key key) {
		return map.get(key);
	}

	public T remove(Key key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}
}
