/*
 * Wraps one MySQL JDBC connection in methods that run SQL and hand back plain Java values, lists
 * and maps instead of throwing. Most query and update methods share one pattern: a loop calls a
 * private do* helper, and when the driver raises CommunicationsException it sleeps a second,
 * reconnects and tries again, up to maxRetryConnectNum times. Any other exception is written to
 * the optional log file and stored in lastException, and the method returns its default of null,
 * 0, an empty collection or false. Callers find failures only through getLastException. Nothing is
 * synchronized, and every method reads and replaces the same connection field.
 */
package com.obdevel.dev.sql;

import com.obdevel.dev.util.Me;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtDBOperator {

	/**
	 * The single shared connection. It is null before the first connect succeeds and again after
	 * close(); getConnection opens a new one on the next use.
	 */
	private Connection connection;

	private String host;
	private String database;
	private String username;
	private String password;

	/**
	 * Holds the latest error swallowed by any method. Each later failure overwrites it, and only
	 * getLastException clears it, so only the most recent error survives.
	 */
	private Exception lastException;

	// 异常日志文件名称，为空表示不输出异常到文件
	private String exceptionLogFileName = null;
	// 最大连接次数
	private int maxRetryConnectNum = 3;

	/**
	 * Uses no exception log file and three retries. Like the full constructor, it connects at
	 * once.
	 */
	public ExtDBOperator(String host, String database, String username,
			String password) throws SQLException {
		this(host, database, username, password, null, 3);
	}

	/**
	 * Unlike every other method, a failed first connect throws SQLException out of the constructor
	 * instead of being recorded in lastException.
	 */
	public ExtDBOperator(String host, String database, String username,
			String password, String exceptionLogFileName, int maxRetryConnectNum)
			throws SQLException {
		this.host = host;
		this.database = database;
		this.username = username;
		this.password = password;
		this.exceptionLogFileName = exceptionLogFileName;
		this.maxRetryConnectNum = maxRetryConnectNum;
		connect(host, database, username, password);
	}

	/**
	 * Pauses one second and then connects. If the sleep is interrupted, the interrupt is only
	 * printed and the connect still goes ahead.
	 */
	private void reConnect(String host, String database, String username,
			String password) throws SQLException {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.out.println(e);
		}
		connect(host, database, username, password);
	}

	/**
	 * The credentials travel as URL query parameters, and the driver class is loaded by name on
	 * every call. Success replaces the connection field. Any failure, including driver loading,
	 * becomes an SQLException whose message names only the host and database part of the URL.
	 */
	private void connect(String host, String database, String username,
			String password) throws SQLException {
		StringBuffer url = new StringBuffer();
		url.append("jdbc:mysql://" + host + "/" + database);
		url.append("?autoReconnect=true");
		url.append("&useUnicode=true");
		url.append("&zeroDateTimeBehavior=convertToNull");
		url.append("&tinyInt1isBit=false");// set 1 as 1 not true
		url.append("&user=" + username);
		url.append("&password=" + password);
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			connection = DriverManager.getConnection(url.toString());
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage()
					+ "\nConnection url["
					+ ("jdbc:mysql://" + host + "/" + database) + "]");
		} finally {
			url.setLength(0);
			url = null;
		}
	}

	/**
	 * Sets connection to null even when isClosed or close fails, so the next call that needs a
	 * connection opens a fresh one through getConnection.
	 */
	public void close() {
		if (connection != null) {
			// If isClosed itself fails, the connection is treated as already closed and close is
			// not attempted.
			boolean isClosed = true;
			try {
				isClosed = connection.isClosed();
			} catch (SQLException e) {
				printExceptionToFile(e);
				lastException = e;
			}
			if (!isClosed) {
				try {
					connection.close();
				} catch (SQLException e) {
					printExceptionToFile(e);
					lastException = e;
				}
			}
		}
		connection = null;
	}

	/**
	 * A null connection, or an isClosed check that throws, both count as closed.
	 */
	public boolean isClose() {
		if (connection == null)
			return true;
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			printExceptionToFile(e);
			lastException = e;
			return true;
		}
	}

	/**
	 * Hands back the stored error and clears it, so a second call returns null until another
	 * failure occurs.
	 */
	public Exception getLastException() {
		Exception e = lastException;
		lastException = null;
		return e;
	}

	/**
	 * Reuses the open connection. Otherwise it tries to reconnect, waiting one second before each
	 * attempt. A failed attempt is recorded and the next one follows.
	 */
	private Connection getConnection() throws SQLException {
		if (connection != null && !connection.isClosed()) {
			return connection;
		}

		// Each attempt sleeps first. With the default of 3 attempts that all fail, the caller
		// waits at least three seconds before the SQLException below, and lastException holds the
		// last connect error.
		for (int i = 0; i < maxRetryConnectNum; i++) {
			try {
				reConnect(host, database, username, password);
			} catch (SQLException e) {
				lastException = e;
			}
			if (connection != null) {
				return connection;
			}
		}
		throw new SQLException("Can not connect to database.");
	}

	/**
	 * Returns column 1 of the first row, or null when there is no row or on failure. If all
	 * maxRetryConnectNum attempts hit CommunicationsException and each reconnect succeeds, the
	 * loop just ends and null is returned with no error recorded.
	 */
	public Object getOne(String sql) {
		Object value = null;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					value = doGetOne(sql, value);
					return value;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					// reConnect replaces the connection even if the old one still reports open,
					// and the next doGetOne picks up the new one through getConnection.
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}

		return value;
	}

	/**
	 * The incoming value is returned unchanged when the result set is empty; otherwise it is
	 * replaced by column 1 of the first row.
	 */
	private Object doGetOne(String sql, Object value) throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			value = rs.getObject(1);
		}
		rs.close();
		stmt.close();
		return value;
	}

	/**
	 * Collects column 1 of every row in result order. The result is an empty list when there are
	 * no rows or the query fails.
	 */
	public List<Object> getCol(String sql) {
		List<Object> list = new ArrayList<Object>();
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					doGetCol(sql, list);
					return list;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return list;
	}

	/**
	 * Appends into the caller's list instead of returning a new one, so getCol returns the same
	 * list it created.
	 */
	private void doGetCol(String sql, List<Object> list) throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			list.add(rs.getObject(1));
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Keys the first row by column label, so an AS alias becomes the key. When two columns share a
	 * label, HashMap.put keeps the later column's value. The map is empty when there is no row or
	 * on failure.
	 */
	public Map<String, Object> getRow(String sql) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					doGetRow(sql, map);
					return map;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return map;
	}

	private void doGetRow(String sql, Map<String, Object> map)
			throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		if (rs.next()) {
			int count = rsmd.getColumnCount();
			for (int i = 1; i <= count; i++) {
				map.put(rsmd.getColumnLabel(i), rs.getObject(i));
			}
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Like getRow, but returns the first row's values in column order without labels, so duplicate
	 * labels are kept. For SELECT a, b returning (1, 'x'), the list is [1, 'x'].
	 */
	public List<Object> getRowList(String sql) {
		List<Object> list = new ArrayList<Object>();
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					doGetRowList(sql, list);
					return list;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return list;
	}

	private void doGetRowList(String sql, List<Object> list) throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		if (rs.next()) {
			// get to first row.
			int count = rsmd.getColumnCount();
			for (int i = 1; i <= count; i++) {
				list.add(rs.getObject(i));
			}
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Builds one label-keyed map per row, in result order. Duplicate labels collapse inside each
	 * map as in getRow.
	 */
	public List<Map<String, Object>> getAll(String sql) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					doGetAll(sql, all);
					return all;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return all;
	}

	private void doGetAll(String sql, List<Map<String, Object>> all)
			throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				map.put(rsmd.getColumnLabel(i), rs.getObject(i));
			}
			all.add(map);
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Binds values in the same keySet order that getInsertSql used for the column list, so
	 * placeholder i gets the value of the i-th key. Unlike most methods here, a
	 * CommunicationsException is not retried. The return value is the affected-row count, or 0 on
	 * failure.
	 */
	public int insert(String table, Map<String, Object> map) {
		int result = 0;
		try {
			String sql = getInsertSql(map, table);
			Connection conn = getConnection();
			// Generated keys are requested but not read here. getInsertId fetches the id
			// separately, and MySQL's LAST_INSERT_ID is per connection, so it must run on the same
			// connection with no reconnect in between.
			PreparedStatement stmt = conn.prepareStatement(sql,
					Statement.RETURN_GENERATED_KEYS);
			int i = 1;
			Iterator<String> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				stmt.setObject(i, map.get(keys.next()));
				i++;
			}
			result = stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	/**
	 * The where text is appended as is and must be non-empty, or getUpdateSql returns null.
	 * Returns the affected-row count, or 0 on failure.
	 */
	public int update(Map<String, Object> map, String table, String where) {
		int result = 0;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					result = doUpdate(map, table, where);
					return result;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	/**
	 * Only the SET placeholders exist, because the where clause is literal text, so exactly
	 * map.size() values are bound, in keySet order.
	 */
	private int doUpdate(Map<String, Object> map, String table, String where)
			throws SQLException {
		String sql = getUpdateSql(map, table, where);
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		int i = 1;
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			stmt.setObject(i, map.get(keys.next()));
			i++;
		}
		int result = stmt.executeUpdate();
		stmt.close();
		return result;
	}

	/**
	 * Takes caller SQL with ? placeholders and binds the values in list order. A count that
	 * differs from the placeholders fails into lastException and 0 is returned.
	 */
	public int safeUpdate(String prepareSql, List<Object> values) {
		int result = 0;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					result = doSafeUpdate(prepareSql, values);
					return result;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}

		return result;
	}

	private int doSafeUpdate(String prepareSql, List<Object> values)
			throws SQLException {
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(prepareSql);
		int i = 1;
		for (Object value : values) {
			stmt.setObject(i, value);
			i++;
		}
		int result = stmt.executeUpdate();
		stmt.close();
		return result;
	}

	/**
	 * Runs DELETE FROM table WHERE where with no retry loop. Returns the deleted-row count, or 0
	 * on failure.
	 */
	public int delete(String table, String where) {
		int result = 0;
		try {
			String sql = "DELETE FROM " + table + " WHERE " + where;
			Connection conn = getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			result = stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	/**
	 * Every map must have the same keys, in the same iteration order, as the first map, because
	 * the SQL is built from list.get(0) only. An empty list throws IndexOutOfBoundsException out
	 * of this method. Returns null on any failure. With useTrans the connection goes back to
	 * autocommit afterwards.
	 */
	public int[] insertBatch(String table, List<Map<String, Object>> list,
			boolean useTrans) {
		Connection conn = null;
		try {
			conn = getConnection();
		} catch (SQLException e) {
			printExceptionToFile(e);
			lastException = e;
			return null;
		}

		// Without useTrans, the connection stays in auto-commit for the whole batch.
		if (useTrans) {
			try {
				conn.setAutoCommit(false);
			} catch (SQLException e) {
				lastException = e;
				printExceptionToFile(e);
				return null;
			}
		}

		try {
			String sql = getInsertSql(list.get(0), table);
			PreparedStatement stmt = conn.prepareStatement(sql);
			int length = list.size();
			for (int j = 0; j < length; j++) {
				Map<String, Object> map = list.get(j);
				int i = 1;
				Iterator<String> keys = map.keySet().iterator();
				while (keys.hasNext()) {
					stmt.setObject(i, map.get(keys.next()));
					i++;
				}
				stmt.addBatch();
			}
			// Holds one update count per map, in list order, and is returned only when the batch
			// and any commit succeed.
			int[] result = stmt.executeBatch();
			if (useTrans)
				conn.commit();
			stmt.close();
			return result;
		} catch (SQLException e) {
			printExceptionToFile(e);
			lastException = e;
			// After a successful rollback, control falls through to the final return null, so the
			// caller sees null either way.
			if (useTrans) {
				try {
					conn.rollback();
				} catch (SQLException ex) {
					printExceptionToFile(ex);
					lastException = ex;
					return null;
				}
			}
		} finally {
			if (useTrans) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					printExceptionToFile(e);
					lastException = e;
				}
			}
		}

		return null;
	}

	/**
	 * Sends the raw SQL through a plain Statement. Returns the affected-row count, or 0 on
	 * failure.
	 */
	public int executeUpdate(String sql) {
		int result = 0;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					result = doExecuteUpdate(sql);
					return result;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	private int doExecuteUpdate(String sql) throws SQLException {
		Connection conn = getConnection();
		Statement stmt = conn.createStatement();
		int result = stmt.executeUpdate(sql);
		stmt.close();
		return result;
	}

	/**
	 * Returns the live ResultSet for the caller to read and close. null means the query failed.
	 */
	public ResultSet executeQuery(String sql) {
		ResultSet rs = null;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					rs = doExecuteQuery(sql);
					return rs;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return rs;
	}

	private ResultSet doExecuteQuery(String sql) throws SQLException {
		Connection conn = getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		return rs;
	}

	/**
	 * Reads LAST_INSERT_ID on the current connection with no retry. Returns null on failure.
	 */
	public Object getInsertId() {
		Object lastInsertId = null;
		try {
			String sql = "SELECT LAST_INSERT_ID()";
			lastInsertId = doGetOne(sql, lastInsertId);
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return lastInsertId;
	}

	/**
	 * Returns false on any failure, so false does not tell a missing table apart from an error.
	 */
	public Boolean isExistsTable(String table) {
		boolean result = false;
		try {
			result = doIsExistTable(table);
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					result = doIsExistTable(table);
					return result;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}
		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	/**
	 * The table argument is a JDBC name pattern, where _ and % act as wildcards. For example,
	 * book_3119 would also match a table named bookX3119.
	 */
	private boolean doIsExistTable(String table) throws SQLException {
		Connection conn = getConnection();
		DatabaseMetaData md = conn.getMetaData();
		ResultSet rs = md.getTables(null, "APP", table, null);
		boolean result = rs.next();
		rs.close();
		return result;
	}

	/**
	 * Returns false both for a missing table, where MySQL rejects the DESCRIBE and the error is
	 * recorded, and for any other failure.
	 */
	public Boolean isExistsTableEx(String table) {
		boolean result = false;
		try {
			int retryNum = 0;
			while (retryNum < maxRetryConnectNum) {
				try {
					result = doIsExistTableEx(table);
					return result;
				} catch (CommunicationsException ce) {
					System.out.println("retryNum=" + retryNum);
					reConnect(host, database, username, password);
					retryNum++;
				}
			}

		} catch (Exception e) {
			printExceptionToFile(e);
			lastException = e;
		}
		return result;
	}

	private boolean doIsExistTableEx(String table) throws SQLException {
		Connection conn = getConnection();
		String sql = "DESCRIBE " + table;
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		boolean result = rs.next();
		rs.close();
		stmt.close();
		return result;
	}

	/**
	 * Uses keySet iteration order, which for a HashMap is not insertion order. Callers must bind
	 * values by iterating the same map the same way. The counter i puts a comma after every key
	 * except the last: keys a, b give INSERT INTO t (a,b) VALUES (?,?). Returns null for a null or
	 * empty map or an empty table name.
	 */
	private static String getInsertSql(Map<String, Object> map, String table) {
		if (map != null && map.size() > 0 && table != null && !table.equals("")) {
			String sql;
			StringBuffer fields = new StringBuffer();
			StringBuffer values = new StringBuffer();
			int length = map.keySet().size();
			Iterator<String> iterator = map.keySet().iterator();
			int i = 0;
			while (iterator.hasNext()) {
				fields.append(iterator.next());
				values.append("?");
				if (i < length - 1) {
					fields.append(",");
					values.append(",");
				}
				i++;
			}
			sql = "INSERT INTO " + table + " (" + fields.toString()
					+ ") VALUES (" + values.toString() + ")";
			fields.setLength(0);
			values.setLength(0);
			return sql;
		}

		return null;
	}

	/**
	 * For {name=x, age=3}, table t and where id=1, it builds UPDATE t SET name=?,age=? WHERE id=1,
	 * in keySet order. Returns null when the map, table or where is null or empty.
	 */
	private static String getUpdateSql(Map<String, Object> map, String table,
			String where) {
		if (map != null && map.size() > 0 && table != null && !table.equals("")
				&& where != null && !where.equals("")) {
			String sql;
			StringBuffer fields = new StringBuffer();
			int length = map.keySet().size();
			Iterator<String> iterator = map.keySet().iterator();
			int i = 0;
			while (iterator.hasNext()) {
				fields.append(iterator.next() + "=?");
				if (i < length - 1) {
					fields.append(",");
				}
				i++;
			}
			sql = "UPDATE " + table + " SET " + fields.toString() + " WHERE "
					+ where;
			fields.setLength(0);
			return sql;
		}

		return null;
	}

	/**
	 * 打印异常信息到log文件中
	 */
	private void printExceptionToFile(Exception ex) {
		try {
			// Writes only when a log file name is set and ex is not the same object already held
			// in lastException. An error raised while writing replaces lastException.
			if (exceptionLogFileName != null && ex != lastException) {
				Me.writeException(exceptionLogFileName, ex);
			}
		} catch (Exception e) {
			lastException = e;
		}
	}

	/**
	 * A manual check against a live database, in which testNum picks the single switch case that
	 * runs.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Hello, DatabaseOperator!");
		
		String host = "192.168.1.77:3306";
		DBOperator db = new DBOperator(host, "shopTest", "dbuser", "YOUR_PASSWORD");

		int testNum = 2;
		switch (testNum) {
		case 1: {
			String value = (String) db.getOne("select shopName from shopInfo where shopId=1;");
			System.out.println(value);
			break;
		}
		case 2: {
			Map<String, Object> row = db.getRow("select * from book_3119 limit 1");
			System.out.println(row);
			break;
		}
		case 3: {
			List<Object> list = db.getRowList("select * from shopInfo limit 1");
			System.out.println(list);
			break;
		}
		case 4: {
			List<Object> list = db.getCol("select shopName from shopInfo limit 5");
			System.out.println(list);
			break;
		}
		case 6: {
			List<Map<String, Object>> all = db.getAll("select * from shopInfo limit 5");
			for (int i = 0; i < all.size(); i++) {
				Map<String, Object> map = all.get(i);
				System.out.println(map);
			}
			break;
		}
		case 7: {
			int rows = db.executeUpdate("update saledBook set isBuildIndex=0 where bookId=47095455");
			System.out.println(rows);
			break;
		}
		case 8: {
			ResultSet rs = db.executeQuery("select count(0) from saledBook where 1;");
			rs.next();
			System.out.println(rs.getObject(1));
			break;
		}
		case 9: {
			int rows = db.delete("saledBook", "bookId=53804736");
			System.out.println(rows);
			break;
		}
		case 10: {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bookName", "my book");
			map.put("author", "author");
			map.put("press", "press");
			map.put("pageSize", "");
			map.put("usedPaper", "");
			map.put("edition", "");
			map.put("isbn", "");
			map.put("bookSn", "");
			map.put("normalImg", "");
			map.put("smallImg", "");
			map.put("bigImg", "");
			map.put("shopName", "my shop");
			map.put("pubDate", "2009-02-19 00:00:00");
			map.put("printingTime", "2009-02-19 00:00:00");
			map.put("repeatMd5", "");
			int rows = db.insert("book_3119", map);
			System.out.println(rows);
			System.out.println(db.getInsertId());
			break;
		}
		case 11: {
			System.out.println(db.isExistsTable("saledBook"));
			break;
		}
		case 12: {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bookName", "my book update");
			map.put("author", "author123");
			int rows = db.update(map, "book_3119", "bookId IN (53820917,53820916)");
			System.out.println(rows);
			break;
		}
		case 13: {
			boolean result = db.isExistsTableEx("shopInfo");
			System.out.println(result);
			break;
		}
		default:
			break;
		}

		db.close();
	}

}
