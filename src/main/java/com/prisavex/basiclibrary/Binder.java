package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlPlain;
import com.prisavex.basiclibrary.sql.SqlStatement;

import java.io.Serializable;

/**
 * Utilizza sqlAdapter appena piu' flessibile. 
 * Aggiunge il supporto per il repository.
 *
 */
public  class Binder extends Texts  implements Serializable {

	
	public SqlAdapter sqlAdapter ;
	public Repository repository ;
	
	/**
	 * Set the adapter data and repository.
	 * 
	 * @param sqlAdapter
	 * @param repository
	 */
	
	public void set(SqlAdapter sqlAdapter,Repository repository) {
		this.sqlAdapter = sqlAdapter ;
		this.repository = repository ;
	}

	/**
	 * OVERRIDE
	 * Get any text value .
	 * @param id
	 * @return
	 */

	public String getValue(String id) {
		return null ;
	}


	/**
	 * OVERRIDE
	 * Get the global string.
	 * @param id
	 * @return
	 */
	public String getGlobalString(String id) {
		return null ;
	}


	/**
	 * Bind data on statement.
	 * This method could be overloaded to change the bind methods.
	 * 
	 * @param sql
	 * @param row
	 */
	
	public void bind(SqlPlain sql,XML row) {
		
		XML bindings = sql.getBindings() ;
		
		// For each bind name the lookup order is row value, then getValue(name), then
		// getGlobalString(name). Both return null here unless overridden, so an unmatched name
		// binds null.
		for (String bind:bindings.properties()) {
			String value = null ;
			if ( row != null )
				value = row.getValue(bind) ;
			if ( value == null )
				value = getValue(bind) ;
			if ( value == null )
				value = getGlobalString(bind) ;
			
			sql.bind(bind, value);
		}
	}
	
	
	
	/**
	 * Bind data on statement.
	 * This method could be overloaded to change the bind methods.
	 * 
	 * @param sql
	 * @param row
	 */
	
	public void bind(SqlStatement sql,XML row) {
		
		XML bindings = sql.getBindings() ;
		
		for (String bind:bindings.properties()) {
			String value = null ;
			if ( row != null )
				value = row.getValue(bind) ;
			if ( value == null )
				value = getValue(bind) ;
			if ( value == null )
				value = getGlobalString(bind) ;
			
			sql.bind(bind, value);
		}
	}
	
	
	/**
	 * Get value from data or global.
	 * 
	 * @param name
	 * @param row
	 * @return
	 */
	
	
	public String getValue(String name,XML row) {
		// Unlike bind, row must not be null here.
		String value = row.getValue(name) ;
		if ( value == null )
			value = getValue(name) ;
		return value ;
	}
	
	/**
	 * Keep row on database using predefine dml.
	 * Inserts when the row has neither rowid nor table id, otherwise updates.
	 * 
	 * @param table
	 * @param tinsert
	 * @param update
	 * @param updateRowid
	 * @param row
	 * @return
	 */
	
	public XML keepRow(String table,String tinsert,String update,String updateRowid, XML row) {
				
		boolean insert = true ;
		String sqltext = tinsert ;


		String rowid = getValue("rowid",row) ;

		
		// The table id check runs after this one, so when both rowid and <table>_id are present
		// the plain update statement wins over updateRowid.
		if ( rowid != null ) {
			insert = false ;
			sqltext = updateRowid ;
		}
		
		
		String tab_id = table + "_id" ;
		String id = getValue(tab_id,row)  ;
		if ( id != null ) {
			insert = false ;
			sqltext = update ;
		}

		SqlPlain sql = sqlAdapter.prepare(sqltext) ;
		
		bind(sql,row) ;
	
		// Inserts return the result of sql.insert. Updates execute with the row and return the
		// statement's result, read after close.
		if (insert) {
			XML result = sql.insert(table,row) ;
			sql.close() ;
			return result ;
		}
		else
		{
			sql.exec(row) ;
			sql.close() ;
			return sql.getResult() ;
		}
		
	}		
	
	
	/**
	 * Keep multiple rows.
	 * 
	 * @param table
	 * @param rows
	 * @return
	 */
	
	public XML keepRows(String table,XML rows) {
		
		// A table missing from the repository is generated from the database, written to
		// repository/<table>.xml and registered. The adapter types are then refreshed before any
		// DML is generated from it.
		XML tab = repository.getTable(table) ;
		
		if ( tab == null ) {
			tab = sqlAdapter.genRepositoryTable(table) ;
			String path = "repository/" + table + ".xml" ;
			Files.writeFile(path,tab) ;
			repository.addTable(tab) ;
			
			sqlAdapter.setTypes( repository.getTypes() ) ;
		}
		
		// The statements are generated once and reused for every row.
		String tinsert = repository.genInsert(tab) ;
		String tupdate = repository.genUpdate(tab) ;
		String tupdateRowid = repository.genUpdateRowid(tab) ;
		// Holds one result per child row, in row order.
		XML results = new XML("results") ;
		
		for (XML row:rows.children()) {
			
			XML result = keepRow(table, tinsert, tupdate, tupdateRowid,row) ;

			results.add(result) ;
		}
		
		return results ;
		
	}
	
	
	
	
	/**
	 * Keep row to the database.
	 * use the repository to generate the insert and update statements.
	 * bind the row data on the bindings on the dml.
	 * 
	 * @param table
	 * @param row
	 * @return
	 */
	
	
	public XML keepTableRow(String table,XML row) {
		
		return keepRow(table,row) ;
		
	}
	/**
	 * Keep multiple rows to the database.
	 * use the repository to generate the insert and update statements.
	 * bind the row data on the bindings on the dml.
	 * 
	 * @param table
	 * @param rows
	 * @return
	 */
	
	
	public XML keepTableRows(String table,XML rows) {
		
		return keepRows(table,rows) ;
		
	}


	
	/**
	 * Keep row to the database.
	 * use the repository to generate the insert and update statements,
	 * generating the repository table first if it is missing.
	 * bind the row data on the bindings on the dml.
	 * 
	 * @param table
	 * @param row
	 * @return
	 */
	
	
	public XML keepRow(String table,XML row) {
		
		XML tab = repository.getTable(table) ;
		
		if ( tab == null ) {
			tab = sqlAdapter.genRepositoryTable(table) ;
			String path = "repository/" + table + ".xml" ;
			Files.writeFile(path,tab) ;
			repository.addTable(tab) ;
			
			sqlAdapter.setTypes( repository.getTypes() ) ;
		}
		
		String tinsert = repository.genInsert(tab) ;
		String tupdate = repository.genUpdate(tab) ;
		String tupdateRowid = repository.genUpdateRowid(tab) ;

		return keepRow(table, tinsert, tupdate, tupdateRowid,row) ;
		
	}
		


	
	/**
	 * Keep row to the database.
	 * use the repository to generate the sql dml (genDMLRowid).
	 * Generate Rowid dml for the database.
	 * bind the row data on the bindings on the dml.
	 * this method isn't ottimized because generate and execute the dml in
	 * interelated sequence.
	 * 
	 * @param table
	 * @param row
	 * @return
	 */

	public XML keepDatabaseRowid(String table,XML row) {
		
		XML dml = repository.genDMLRowid(table) ;
		
		return keepDatabase(table, dml, row) ;
		
	}


	
	/**
	 * Keep row to the database.
	 * use the repository to generate the sql dml (genDML).
	 * bind the row data on the bindings on the dml.
	 * this method isn't ottimized because generate and execute the dml in
	 * interelated sequence.
	 * 
	 * @param table
	 * @param row
	 * @return
	 */

	public XML keepDatabase(String table,XML row) {
		
		XML dml = repository.genDML(table) ;
		
		return keepDatabase(table, dml, row) ;
		
	}
		
	
	/**
	 * Keep row to the database using the dml.
	 * The dml must be generate with:
	 * 
	 * repository.genDML(tablename)
	 * or
	 * repository.genDMLRowid(tablename)
	 * 
	 * @param table
	 * @param dml
	 * @param row
	 * @return
	 */

	public XML keepDatabase(String table,XML dml,XML row) {
		
		SqlPlain sql = null ;

		// Types are pushed to the adapter on every call, before the statement is prepared.
		sqlAdapter.setTypes( repository.getTypes() ) ;
		
		String insert = dml.getValue("insert") ;
		String update = dml.getValue("update") ;
		
		
		String id = table + "_id" ;
		// Uses the row's "rowid" value and falls back to <table>_id. Either one present means
		// update; neither means insert.
		String rowid = row.getValue(id) ;
		rowid = row.getValue("rowid",rowid) ;
		if ( rowid == null )
			rowid = row.getValue(id) ;
		
		if ( rowid == null ) 
			sql = sqlAdapter.prepare(insert) ;
		
		else
			sql = sqlAdapter.prepare(update) ;
		
		bind(sql,row) ;
		sql.exec(row) ;
		sql.close() ;
		return sql.getResult() ;
		
	}
	
}
