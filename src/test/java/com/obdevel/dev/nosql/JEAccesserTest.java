/*
 * Runs JEAccesser in a temporary folder through put, get, touch, delete, paging, traversal,
 * statistics, rename, bulk delete and removal. Before each test the database books is opened for
 * String values and made current, and keys k1 to k4 are stored with values v1 to v4. After each
 * test close must succeed.
 */
package com.obdevel.dev.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdevel.dev.util.lang.WorkerInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JEAccesserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JEAccesser je;

	@Before
	public void open() throws Exception {
		je = new JEAccesser(tmp.getRoot().getPath(), true);
		assertTrue(je.openDatabase("books", String.class, true));
		assertTrue(je.useDatabase("books"));
		for (String k : new String[] { "k1", "k2", "k3", "k4" }) {
			assertTrue(je.put(k, "v" + k.substring(1)));
		}
	}

	@After
	public void close() {
		assertTrue(je.close());
	}

	@Test
	public void putGetAndTraverse() {
		assertEquals("v1", je.get("k1"));
		assertTrue(je.contains("k2"));
		assertTrue(je.touch("k3"));
		// touch is true only for a key that exists.
		assertFalse(je.touch("k9"));
		assertTrue(je.delete("k4"));
		// A second delete of the same key returns false.
		assertFalse(je.delete("k4"));
		assertNull(je.get("k4"));
		Map<String, Object> more = new LinkedHashMap<String, Object>();
		more.put("k2", "v2");
		more.put("k3", "v3");
		// For arguments 1 and 2 the test expects k2 and k3.
		assertEquals(more, je.getMore(1, 2));

		final List<String> seen = new ArrayList<String>();
		WorkerInterface worker = new WorkerInterface() {
			public void work(String key) {
				seen.add(key);
			}

			public void work(String key, Object value) {
				seen.add(key + "=" + value);
			}
		};
		// Within the limit of 10, all three keys are visited in key order; with a limit of 2, only
		// two records are visited and that count is returned.
		je.traversingAllKeys(worker, 10);
		assertEquals(2, je.traversingAllRecords(worker, 2));
		assertEquals(Arrays.asList("k1", "k2", "k3", "k1=v1", "k2=v2"), seen);
		assertEquals(3L, je.stats("").get("ItemCount"));
	}

	@Test
	public void renameKeepsTheCurrentDatabaseUsable() {
		je.renameDatabase("books", "novels");
		// Besides ClassCatalogDb only the new name is listed, and the renamed database stays
		// current for get, put and getCount.
		assertEquals(Arrays.asList("ClassCatalogDb", "novels"), je.getDatabaseNames());
		assertEquals("v1", je.get("k1"));
		assertTrue(je.put("k5", "v5"));
		assertEquals(5, je.getCount());
	}

	@Test
	public void deleteAllAndRemove() {
		// deleteAll returns how many records it removed.
		assertEquals(4, je.deleteAll("books"));
		assertEquals(0, je.getCount());
		assertTrue(je.put("k1", "again"));
		je.removeDatabase("books");
		assertFalse(je.existDatabase("books"));
		// put on a removed database returns false instead of throwing.
		assertFalse(je.put("k2", "gone"));
	}

	@Test(expected = IOException.class)
	public void missingFolderIsRefused() throws Exception {
		// A folder that does not exist is refused with IOException.
		new JEAccesser(new File(tmp.getRoot(), "none").getPath(), true);
	}
}
