/*
 * Wraps one JDBC connection, parsed from a descriptor such as "h2 sa/null@jdbc:h2:c:/h2db/test",
 * and returns database metadata and query results as XML trees. Connections from `open` or
 * `newConnection` run with autocommit off, so writes stay pending until `commit`, and `testDML`
 * relies on that to undo its statement. Queries go through `SqlPlain`, `SqlStatement` or
 * `SqlCallOLD` objects that receive this adapter, and named calls and statements are kept in
 * `hcall` and `hsql`. A types map of column name to type name, filled from table metadata by
 * `setColumnTypes`, answers `getType`.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.Date;
import com.prisavex.basiclibrary.Files;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlAdapter extends Texts implements Serializable
{
	//H2
	//	 jdbc:h2:c:/h2db/test
	//	 jdbc:h2:tcp://localhost/c:/h2db/test
	//	 jdbc:h2:ssl://localhost/c:/h2db/test

	static SqlAdapter instance = null;
	//--------------------------------------
	Hashtable<String, SqlCallOLD> hcall = new Hashtable<>();
	/**
	 * Statements prepared under a name; a later `prepareStatement` with the same name replaces the
	 * entry.
	 */
	Hashtable<String, SqlStatement> hsql = new Hashtable<>();
	/**
	 * Table descriptions stored by `addTable` and read back by `getTable`.
	 */
	Hashtable<String, XML> htable = new Hashtable<>();
	/**
	 * Last failure recorded by the driver constructor, `open`, `newConnection` or `commit`; `open`
	 * and `newConnection` reset it to null first, and other methods leave it as it is.
	 */
	public Exception error = null;
	/**
	 * Lower-cased first word of the descriptor, compared case-insensitively by `is`; it stays "H2"
	 * after the driver constructor.
	 */
	public String type = "H2";
	/**
	 * Schema pattern for the metadata queries; null, the default, does not narrow by schema.
	 */
	public String schema;
	/**
	 * Parsed from the descriptor, where the literal "null" becomes an empty string.
	 */
	private String user = "sa";
	private String pwd = "";
	/**
	 * Everything after the first "@" in the descriptor; only the descriptor constructor sets it.
	 */
	private String url;
	//--------------------------------------
	public Connection conn;
	//--------------------------------------
	boolean verbose = true;
	/**
	 * Descriptor kept so `reconnect` can build an identical adapter.
	 */
	String database = "?";
	/**
	 * Column name to type name; `setType` stores each entry both as a value and as the XML type.
	 */
	XML types = new XML("types");
	// --------------------------------------------------------------------------
	public SqlAdapter(String driver, String database)
	{
		this.database = database;
		try
		{
			// Connects at once with the full JDBC URL and no separate credentials; any failure is
			// kept in `error` instead of thrown, leaving `conn` null.
			Class.forName(driver);
			conn = DriverManager.getConnection(database);
		} catch (Exception e)
		{
			error = e;
			e.printStackTrace();
		}
	}
	// --------------------------------------------------------------------------
	public SqlAdapter(String database)

	{
		this.database = database;
		// h2 sa/null@c:/h2db/test
		int p = database.indexOf(" ");
		// The descriptor must contain a space; the word before it picks the driver to load: "h2"
		// loads `org.h2.Driver`, "dbf" the DBF driver, and any other word loads nothing here.
		type = database.substring(0, p).trim().toLowerCase();

		if (type.equalsIgnoreCase("dbf"))
		{
			try
			{
				Class.forName("com.caigen.sql.dbf.DBFDriver");
			} catch (ClassNotFoundException ex)
			{
				Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		if (type.equalsIgnoreCase("h2"))
		{
			try
			{
				Class.forName("org.h2.Driver");
			} catch (ClassNotFoundException ex)
			{
				Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		// Tracing "h2 sa/null@jdbc:h2:c:/h2db/test": url becomes "jdbc:h2:c:/h2db/test" and the
		// text between the space and "@" is " sa/null".
		int pu = database.indexOf("@");
		url = database.substring(pu + 1).trim();
		String id = database.substring(p, pu);
		// The slash becomes a line break so `lines` can separate user from password, so the
		// credentials part must hold a "/".
		id = id.replace("/", "\n");
		String[] w = lines(id);
		user = w[0].trim();
		// In the example, user is "sa" and the password "null" becomes empty.
		if (user.equals("null")) user = "";
		pwd = w[1].trim();
		if (pwd.equals("null")) pwd = "";
	}
	// --------------------------------------------------------------------------
	public SqlAdapter reconnect()

	{
		// This adapter and its connection are left as they are; callers must switch to the
		// returned, already opened adapter.
		SqlAdapter sqlAdapter = new SqlAdapter(database);
		sqlAdapter.open();
		return sqlAdapter;
	}

	// --------------------------------------------------------------------------
	public boolean newConnection()

	{
		try
		{
			error = null;
			// Unlike `open`, it loads no driver class and relies on one already registered.
			conn = DriverManager.getConnection(url, user, pwd);
			// Autocommit off, as in `open`, so changes need `commit`.
			conn.setAutoCommit(false);
			return true;
		} catch (SQLException e)
		{
			error = e;
			e.printStackTrace();
			return false;
		}
	}
	//--------------------------------------------------------------------------------
	public boolean is(String what)

	{
		// e.g. is("H2") is true for a descriptor beginning "h2 ".
		return this.type.equalsIgnoreCase(what);
	}
	//--------------------------------------------------------------------------------
	public void setSchema(String schema)

	{
		this.schema = schema;
	}
	// --------------------------------------------------------------------------
	public boolean isValid()

	{
		try
		{
			// Waits at most 100 seconds for the driver's check; an error during the check is
			// logged and read as invalid.
			return conn.isValid(100);
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}
	// --------------------------------------------------------------------------
	public XML getTables()

	{
		return getTables("%");
	}
	// --------------------------------------------------------------------------
	public XML getTableColumns(String tname)

	{
		XML table = new XML("table");
		table.setValue("name", tname);
		try
		{
			// Metadata names match exactly and H2 stores unquoted identifiers upper-cased, so
			// "orders" is looked up as "ORDERS"; the name attribute above keeps the caller's
			// spelling.
			tname = tname.toUpperCase();
			DatabaseMetaData meta = conn.getMetaData();
			// A null column pattern returns every column, and each result row becomes one column
			// child keyed by lower-cased labels such as column_name, type_name and column_size; on
			// failure the columns read so far are returned.
			ResultSet rs = meta.getColumns(null, schema, tname, null);
			ResultSetMetaData md = rs.getMetaData();
			int nc = md.getColumnCount();
			while (rs.next())
			{
				XML column = table.newChild("column");
				for (int i = 0; i < nc; i++)
				{
					column.setValue(md.getColumnName(i + 1).toLowerCase(), rs.getString(i + 1));
				}
			}
			rs.close();
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return table;
	}
	// --------------------------------------------------------------------------
	public void setColumnTypes(String tname)

	{
		// e.g. a VARCHAR2 column "code" is registered as code → varchar.
		XML xml = genRepositoryTable(tname);
		for (XML col : xml.children())
		{
			String name = col.getValue("name");
			String type = col.getValue("type");
			setType(name, type);
		}
	}
	//--------------------------------------------------------------------------------
	public XML genRepositoryTable(String tname)

	{
		XML table = getTableColumns(tname);
		return genRepositoryTable(table);
	}
	//--------------------------------------------------------------------------------
	public XML genRepositoryTable(XML xml)

	{
		// generate a repository table
		XML table = new XML("table");
		table.setValue("name", xml.getValue("name"));
		for (XML col : xml.children())
		{
			XML column = table.newChild("column");
			// Reads the lower-cased keys written by `getTableColumns`, so the input must carry
			// those keys.
			String name = col.getValue("column_name").toLowerCase();
			column.setValue("name", name);
			String type = col.getValue("type_name").toLowerCase();
			// Folds varchar2 into varchar so both get the size-qualified attr below.
			if (type.equals("varchar2")) type = "varchar";
			// Falls back to "10" when the metadata row has no column_size.
			String size = col.getValue("column_size", "10");
			column.setValue("type", type);
			column.setValue("size", size);

			String attr = type;
			// Only varchar carries its size: size 40 gives "varchar ( 40 )", while integer gives
			// just "integer".
			if (type.equals("varchar")) attr += " ( " + size + " )";
			column.setValue("attr", attr);
		}
		return table;
	}
	// --------------------------------------------------------------------------
	public XML getCatalogs()

	{
		try
		{
			XML catalogs = new XML("catalogs");
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getCatalogs();
			while (rs.next())
			{
				ResultSetMetaData md = rs.getMetaData();
				int nc = md.getColumnCount();
				XML catalog = catalogs.newChild("catalog");
				for (int i = 0; i < nc; i++)
				{
					catalog.setValue(md.getColumnName(i + 1).toLowerCase(), rs.getString(i + 1));
				}
			}
			rs.close();
			return catalogs;
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		// A failure makes the result null, unlike `getTables`, which returns what it has read.
		return null;
	}
	// --------------------------------------------------------------------------
	public XML getSchemas()

	{
		try
		{
			XML schemas = new XML("schemas");
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getSchemas();
			while (rs.next())
			{
				ResultSetMetaData md = rs.getMetaData();
				int nc = md.getColumnCount();
				XML schema = schemas.newChild("schema");
				for (int i = 0; i < nc; i++)
				{
					schema.setValue(md.getColumnName(i + 1).toLowerCase(), rs.getString(i + 1));
				}
			}
			rs.close();
			return schemas;
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		// As in `getCatalogs`, a failure gives null instead of a partial tree.
		return null;
	}
	// --------------------------------------------------------------------------
	public XML getTables(String pattern)

	{
		XML tables = new XML("tables");
		try
		{
			DatabaseMetaData meta = conn.getMetaData();
			// The pattern uses SQL wildcards, "%" matching all as the no-argument form passes, and
			// is limited to `schema` when set; a null types filter includes every table type.
			ResultSet rs = meta.getTables(null, schema, pattern, null);
			ResultSetMetaData md = rs.getMetaData();
			int nc = md.getColumnCount();
			while (rs.next())
			{
				XML table = tables.newChild("table");
				for (int i = 0; i < nc; i++)
				{
					table.setValue(md.getColumnName(i + 1).toLowerCase(), rs.getString(i + 1));
				}
			}
			rs.close();
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return tables;
	}

	// --------------------------------------------------------------------------
	public class Table
	{
		String name;
		XML xml;

		/**
		 * The name is copied once; later edits to xml do not change it.
		 */
		public Table(XML xml)

		{
			this.xml = xml;
			name = xml.getValue("name");
		}
	}
	//--------------------------------------------------------------------------------
	public boolean open()

	{
		try
		{
			error = null;
			// Loads the H2 driver here whatever type the descriptor named, then connects with the
			// parsed url and credentials.
			Class.forName("org.h2.Driver");
			conn = DriverManager.getConnection(url, user, pwd);
			// Every change stays pending until `commit` or `rollback`.
			conn.setAutoCommit(false);
			return true;
		} catch (ClassNotFoundException en)
		{
			en.printStackTrace();
			return false;
		} catch (SQLException e)
		{
			error = e;
			e.printStackTrace();
			return false;
		}
	}

	//--------------------------------------------------------------------------------
	public void setVerbose(boolean b)
	{
		verbose = b;
	}
	// ---------------------------------------------------------------------------------------------------
	public boolean setAutoCommit(boolean b)
	{
		try
		{
			conn.setAutoCommit(b);
			// Returns the mode the driver reports after the change, or false if either call fails.
			return conn.getAutoCommit();
		} catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	//--------------------------------------
	public static SqlAdapter getInstance(String database)
	{
		// The first descriptor wins: later calls return the same adapter whatever they pass, and
		// nothing is opened here, so callers must call `open`.
		if (instance != null) return instance;
		instance = new SqlAdapter(database);
		return instance;
	}
	//--------------------------------------
	public static SqlAdapter getDatabase(String database)
	{
		// Unlike `getInstance`, builds and opens a new adapter on each call; an open failure shows
		// only in its `error` field.
		SqlAdapter adapter = new SqlAdapter(database);
		adapter.open();
		return adapter;
	}
	// ---------------------------------------------------------------------------------------------------
	public boolean isOpen()
	{
		if (conn == null) return false;
		try
		{
			// If `isClosed` itself throws, the connection is reported open.
			if (!conn.isClosed()) return true;
		} catch (SQLException e)
		{
			e.printStackTrace();
			return true;
		}
		return false;
	}
	//--------------------------------------
	public void close()
	{
		try
		{
			// A second close returns here without calling close again.
			if (conn.isClosed()) return;
			conn.close();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	//--------------------------------------
	public boolean commit()

	{
		try
		{
			// the connection is closed
			if (conn.isClosed()) return false;
			// nothing to commit in autocommit mode
			if (conn.getAutoCommit()) return false;
			// False also comes back for a closed connection or in autocommit mode, so false alone
			// does not mean failure; only a thrown error sets `error`.
			conn.commit();
			return true;
		} catch (SQLException e)
		{
			error = e;
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, e);
			return false;
		}
	}

	//--------------------------------------
	public boolean rollback()

	{
		try
		{
			// the connection is closed
			if (conn.isClosed()) return false;
			// Same guards as `commit`, but a failing rollback returns false without recording
			// `error`.
			if (conn.getAutoCommit()) return false;

			conn.rollback();
			return true;
		} catch (SQLException e)
		{
			return false;
		}
	}
	// --------------------------------------------------------------------------
	public XML insert(String text, XML values)

	{
		// Parses, binds the values and returns what the call's insert produces; this call is not
		// kept in `hcall`.
		SqlCallOLD call = new SqlCallOLD(this, text);
		call.parse();
		call.bind(values);
		return call.insert();
	}
	// --------------------------------------------------------------------------
	public SqlCursor getUpdatableCursor(String text)

	{
		return getUpdatableCursor(text, null);
	}
	// --------------------------------------------------------------------------
	public SqlCursor getUpdatableCursor(String text, XML xml)

	{
		SqlCallOLD call = new SqlCallOLD(this, text);
		// The call is kept only by the returned `SqlCursor`, not in `hcall`; xml may be null, as
		// the one-argument form passes.
		call.setUpdatable(true);
		call.parse();
		call.exec(xml);
		return new SqlCursor(call);
	}
	//--------------------------------------------------------------------------------
	public void importTableData(String path)

	{
		String text = Files.readTextFile(path);

		String startTag = "<sql";
		String endTag = "</sql>";

		// Only the first "<sql" … "</sql>" block is read, and a file without "<sql" is skipped.
		int p = text.indexOf(startTag);
		if (p < 0) return;

		int pz = text.indexOf(endTag) + endTag.length();
		String txtselect = text.substring(p, pz);

		XML select = parseXML(txtselect);

		String name = select.getValue("table");
		// The block's table attribute names the target, and its metadata children give the column
		// order used for both lists below.
		XML meta = select.getChild("metadata");

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(name);
		sb.append(" ( ");
		String coma = "";
		// For table t with columns a and b the text becomes "insert into t ( a , b ) values (:a ,
		// :b )", one named parameter per column.
		for (XML column : meta.children())
		{
			String cname = column.getValue("name");
			sb.append(coma);
			sb.append(cname);
			coma = " , ";
		}
		sb.append(" ) values (");
		coma = "";
		for (XML column : meta.children())
		{
			String cname = column.getValue("name");
			sb.append(coma);
			sb.append(":");
			sb.append(cname);
			coma = " , ";
		}
		sb.append(" )");
		// Stored under "?" by `prepareCall`, replacing any earlier call kept under that id.
		SqlCallOLD insert = prepareCall(sb.toString());
		p = 0;
		while (p >= 0)
		{
			// Scanning restarts at 0 and takes each "<row" up to the next "/>", so rows must be
			// self-closing elements; each one is parsed alone and passed to exec.
			p = text.indexOf("<row", p);
			if (p < 0) break;

			pz = text.indexOf("/>", p) + 2;
			String txtrow = text.substring(p, pz);
			XML row = parseXML(txtrow);
			insert.exec(row);
			p = pz;
		}
		// A single commit after all rows makes them visible together, since autocommit is off
		// after `open`.
		this.commit();
	}
	//--------------------------------------------------------------------------------
	public void exportTableData(String table, String path)

	{
		FileOutputStream out = null;
		try
		{
			table = table.toLowerCase();
			out = new FileOutputStream(path);
			// The writer uses the platform default encoding, and closing it also closes out.
			OutputStreamWriter writer = new OutputStreamWriter(out);

			String sql = "select * from " + table;
			SqlCallOLD select = prepareCall(sql);
			XML result;
			// The header written below is this exec result, with the call's meta added and the
			// table name set.
			result = select.exec(false);
			result.add(select.meta);
			result.setValue("table", table);
			writer.append("<xml>\n");
			writer.append(result.toText());
			XML row = new XML("row");
			// row starts non-null only to enter the loop; `nextRow` returning null ends it.
			while (row != null)
			{
				row = select.nextRow();
				if (row == null) break;
				writer.append(row.toText());
				writer.append("\n");
			}
			writer.append("</xml>");
			writer.close();
		} catch (Exception ex) 
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
			try
			{
				// On failure only the stream is closed; the partly written file stays at path.
				if (out != null) out.close();
			} catch (Exception e)
			{
			}
		}
	}
	//--------------------------------------------------------------------------------
	public XML fillRow(XML meta, ResultSet rs) throws SQLException

	{
		XML row = new XML("row");
		// Meta children match result columns by position: child i reads column i + 1, so meta must
		// list columns in select order.
		XML[] col = meta.children();
		for (int i = 0; i < col.length; i++)
		{
			String id = col[i].getValue("name");
			String type = col[i].getValue("type");
			if (type.equals("clob"))
			{
				Clob clob = rs.getClob(i + 1);
				if (clob != null)
				{
					// CLOB positions start at 1; the whole text is read at once, with its length
					// cast to int.
					String text = clob.getSubString(1, (int) clob.length());
					row.setValue(id, text);
				}
			} else
				if (type.equals("date"))
				{
					Timestamp d = rs.getTimestamp(i + 1);
					if (d != null)
					{
						// The SQL timestamp becomes the library `Date` through its millisecond
						// time.
						Date date = Date.getDate(d.getTime());
						row.setValue(id, date);
					}
				} else
					if (type.equals("number"))
					{
						// `getDouble` returns 0 for SQL NULL, so `wasNull` keeps a NULL apart from
						// a real zero.
						double val = rs.getDouble(i + 1);
						if (rs.wasNull()) continue; // NULL stays without value, as for the other types
						row.setValue(id, val);
					} else
					{
						// Every other type is read as text.
						row.setValue(id, rs.getString(i + 1));
					}
		}
		return row;
	}
	//--------------------------------------------------------------------------------
	public boolean existsTable(String table)

	{
		boolean tableExists = false;
		try
		{
			// Searches every schema, ignoring the `schema` field, and upper-cases the name as H2
			// stores unquoted identifiers; any matching row means the table exists, and errors
			// read as absent.
			ResultSet rset = conn.getMetaData().getTables(null, null, table.toUpperCase(), null);
			if (rset.next())
			{
				tableExists = true;
			}
			rset.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return tableExists;
	}

	// --------------------------------------------------------------------------
	public boolean existsType(String key)

	{
		if (types.containsKey(key))
		{
			return true;

		} else
		{
			return false;
		}
	}

	// --------------------------------------------------------------------------
	public String getType(String key)

	{
		String type = types.getType(key);
		// Keys never set report "string".
		if (type == null) type = "string";
		return type;
	}

	//--------------------------------------------------------------------------------
	public void setTypes(XML types)

	{
		String[] props = types.properties();
		for (String prop : props)
		{
			// Each property of the given XML is copied, so its values must be type names.
			setType(prop, types.getValue(prop));
		}
	}
	//--------------------------------------------------------------------------------
	public void setType(String key, String type)

	{
		// Kept both as a value and as the XML type; `getType` reads the type.
		types.setValue(key, type);
		types.setType(key, type);
	}
	// --------------------------------------------------------------------------
	public XML getTypes()

	{
		return types;
	}
	// --------------------------------------------------------------------------
	public void addTable(String name, XML xml)

	{
		// A repeated name replaces the earlier description.
		htable.put(name, xml);
	}
	// --------------------------------------------------------------------------
	public XML getTable(String name)

	{
		return htable.get(name);
	}
	// --------------------------------------------------------------------------
	public Clob getClob()

	{
		try
		{
			// New empty CLOB from the current connection, or null when creation fails.
			return conn.createClob();
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	// --------------------------------------------------------------------------
	public SqlCallOLD prepareCall(String text)

	{
		// Every unnamed call shares the id "?", so getCall("?") finds only the latest.
		return prepareCall("?", text);
	}
	// --------------------------------------------------------------------------
	public SqlPlain prepare(String text)

	{
		SqlPlain sql = new SqlPlain(this, text);
		sql.parse();
		return sql;
	}

	// --------------------------------------------------------------------------
	public SqlStatement prepareStatement(String text)

	{
		SqlStatement statement = new SqlStatement(this, text);
		statement.parse();
		return statement;
	}
	// --------------------------------------------------------------------------
	public SqlStatement prepareStatement(String name, String text)

	{
		SqlStatement statement = new SqlStatement(this, name, text);
		// Stored before parsing, unlike prepareCall(id, text), which parses first.
		hsql.put(name, statement);
		statement.parse();
		return statement;
	}
	// --------------------------------------------------------------------------
	public SqlCallOLD prepareCall(String id, String text)

	{
		SqlCallOLD call = new SqlCallOLD(this, id, text);
		call.parse();
		// Registered for `execCall`; an existing call with the same id is replaced.
		hcall.put(id, call);
		return call;
	}
	// --------------------------------------------------------------------------
	public SqlCallOLD getCall(String id)

	{
		return hcall.get(id);
	}
	//--------------------------------------------------------------------------------
	public XML testDML(String tsql)

	{
		XML result = new XML("sql");
		result.setValue("text", tsql);
		result.setValue("error", 0);
		boolean autocommit = false;
		try (Statement call = conn.createStatement())
		{
			// in autocommit mode the rollback below would undo nothing
			autocommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			call.execute(tsql);
		} catch (SQLException e)
		{
			result.setValue("error", e.getErrorCode());
			result.setValue("state", e.getSQLState());
			result.setValue("exception", e.getLocalizedMessage());
		}
		// Runs whether or not execute failed, so the statement's changes are undone and the result
		// only reports whether it ran; e.g. a valid insert gives error 0, a failing one the
		// driver's error code and SQL state.
		rollback();
		try
		{
			// Restores the mode found before the test.
			conn.setAutoCommit(autocommit);
		} catch (SQLException e)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, e);
		}
		return result;
	}
	//--------------------------------------------------------------------------------
	public XML execDDL(String textddl)

	{
		XML result = new XML("ddl");
		result.setValue("text", textddl);
		result.setValue("error", 0);
		// Runs in the connection's current commit mode, with no rollback on success.
		try (Statement call = conn.createStatement())
		{
			call.execute(textddl);
		} catch (SQLException e)
		{
			result.setValue("error", e.getErrorCode());
			result.setValue("state", e.getSQLState());
			result.setValue("exception", e.getLocalizedMessage());
			// A rollback here also undoes any other uncommitted work on the connection, not only
			// this statement.
			rollback();
		}
		trace("DDL " + result);
		return result;
	}
	//--------------------------------------------------------------------------------
	public boolean checkConnection()

	{
		try
		{
			// Timeout 0 sets no time limit on the check; an invalid connection is replaced by
			// `newConnection`, whose outcome is returned.
			if (conn.isValid(0)) return true;
			if (newConnection()) return true;
		} catch (SQLException ex)
		{
			Logger.getLogger(SqlAdapter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}
	// --------------------------------------------------------------------------
	public DataFile toDataFile(String text, String path)

	{
		return toDataFile(text, path, null);
	}
	// --------------------------------------------------------------------------
	public DataFile toDataFile(String text, String path, XML data)

	{
		// Built directly, so this call is not stored in `hcall`; it takes this adapter's verbose
		// flag and is closed after `execToFile` has written the rows to path.
		SqlCallOLD call = new SqlCallOLD(this, "?", text);
		call.verbose = this.verbose;
		call.parse();
		// Binding is skipped when data is null.
		if (data != null) call.bind(data);
		DataFile dfile = call.execToFile(path);
		call.close();
		return dfile;
	}
	// --------------------------------------------------------------------------
	public XML exec(String text)

	{
		// Passes an empty data element, so the statement runs with no bound values.
		XML data = new XML("data");
		return exec(text, data);
	}
	// --------------------------------------------------------------------------
	public XML exec(String text, XML data)

	{
		// data is bound and also passed to exec, and `result` is read after close.
		SqlPlain sql = prepare(text);
		sql.bind(data);
		sql.exec(data);
		sql.close();
		return sql.result;
	}
	// --------------------------------------------------------------------------
	public XML getRows(String text, XML data)

	{
		SqlPlain sql = prepare(text);
		// Unlike `exec`, no bind step runs; data goes only to exec and may be null.
		sql.exec(data);
		XML rows = sql.getRows();

		sql.close();
		return rows;
	}
	// --------------------------------------------------------------------------
	public XML getRows(String text)

	{
		return getRows(text, null);
	}
	// --------------------------------------------------------------------------
	public XML getFirstRow(String text, XML data)

	{
		SqlPlain sql = prepare(text);
		sql.exec(data);
		sql.close();
		// Returns the `first` field that exec filled, read after close.
		return sql.first;
	}
	// --------------------------------------------------------------------------
	public XML getFirstRow(String text)

	{
		return getFirstRow(text, null);
	}
	// --------------------------------------------------------------------------
	public XML execCall(String cid, XML data)

	{
		// cid must name a call registered by `prepareCall`; data, when given, is bound before
		// exec(true) runs it.
		SqlCallOLD call = hcall.get(cid);
		if (data != null) call.bind(data);
		return call.exec(true);
	}
}
