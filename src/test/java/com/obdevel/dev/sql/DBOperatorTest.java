/*
 * Checks DBOperator's insert, batch, query, update, delete and table-existence helpers against a
 * live database. The connection settings come from system properties. Each test gets a freshly
 * created t_book table and closes the operator afterwards. book builds the row map used both to
 * insert rows and to compare rows read back.
 */
package com.obdevel.dev.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the MariaDB server that test.sh starts; the settings db.host, db.name, db.user and
 * db.password default to its values.
 */
public class DBOperatorTest {
	static final String HOST = System.getProperty("db.host", "127.0.0.1");
	static final String NAME = System.getProperty("db.name", "obdevel_test");
	static final String USER = System.getProperty("db.user", "obdevel");
	static final String PASSWORD = System.getProperty("db.password", "obdevel");

	private DBOperator db;

	/**
	 * A LinkedHashMap keeps name before price when the map is iterated.
	 */
	static Map<String, Object> book(String name, int price) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("name", name);
		row.put("price", price);
		return row;
	}

	@Before
	public void createTable() throws Exception {
		db = new DBOperator(HOST, NAME, USER, PASSWORD);
		// Dropping and recreating the table before each test restarts AUTO_INCREMENT at 1, which
		// the lookups by id=1 to id=4 depend on.
		db.executeUpdate("DROP TABLE IF EXISTS t_book");
		// utf8mb4 lets the Chinese names be stored and read back unchanged.
		db.executeUpdate("CREATE TABLE t_book (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), price INT) DEFAULT CHARSET=utf8mb4");
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void writesAndReads() throws Exception {
		assertEquals(1, db.insert("t_book", book("红楼梦", 30)));
		// getInsertId is compared through toString, so the test does not depend on its numeric
		// type.
		assertEquals("1", db.getInsertId().toString());
		assertEquals("红楼梦", db.getOne("SELECT name FROM t_book WHERE id=1"));
		// Each element of the returned array is the row count of one insert, so two rows give {1,
		// 1}.
		assertArrayEquals(new int[] { 1, 1 }, db.insertBatch("t_book", Arrays.asList(book("水浒传", 20), book("西游记", 25)), false));
		assertArrayEquals(new int[] { 1 }, db.insertBatch("t_book", Arrays.asList(book("三国演义", 28)), true));
		// Prices come back in insertion order, since ids 1 to 4 follow the order of the inserts
		// above.
		assertEquals(Arrays.<Object>asList(30, 20, 25, 28), db.getCol("SELECT price FROM t_book ORDER BY id"));
		assertEquals(book("水浒传", 20), db.getRow("SELECT name, price FROM t_book WHERE id=2"));
		assertEquals(Arrays.<Object>asList("西游记", 25), db.getRowList("SELECT name, price FROM t_book WHERE id=3"));

		assertEquals(1, db.update(book("石头记", 31), "t_book", "id=1"));
		List<Object> values = new ArrayList<Object>(Arrays.<Object>asList(35, "石头记"));
		assertEquals(1, db.safeUpdate("UPDATE t_book SET price=? WHERE name=?", values));
		// Deletes the fourth row, the one from the second batch.
		assertEquals(1, db.delete("t_book", "id=4"));
		List<Map<String, Object>> all = db.getAll("SELECT name, price FROM t_book ORDER BY id");
		assertEquals(Arrays.asList(book("石头记", 35), book("水浒传", 20), book("西游记", 25)), all);

		ResultSet rs = db.executeQuery("SELECT COUNT(*) FROM t_book");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertTrue(db.isExistsTable("t_book"));
		assertFalse(db.isExistsTable("t_none"));
		assertTrue(db.isExistsTableEx("t_book"));
		assertFalse(db.isExistsTableEx("t_none"));

		// After a batch in a transaction, later changes still commit on their own.
		assertEquals(1, db.insert("t_book", book("论语", 10)));
		// getCol still returns rows after close, so the operator opens a new connection on demand.
		// The 论语 row being present shows the insert after the batch was committed.
		db.close();
		assertEquals(Arrays.<Object>asList("石头记", "水浒传", "西游记", "论语"), db.getCol("SELECT name FROM t_book ORDER BY id"));
	}

	@Test
	public void badStatementLeavesItsException() {
		// A bad column makes getOne return null and keep the exception. The next getLastException
		// returns null, so reading the exception clears it.
		assertNull(db.getOne("SELECT nothing FROM t_book"));
		assertNotNull(db.getLastException());
		assertNull(db.getLastException());
		// An empty row map inserts nothing, returns 0 and stores an exception.
		assertEquals(0, db.insert("t_book", new LinkedHashMap<String, Object>()));
		assertNotNull(db.getLastException());
	}
}
