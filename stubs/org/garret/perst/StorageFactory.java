/*
 * Stand-in for Perst (org.garret.perst), which no Maven registry serves: the members that
 * PerstAccesser calls, storing the object graph with Java serialization.
 */
package org.garret.perst;

public class StorageFactory {
	private static final StorageFactory instance = new StorageFactory();

	public static StorageFactory getInstance() {
		return instance;
	}

	public Storage createStorage() {
		return new Storage();
	}
}
