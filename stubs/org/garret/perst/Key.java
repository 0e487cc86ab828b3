/*
 * Stand-in for Perst's Key (org.garret.perst is not served by a Maven registry).
 */
package org.garret.perst;

import java.io.Serializable;

public class Key implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object value;

	public Key(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Key && (value == null ? ((Key) o).value == null : value.equals(((Key) o).value));
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
