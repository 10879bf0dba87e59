/*
 * Creates an H2 database by opening and closing one embedded connection, then `main` reconnects
 * through the shared `SqlAdapter` over a tcp URL and traces each row of
 * `information_schema.tables`. The tcp URL needs an H2 server listening on localhost.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateH2Database
{
	// --------------------------------------------------------------------------
	public static void create(String dname)

	{
		try
		{
			// A missing driver is only logged, and the connection attempt below still runs.
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException ex)
		{
			Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
		}
		try
		{
			Connection conn;
			// H2 creates the database files on the first connection to an embedded URL, so opening
			// and closing is enough; e.g. dname "test" gives c:/h2/h2dbs/test.
			conn = DriverManager.getConnection("jdbc:h2:c:/h2/h2dbs/" + dname,
					"sa", "");
			conn.close();
		} catch (SQLException ex)
		{
			Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	// --------------------------------------------------------------------------

	/**
	 * Database creation using the H2 driver 
	 * @param args 
	 */
	public static void main(String[] args)

	{
		String dname = "database";
		// The first argument, when present, replaces the default name "database".
		if (args.length > 0) dname = args[0];
		create(dname);
		// create the connection adapter
		SqlAdapter sqlAdapter = SqlAdapter.getInstance("h2 sa/null@jdbc:h2:tcp://localhost/c:/h2/h2dbs/" + dname);
		sqlAdapter.open();
		XML rows = sqlAdapter.getRows("select * from information_schema.tables");
		for (XML row : rows.children())
		{
			Texts.trace(row);
		}
		sqlAdapter.close();
	}
	// --------------------------------------------------------------------------
}
