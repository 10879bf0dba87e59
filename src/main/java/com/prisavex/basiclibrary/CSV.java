/*
 * Turns a semicolon-separated text file into an XML tree and derives table definitions, SQL text
 * and a screen layout from it. process must run first: it builds the root with file details, a
 * header child of named columns and one row child per data line. getRow, genRepository and
 * genRowLayout read the header kept in the field, while genCreateSql and genInsertSql read the
 * header child of the XML passed in.
 */
package com.prisavex.basiclibrary;

import java.io.File;
import java.util.Hashtable;

public class CSV {

	XML xml ;
	XML header ;
	String sep = ";" ;
	
	public void process(String file)
	{
		File f = new File(file) ;
		xml = new XML("csv") ;
		xml.setValue("file", f.getName()) ;
		xml.setValue("path",f.getAbsolutePath()) ;
		// The lower-cased file name minus its extension becomes both name and table, so Sales.CSV
		// gives sales.
		xml.setValue("name", f.getName().toLowerCase().replace(".csv", "")) ;
		xml.setValue("table", f.getName().toLowerCase().replace(".csv", "")) ;
		
		String text = Files.getEncodedTextFile(file) ;
		String [] lines = Texts.lines(text) ;
		
		header = getHeader(lines[0]) ;

		xml.add(header);
		
		for (int i = 1 ; i < lines.length ; i++) {
			XML row = getRow(lines[i]) ;
			xml.add(row) ;
		}
		
	}
	
	
	public XML toXML() {
		return xml ;
	}
	
	public String clean( String text ) {
		
		text = text.replace("\"","") ;
		text = text.replace("(*)","") ;
		text = text.replace("?","") ;
		text = text.replace("¿","") ;
		text = text.replace("(","") ;
		text = text.replace(")","") ;
		text = text.replace("*","") ;
		text = text.replace(".","") ;
		text = text.replace(",","") ;
		text = Texts.smash(text) ;
		
		StringBuilder sb = new StringBuilder();
		
		// Bytes are tested one by one, so only ASCII letters, digits, underscore and space
		// survive; bytes of any non-ASCII character fall outside every range and are dropped.
		byte [] b = text.getBytes();
		
		for ( int i =0  ; i < b.length ; i++ ) {
			
			char c = (char)b[i] ;
			
			if ( c == '_' )
				sb.append(c) ; 
			
			else if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || c == ' ' )
				sb.append(c) ; 
 		}
		
		text = sb.toString().trim() ;
	
		return text ;
		
	}
	
	public XML getHeader( String text ) {
		
		Hashtable<String,String> hdup = new Hashtable<String,String>() ;
		// Adjacent separators are padded with spaces, so an empty field still yields a token; a
		// blank header field is then named Filler0, Filler1 and so on.
		text = text.replace(";;", " ; ; ").trim() ;
		header = new XML("header") ;
		
		String [] ws = Texts.split(text, sep) ;
		
		int c = 1 ;
		int f = 0 ;
		int dup = 1 ;
		
		for ( String w : ws ) {
			
			w = w.trim() ;
			
			if ( w.trim().equals("") )
				w = "Filler" + f++ ;
			
			XML column = header.newChild("column") ;
			String namep = clean(w) ;
			namep = namep.replace(" ","_") ;
			namep = namep.replace("__","-") ;
			namep = namep.replace(".","") ;
			// One counter serves all repeats, so headers A, A, B, B become columns A, A1, B, B2.
			if ( hdup.containsKey(namep) ) {
				namep += dup++ ;
			}
			
			column.setValue("name", namep) ;
			
			column.setValue("col",c++) ;
			
			column.setValue("desc",w) ;
			
			column.setValue("attr","varchar(500)") ;
			
			hdup.put(namep, namep) ;
		}
						
		return header ;
		
	}

	/**
	 * Get a new row from the cvs line.
	 * 
	 * @param text
	 * @return
	 */
	
	public XML getRow( String text ) {
		
		text = text.replace(";;", " ; ; ") ;
		String [] ws = text.split(sep) ;
		XML row = new XML("row") ;
		
		int c = 0 ;
		
		// Fields are matched to header columns by position and kept untrimmed; extra fields are
		// ignored, and columns beyond the last field stay unset.
		for ( XML child : header.children() ) {
			
			String name = child.getValue("name") ;
			
			if ( ws.length > c ){
				String value = ws[c++] ;
				row.setValue(name, value) ;
			}
		}
				
		return row ;
		
	}
	
	/**
	 * Only the table name comes from the argument; the columns come from the header built by
	 * process, each as varchar(500).
	 */
	public XML genRepository( XML xml ) {

		String tname = xml.getValue("table") ;
		
		XML table = new XML("table") ;
		
		table.setValue("name",tname) ;
		
		for ( XML column:header.children() ) {
			
			String name = column.getValue("name") ;
			
			XML xcolumn = table.newChild("column") ;
			xcolumn.setValue("name", name) ;
			xcolumn.setValue("attr", "varchar(500)") ;
	
		}
		
		return table ;
		
	}
	
	
	public String genCreateSql( XML xml ) {
		
		XML header = xml.getChild("header") ;
		String table = xml.getValue("table") ;
		
		StringBuilder sb = new StringBuilder()  ;
		sb.append("Create Table " + table + "  (\n") ;
		
		String coma = "" ;
		
		for ( XML column : header.children() ) {
			
			String name = column.getValue("name") ;
			
			sb.append(coma) ; 
			sb.append(name + "  varchar(500) ") ;
			
			coma = ",\n" ;
			
		}
		sb.append(")") ;
		
		return sb.toString() ;
	}
	
	/**
	 * Column names go in the list and reappear with a leading colon as named binds, so columns a
	 * and b give values (:a, :b) in that order.
	 */
	public String genInsertSql( XML xml ) {
		
		XML header = xml.getChild("header") ;
		String table = xml.getValue("table") ;
		
		StringBuilder sb = new StringBuilder()  ;
		sb.append("Insert into " + table + " (\n") ;
		
		String coma = "" ;
		
		for ( XML column : header.children() ) {
			
			String name = column.getValue("name") ;
			
			sb.append(coma) ; 
			sb.append(name + " ") ;
			
			coma = ",\n" ;
			
		}
		sb.append(" ) values  (\n") ;
		coma = "" ;
		for ( XML column : header.children() ) {
			
			String name = column.getValue("name") ;
			
			sb.append(coma) ; 
			sb.append(":" + name) ;
			
			coma = ",\n" ;
			
		}
		
		sb.append(")") ;
		return sb.toString() ;
	}
	
	public XML genRowLayout() {
	
		XML layout = new XML("Layout") ;
		layout.setValue("orientation", "horizontal") ;
		
		XML child = layout.newChild("TextLabel") ;
		child.setValue("name","row") ;
		child.setValue("title","row") ;
		child.setValue("border","inset") ;
		
		
		child.setValue("height",40) ;
		
		for (XML col:header.children() ) {
			
			String type = col.getValue("type","varchar") ;
			child = layout.newChild("TextView") ;
			child.setValue("name",col.getValue("name")) ;
			child.setValue("title",col.getValue("name")) ;
			child.setValue("border","inset") ;
			
			// Width is eight times the size, or 30 when none is given, then fitted to the range:
			// 30 gives 240, cut to 200; 5 gives 40, raised to 100; 10 stays 80. Number columns
			// then take 100 and date columns 200. Headers from getHeader carry no type or size, so
			// they come out as 200-wide varchar fields.
			int size = col.getInteger("size",30)*8 ;
			if ( size < 50 )
				size = 100 ;
			if ( size > 200 )
				size = 200 ;
			
			if ( type.equals("varchar") )
				child.setTag("TextView") ;
			
			if ( type.equals("number") ) {
				size = 100 ;
				child.setValue("alignment","right") ;
			}
			
			if ( type.equals("date")) {
				child.setValue("format","dd/mm/yyyy") ;
				size = 200 ;
			}
			
			
			child.setValue("width",size) ;
			child.setValue("height",40) ;
		
		}
		
		return layout ;
		
		
		
	}
	
	
}
