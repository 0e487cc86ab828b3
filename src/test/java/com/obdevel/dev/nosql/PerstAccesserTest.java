/*
 * Checks that PerstAccesser keeps its data in a file. One instance writes, overwrites, removes and
 * counts keys. After close, a new instance on the same file sees the values. A third instance
 * shows that deleteAll emptied the file.
 */
package com.obdevel.dev.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PerstAccesserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesAndReopens() throws Exception {
		String file = new File(tmp.getRoot(), "store.dbs").getPath();
		PerstAccesser store = new PerstAccesser(file, 1);
		assertTrue(store.put("a", "first"));
		assertTrue(store.put("a", "second"));
		assertTrue(store.put("b", 2));
		assertTrue(store.put("c", "three"));
		assertEquals("second", store.get("a"));
		assertEquals("three", store.remove("c"));
		// Removing a key that is already gone returns null rather than throwing.
		assertNull(store.remove("c"));
		assertFalse(store.contains("c"));
		assertEquals(2, store.getCount());
		store.close();

		PerstAccesser reopened = new PerstAccesser(file, 1);
		assertEquals("second", reopened.get("a"));
		assertEquals(2, reopened.get("b"));
		reopened.deleteAll();
		assertEquals(0, reopened.getCount());
		reopened.close();
		assertEquals(0, new PerstAccesser(file, 1).getCount());
	}
}
