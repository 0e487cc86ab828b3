/*
 * Stand-in for Perst's Storage (org.garret.perst is not served by a Maven registry). commit writes
 * the object graph reachable from the root to the file with Java serialization; open reads it back.
 */
package org.garret.perst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Storage {
	private File file;
	private Object root;

	/**
	 * pagePoolSize is ignored here. Perst sizes its page cache from it.
	 */
	public void open(String filePath, long pagePoolSize) {
		file = new File(filePath);
		root = null;
		if (!file.isFile() || file.length() == 0) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				root = in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Can not open storage " + file, e);
		}
	}

	public Object getRoot() {
		return root;
	}

	public void setRoot(Object root) {
		this.root = root;
	}

	public <T> Index<T> createIndex(Class<?> keyType, boolean unique) {
		return new Index<T>(unique);
	}

	public void commit() {
		File temp = new File(file.getPath() + ".tmp");
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				out.writeObject(root);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Can not commit storage " + file, e);
		}
		if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file))) {
			throw new IllegalStateException("Can not replace storage " + file);
		}
	}

	public void close() {
		root = null;
	}

	/** Every object is kept in memory, so there is no cache to clear. */
	public void clearObjectCache() {
	}
}
