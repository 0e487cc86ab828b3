/*
 * Wraps one JDBC connection to a MySQL server and offers query helpers that return a single value,
 * a column, one row as a map or list, or all rows as maps. It also offers insert, update, delete
 * and batch insert statements built from maps of column names to values. Every helper gets its
 * connection through getConnection, which reopens it from the stored host, database and
 * credentials when it is missing or closed. Most helpers do not throw: they catch the failure,
 * pass it to printExceptionToFile, store it in lastException and return an empty, zero or null
 * result. Callers tell failure apart from an empty result only by calling getLastException
 * afterwards.
 */
package com.obdevel.dev.sql;

import com.obdevel.dev.util.Me;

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

public class DBOperator
{
	/**
	 * Most recent failure from any method; each new failure overwrites it and getLastException
	 * clears it when read.
	 */
	private Exception lastException;
	/**
	 * Set only by the credential constructors and reused by getConnection to reconnect; they stay
	 * null when the object is built from a Connection.
	 */
	private String host, database, username, password;
	private Connection connection;
	/**
	 * When null, printExceptionToFile writes nothing and failures are kept only in lastException.
	 */
	private String exceptionLogFileName = null;
	
	/**
	 * Set an active connection for this object, that will be used by all query functions.
	 * 
	 * @param connection No matter opened or closed, can not be null
	 */
	public DBOperator(Connection connection)
	{
		this.connection = connection;
	}
	
	public DBOperator(String host, String database, String username, String password)
		throws SQLException
	{
		// Delegates with no log file name, so failures are recorded only in lastException.
		this(host, database, username, password, null);
	}
	
	public DBOperator(String host, String database, String username, String password, String exceptionLogFileName)
		throws SQLException
	{
		this.host = host;
		this.database = database;
		this.username = username;
		this.password = password;
		this.exceptionLogFileName = exceptionLogFileName;
		
		// Connects at once, so a bad host or bad credentials make the constructor throw instead of
		// failing later.
		this.connect(host, database, username, password);
	}
	
	private void connect(String host, String db, String username, String password)
		throws SQLException
	{
		StringBuffer url = new StringBuffer();
		
		url.append("jdbc:mysql://" + host + "/" + db);
		
		/*
		 * zeroDateTimeBehavior=convertToNull: zero dates/timestamps in the database are read as null
		 * instead of causing an exception.
		 */
		url.append("?autoReconnect=true&useUnicode=true&zeroDateTimeBehavior=convertToNull&tinyInt1isBit=false");
		// User and password are appended as further "&" separated URL parameters after the fixed
		// options.
		url.append("&user=" + username);
		url.append("&password=" + password);
		
		try
		{
			// Loading the driver class by name registers it so that DriverManager can find a
			// driver for the jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			this.connection = DriverManager.getConnection(url.toString());
		}
		catch (Exception ex)
		{
			// Any failure, including a missing driver class, is rethrown as SQLException; the
			// message repeats only the host and database part of the URL, so user and password are
			// not part of it.
			throw new SQLException(ex.getMessage() 
					+ "\nConnection url["
						+"jdbc:mysql://"+ host + "/" + db
					+ "]");
		}
		finally
		{
			url.setLength(0);				
			url = null;
		}
	}
	
	/**
	 * Replaces the held connection without closing the previous one; the stored credentials are
	 * left unchanged.
	 */
	public void connect(Connection connection)
	{
		this.connection = connection;
	}
	
	public void close()
	{
		if (this.connection != null)
		{
			// Starts as true so that if isClosed itself throws, close is not attempted on that
			// connection.
			boolean isClosed = true;

			try
			{
				isClosed = connection.isClosed();
			}
			catch (SQLException e)
			{
				printExceptionToFile(e);
				this.lastException = e;
			}
			
			if (!isClosed)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					printExceptionToFile(e);
					this.lastException = e;
				}
			}
		}
		// Cleared in every case, so the next getConnection opens a fresh connection from the
		// stored credentials.
		this.connection = null;
	}
	
	public boolean isClose()
	{
		// No connection counts as closed, and a failed isClosed check also reports closed.
		if (this.connection == null)
			return true;
		
		try
		{
			return this.connection.isClosed();
		}
		catch (SQLException ex)
		{
			printExceptionToFile(ex);
			this.lastException = ex;
			return true;
		}
	}
	
	public Exception getLastException()
	{
		// Read-and-clear: a second call returns null until another failure is recorded.
		Exception e = this.lastException;
		this.lastException = null;
		
		return e;
	}
	
	public Connection getConnection()
		throws SQLException
	{
		/* Reconnect up to three times when there is no open connection */
		if (this.connection != null && !this.connection.isClosed())
			return this.connection;

		for (int i = 0; i < 3; i++)
		{
			// A failed attempt is recorded and the next one follows.
			try
			{
				// Each pass calls connect with the credentials stored by the constructor; the loop
				// returns as soon as the field is non-null.
				this.connect(this.host, this.database, this.username, this.password);
			}
			catch (SQLException e)
			{
				this.lastException = e;
			}
			
			if (this.connection != null)
				return this.connection;
		}
		
		// Reached only when every pass left the field null; the last connect failure stays in
		// lastException.
		throw new SQLException("Can not connect to database.");
	}
	
	public Object getOne(String sql)
	{
		Object value = null;
		
		try
		{
			Connection conn = this.getConnection();
			// The SQL runs as given with no bound parameters.
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			
			// Only the first column of the first row is read; no rows gives null, the same value a
			// failure returns.
			if (rs.next())
			{
				value = rs.getObject(1);
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return value;
	}
	
	public List<Object> getCol(String sql)
	{
		List<Object> list = new ArrayList<Object>();
		
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next())
			{
				// First column of each row in result order, e.g. three rows yield a three-element
				// list; a failure keeps whatever rows were already added.
				list.add(rs.getObject(1));
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return list;
	}
	
	public Map<String, Object> getRow(String sql)
	{
		// HashMap, so column order is not kept; getRowList keeps order instead.
		Map<String, Object> map = new HashMap<String, Object>();
		
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int count;
			
			if (rs.next())
			{
				count = rsmd.getColumnCount();
				
				for (int i = 1; i <= count; i++)
				{
					// Keys are column labels, so an alias from "AS" becomes the key; duplicate
					// labels overwrite, e.g. "select a.id, b.id" leaves one key "id" holding the
					// second column.
					map.put(rsmd.getColumnLabel(i), rs.getObject(i));
				}
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return map;
	}
	
	public List<Object> getRowList(String sql)
	{
		List<Object> list = new ArrayList<Object>();
		
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int count;
			
			if (rs.next())
			{
				count = rsmd.getColumnCount();
				
				for (int i = 1; i <= count; i++)
				{
					// Values in column order: list position i-1 holds column i; no rows gives an
					// empty list.
					list.add(rs.getObject(i));
				}
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return list;
	}
	
	public List<Map<String, Object>> getAll(String sql)
	{
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			while (rs.next())
			{
				// A new map per row, so each list entry is independent; keys follow the same label
				// rule as getRow.
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++)
				{
					map.put(rsmd.getColumnLabel(i), rs.getObject(i));
				}
				all.add(map);
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return all;
	}
	
	public int insert(String table, Map<String, Object> map)
	{
		int result = 0;
		
		try
		{
			String sql = getInsertSql(map, table);
			Connection conn = this.getConnection();
			// Generated keys are not read here; getInsertId fetches the id with a separate query
			// on the same connection.
			PreparedStatement stmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			// Placeholder i matches column i because this loop and getInsertSql both walk the same
			// unchanged map's keySet.
			Iterator<String> keys = map.keySet().iterator();
			for (int i = 1; keys.hasNext(); i++)
			{
				stmt.setObject(i, map.get(keys.next()));
			}
			// Affected row count; 0 is also what any failure returns.
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return result;
	}
	
	public int update(Map<String, Object> map, String table, String where)
	{
		int result = 0;
		
		try
		{
			// The where text is pasted in as raw SQL, so only the SET values are bound, in key
			// iteration order.
			String sql = getUpdateSql(map, table, where);
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			Iterator<String> keys = map.keySet().iterator();
			for (int i = 1; keys.hasNext(); i++)
			{
				stmt.setObject(i, map.get(keys.next()));
			}
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return result;
	}

	/**
	 * Values are bound to placeholders 1..n in list order, so the list must match the "?" count
	 * and order in prepareSql.
	 */
	public int safeUpdate(String prepareSql, List<Object> values)
	{
		int result = 0;
		
		try
		{
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(prepareSql);
			int i = 1;
			
			for (Object value : values)
			{
				stmt.setObject(i, value);
				i++;
			}
			
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return result;
	}
	
	public int delete(String table, String where)
	{
		int result = 0;
		
		try
		{
			// Table and where are both concatenated as raw SQL; nothing is bound.
			String sql = "DELETE FROM " + table + " WHERE " + where;
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			
			result = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e)
		{ 
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		return result;
	}
	
	/**
	 * Returns the per-row counts from executeBatch, or null on any caught failure.
	 */
	public int[] insertBatch(String table, List<Map<String, Object>> list, boolean useTrans)
	{
		Connection conn = null;
		
		try
		{
			conn = this.getConnection();
		}
		catch (SQLException e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
			return null;
		}
		
		if (useTrans)
		{
			try
			{
				// Autocommit off so that commit or rollback covers the whole batch as one unit.
				conn.setAutoCommit(false);
			}
			catch (SQLException e)
			{
				this.lastException = e;
				this.printExceptionToFile(e);
				return null;
			}
		}
		
		try
		{
			// The column list comes from the first map, e.g. keys a,b give "INSERT INTO t (a,b)
			// VALUES (?,?)"; every later map must hold the same keys in the same iteration order.
			String sql = getInsertSql(list.get(0), table);
			PreparedStatement stmt = conn.prepareStatement(sql);
			int length = list.size();
			int j;
			int i;
			int[] result;
			
			for (j = 0; j < length; j++)
			{
				Map<String, Object> map = list.get(j);
				Iterator<String> keys = map.keySet().iterator();
				
				for (i = 1; keys.hasNext(); i++)
				{
					stmt.setObject(i, map.get(keys.next()));
				}
				
				// Each map's values are bound, then queued; nothing reaches the server until
				// executeBatch.
				stmt.addBatch();
			}
			
			result = stmt.executeBatch();
			
			if (useTrans)
				conn.commit();
			
			stmt.close();
			
			return result;
		}
		catch (SQLException e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
			
			if (useTrans)
			{
				try
				{
					// Undoes any rows the batch already applied; the method then returns null
					// after the finally block.
					conn.rollback();
				}
				catch (SQLException ex)
				{
					this.printExceptionToFile(ex);
					this.lastException = ex;
					return null;
				}
			}
		}
		finally
		{
			// With useTrans the connection goes back to autocommit for the calls that follow.
			if (useTrans)
			{
				try
				{
					conn.setAutoCommit(true);
				}
				catch (SQLException e)
				{
					this.printExceptionToFile(e);
					this.lastException = e;
				}
			}
		}
		// Reached only after a caught SQLException.
		return null;
	}
	
	/**
	 * Execute other mysql statement like "SET"<br />
	 * EG: SET CHARACTER SET utf8
	 */
	public int executeUpdate(String sql)
	{
		int result = 0;
		try
		{
			Connection conn = this.getConnection();
			// A plain Statement, so statements without parameters such as SET run directly.
			Statement stmt = conn.createStatement();
			result = stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}
		
		return result;
	}
	
	public ResultSet executeQuery(String sql)
	{
		ResultSet rs = null;

		try
		{
			Connection conn = this.getConnection();
			Statement stmt = conn.createStatement();
			// The statement is not closed here because closing it would close the returned result
			// set; the caller owns rs, which is null on failure.
			rs = stmt.executeQuery(sql);
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}	
		
		return rs;
	}
	
	/**
	 * 
	 * Get the last insert ID that set by mysql
	 * 
	 * @return The last insert ID
	 */
	public Object getInsertId()
	{
		Object lastInsertId = null;

		try
		{
			// MySQL keeps LAST_INSERT_ID per connection, so this reflects the last auto-increment
			// insert made through this object's connection.
			String sql = "SELECT LAST_INSERT_ID()";
			Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next())
			{
				lastInsertId = rs.getObject(1);
			}
			
			rs.close();
			stmt.close();
		}
		catch (Exception e)
		{
			this.printExceptionToFile(e);
			this.lastException = e;
		}

		return lastInsertId;
	}
	
	public Boolean isExistsTable(String table)
	{
		boolean result = false;
		
		try
		{
			Connection conn = this.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			// Metadata lookup with schema "APP" and the table name as a pattern; any returned row
			// counts as existing.
			ResultSet rs = md.getTables(null, "APP" ,table, null);
			
			result = rs.next();
			rs.close();
		}
		catch (Exception ex)
		{
			this.printExceptionToFile(ex);
			this.lastException = ex;
		}
		
		return result;
	}
	
	public Boolean isExistsTableEx(String table)
	{
		boolean result = false;
		
		try
		{
			Connection conn = this.getConnection();
			// DESCRIBE returns one row per column, so any row means the table exists; a missing
			// table raises an error that is caught and gives false.
			String sql = "DESCRIBE " + table;
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			result = rs.next();
			rs.close();
			stmt.close();
		}
		catch (Exception ex)
		{
			this.printExceptionToFile(ex);
			this.lastException = ex;
		}
		
		return result;
	}
	
	private static String getInsertSql(Map<String, Object> map, String table)
	{
		// Null or empty input returns null instead of a statement.
		if (map == null || map.size() <= 0 || table == null || table.equals(""))
			return null;
			
		StringBuffer fields = new StringBuffer();
		StringBuffer values = new StringBuffer();
		int i = 0;
		int length = map.keySet().size();
		
		for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); i++)
		{
			fields.append(iterator.next());
			values.append("?");

			// A comma follows every entry but the last, e.g. keys bookName, author give
			// "bookName,author" and "?,?".
			if (i < length - 1)
			{
				fields.append(",");
				values.append(",");
			}
		}

		String sql = "INSERT INTO " + table + " (" + fields + ") VALUES (" + values + ")";
		fields.setLength(0);
		values.setLength(0);
			
		return sql;
	}

	private static String getUpdateSql(Map<String, Object> map, String table, String where)
	{
		if (map == null || map.size() <= 0 || table == null || table.equals("") || where == null || where.equals(""))
		{
			return null;
		}
		  
		StringBuffer fields = new StringBuffer();
		int i = 0;
		int length = map.keySet().size();
		for (Iterator<String> iterator = map.keySet().iterator() ;iterator.hasNext(); i++)
		{
			// E.g. keys a,b with where "id=1" give "UPDATE t SET a=?,b=? WHERE id=1".
			fields.append(iterator.next() + "=?");
			
			if (i < length - 1)
			{
				fields.append(",");
			}
		}
			
		String sql = "UPDATE " + table + " SET " + fields + " WHERE " + where;
		fields.setLength(0);
		
		return sql;
	}
	
	private void printExceptionToFile(Exception ex)
	{
		try
		{
			if (this.exceptionLogFileName == null)
			{
				return;
			}
			
			// The same exception is written only once
			if (ex == this.lastException)
			{
				return;
			}
			
			Me.writeException(this.exceptionLogFileName, ex);
		}
		catch (Exception e)
		{
			// A failure while writing the log replaces lastException.
			this.lastException = e;
		}
	}
	
	public static void main(String[] args)
		throws Exception
	{
		System.out.println("Hello, DatabaseOperator!");
		
		String host = "db.example:3306";
		DBOperator db = new DBOperator(host, "shopTest", "dbuser", "PASSWORD_PLACEHOLDER");

		// Selects which example runs; with 2 only the getRow example executes.
		int testNum = 2;
		
		switch (testNum)
		{
		case 1:
			String value = (String)db.getOne("select shopName from shopInfo where shopId=1;");
			System.out.println(value);
			break;
		case 2:
			Map<String, Object> row = db.getRow("select * from book_3119 limit 1");
			System.out.println(row);

			break;
		case 3:
			List<Object> list = db.getRowList("select * from shopInfo limit 1");
			System.out.println(list);
			break;
		case 4:
			list = db.getCol("select shopName from shopInfo limit 5");
			System.out.println(list);
			break;
		case 6:
			List<Map<String, Object>> all = db.getAll("select * from shopInfo limit 5");
			for (int i = 0; i < all.size(); i++)
			{
				Map<String, Object> map = all.get(i);
				System.out.println(map);
			}
			break;
		case 7:
			int rows = db.executeUpdate("update saledBook set isBuildIndex=0 where bookId=47095455");
			System.out.println(rows);
			break;
		case 8:
			ResultSet rs = db.executeQuery("select count(0) from saledBook where 1;");
			rs.next();
			System.out.println(rs.getObject(1));
			break;
		case 9:
			rows = db.delete("saledBook", "bookId=53804736");
			System.out.println(rows);
			break;
		
		case 10:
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
			
			// Inserts and then reads the new id through getInsertId on the same connection.
			rows = db.insert("book_3119", map);
			System.out.println(rows);
			System.out.println(db.getInsertId());
			break;
		case 11:
			System.out.println(db.isExistsTable("saledBook"));
			break;
		case 12:
			map = new HashMap<String, Object>();
			map.put("bookName", "my book update");
			map.put("author", "author123");
			
			rows = db.update(map, "book_3119", "bookId IN (53820917,53820916)");
			System.out.println(rows);
		case 13:
			boolean result = db.isExistsTableEx("shopInfo");
			System.out.println(result);
			break;
		}
		// Closes the connection and clears the field.
		db.close();
	}

}
