/*
 * Runs ExtDBOperator's read helpers on a t_ext table seeded with two rows, using DBOperatorTest's
 * connection settings and book helper. It also checks that an insert after a batch with the true
 * flag is visible once the operator is closed. Finally, it checks that a connection killed from a
 * second DBOperator is replaced on the next query.
 */
package com.obdevel.dev.sql;

import static com.obdevel.dev.sql.DBOperatorTest.HOST;
import static com.obdevel.dev.sql.DBOperatorTest.NAME;
import static com.obdevel.dev.sql.DBOperatorTest.PASSWORD;
import static com.obdevel.dev.sql.DBOperatorTest.USER;
import static com.obdevel.dev.sql.DBOperatorTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class ExtDBOperatorTest {
	private ExtDBOperator db;

	@Before
	public void createTable() throws Exception {
		db = new ExtDBOperator(HOST, NAME, USER, PASSWORD);
		db.executeUpdate("DROP TABLE IF EXISTS t_ext");
		db.executeUpdate("CREATE TABLE t_ext (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), price INT) DEFAULT CHARSET=utf8mb4");
		// The table is recreated first, so these two rows get ids 1 and 2, which the lookups below
		// use.
		db.insertBatch("t_ext", Arrays.asList(book("论语", 10), book("孟子", 12)), false);
	}

	@Test
	public void readsThroughRetryingMethods() {
		assertEquals("论语", db.getOne("SELECT name FROM t_ext WHERE id=1"));
		assertEquals(Arrays.<Object>asList(10, 12), db.getCol("SELECT price FROM t_ext ORDER BY id"));
		assertEquals(book("孟子", 12), db.getRow("SELECT name, price FROM t_ext WHERE id=2"));
		assertEquals(Arrays.<Object>asList("论语", 10), db.getRowList("SELECT name, price FROM t_ext WHERE id=1"));
		assertEquals(Arrays.asList(book("论语", 10), book("孟子", 12)), db.getAll("SELECT name, price FROM t_ext ORDER BY id"));
		// A failing query returns null and keeps its exception, as it does in DBOperator.
		assertNull(db.getOne("SELECT nothing FROM t_ext"));
		assertNotNull(db.getLastException());
		db.close();
	}

	@Test
	public void changesAfterATransactionalBatchCommit() throws Exception {
		assertEquals(1, db.insertBatch("t_ext", Arrays.asList(book("大学", 8)), true).length);
		assertEquals(1, db.insert("t_ext", book("中庸", 9)));
		db.close();
		// COUNT(*) arrives as a driver-chosen Number type, so it is compared through longValue.
		// Two seeded rows plus 大学 and 中庸 make 4.
		assertEquals(4L, ((Number) db.getOne("SELECT COUNT(*) FROM t_ext")).longValue());
		db.close();
	}

	@Test
	public void killedConnectionIsRetried() throws Exception {
		Object id = db.getOne("SELECT CONNECTION_ID()");
		DBOperator other = new DBOperator(HOST, NAME, USER, PASSWORD);
		// KILL ends db's own session; the connection id read above is bound as the parameter.
		other.safeUpdate("KILL ?", Collections.<Object>singletonList(id));
		assertNull(other.getLastException());
		other.close();
		assertEquals(2L, ((Number) db.getOne("SELECT COUNT(*) FROM t_ext")).longValue());
		assertFalse(id.equals(db.getOne("SELECT CONNECTION_ID()")));
		db.close();
	}
}
