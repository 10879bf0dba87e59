/*
 * Runs one SQL text over JDBC on an SqlAdapter's connection, with parameters written as :name.
 * parse rewrites the text with ? placeholders and records the parameter names in order and, for a
 * select ... into, the target names. exec or insert then fill the placeholders from the bindings
 * XML, using the types the adapter keeps per name. For a select, exec reads the first two rows
 * itself and starts a Filler thread that appends the rest to a temporary DataFile; getRows, getRow
 * and next read the first row and that file, waiting on the thread when they need to. Status,
 * timings, row counts and errors collect in the result XML.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.Date;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.Token;
import com.prisavex.basiclibrary.XML;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlStatement extends Texts {

    String name="?";
    SqlAdapter sqlAdapter;
 
    /**
     * The raw SQL as given, before parse; exec copies it into the result under "org".
     */
    String id;
    String org;
    /**
     * The parsed SQL, with each :name replaced by ? and any into list removed.
     */
    String text;

    CallableStatement statement;
    SQLException exception = null;
    boolean error = false;
    boolean select = false;
    DataFile dataFile;
    XML first;
    /**
     * Parameter name to current value; parse creates it, so the bind methods need parse to have
     * run first.
     */
    XML bindings;
    XML bind;
    XML result;
    XML meta;
    ResultSet rs = null;
    /**
     * Target names from a select's into list, matched to result columns by position in fillRow.
     */
    Vector<String> vinto = new Vector<String>();
    Vector<Clob> vclob = new Vector<Clob>();
    /**
     * Rows read so far; while the Filler runs it grows with the DataFile record count.
     */
    int nrows = 0;
    Filler filler;
    /**
     * exec sets this to begin, so Filler can subtract it to get the duration.
     */
    long elapsed;
    boolean parsed=false;
    /**
     * Cursor for next(): 0 means the first row has not been returned yet.
     */
    int next=0;
    boolean closed=false;
    long begin;
    /**
     * Parameter names in placeholder order; a name used twice appears twice, once per ?.
     */
    Vector<String> vbind = new Vector<String>();
    PreparedStatement insert;

    public SqlStatement(SqlAdapter adapter, String name,String text) {
	this(adapter,text);
        this.name=name;
    }
    
    /**
     * A dead connection is replaced right away; the text is not parsed until the first exec or
     * insert.
     */
    public SqlStatement(SqlAdapter adapter, String text) {
      
        sqlAdapter = adapter;
        
        if (!sqlAdapter.isValid()) sqlAdapter.newConnection();
        org = text;
    }

    /**
     * Convert :xxx -> ?
     */
    public void parse() {

        vbind.clear();
        StringBuilder sb = new StringBuilder();
        // Tokens come from the normalized text, so a colon written straight after =, > or < is
        // already its own token.
        Token ts[] = getTokens(normalize(org));
        boolean into = false;
        // Only the first token decides whether the statement is treated as a query.
        if (ts[0].is("select")) select = true;
        for (int i = 0; i < ts.length; i++) {
            // Tokens from "into" up to "from" are not copied into the SQL; their names, without
            // ':' and ',', go to vinto.
            if (select && ts[i].is("into")) {
                into = true;
            } else {
                if (select && ts[i].is("from")) {
                    into = false;
                }
                if (into) {
                    if (ts[i].is(":") || ts[i].is(",")) {
                    } else {
                        vinto.addElement(ts[i].text());
                    }
                } else {
                    // Outside quotes the text is lowercased; quoted literals keep their case.
                    if (!ts[i].isQuoted())ts[i].toLowerCase();
                    // The colon is blanked and the following name becomes '?'; for "tname
                    // =upper(:tab)" the text becomes "tname =upper(?)" and vbind gets "tab". A ':'
                    // must be followed by a name token.
                    if (ts[i].is(":")) {
                        ts[i].set("");
                        vbind.addElement(ts[i+1].toLowerCase());
                        ts[i+1].set("?");
                    }
                    sb.append(ts[i].org());
                }
            }
        }
        text = sb.toString();
        bindings = new XML("bindings");
        // Repeated names collapse into one binding entry, so both placeholders later get the same
        // value.
        for(String bind : vbind) bindings.setValue(bind,"");

        parsed=true;
    }

    
    /**
     * Runs the parsed text as an update and takes no data, so values must already be set through
     * bind(name, value). The first column of the first generated-key row goes into "key".
     */
    public XML insert(){
        
        if (!parsed) {
            parse();
        }
        result = new XML("sql");
        result.setValue("sql", text);
        result.setValue("error", 0);
        result.setValue("rows", 0);
        
        try {
            
            insert=sqlAdapter.conn.prepareStatement(text, Statement.RETURN_GENERATED_KEYS);
            bind(insert);
            
            // EXECUTE INSERT
            
            int nr=insert.executeUpdate();
            
            // SET RESULT
            
            result.setValue("rows", nr);
            
            ResultSet rg = insert.getGeneratedKeys();
            
            if (rg.next()){
                result.setValue("key",rg.getString(1));
            }
            // CLEAR
            
            insert.close();
            rg.close();
            
        } catch (SQLException e) {

            result.setValue("sqlcode", e.getErrorCode());
            exception(e);

        }        

        return result;
    }
    
    public XML exec(){
        return exec(null);
    }
    
    /**
     * Merges data into the bindings, runs the statement and fills the result; for a query it
     * returns once the first two rows are read.
     */
    public XML exec(XML data) {

       result = new XML("sql");
       result.setValue("org", org);

        if (!parsed) {
            parse();
        }

        result.setValue("sql", text);

        begin = System.currentTimeMillis();
        elapsed = begin;
        first = null;
        next = 0;
        nrows = 0;
        closed = false;

        // The previous Filler must finish before its file is deleted, because it may still be
        // appending to it.
        if (filler != null && filler.isAlive()) {
            try {
                filler.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (dataFile != null) {
            dataFile.delete();
        }
        filler = null;
        dataFile = null;

        error = false;
        exception = null;

        result.setValue("timestamp", new Date());
        result.setValue("rows", 0);

        // Values from data replace the stored bindings before they are set on the statement.
        if (data != null) {
            bind(data);
        }

        if (!sqlAdapter.isValid()) {
            sqlAdapter.newConnection();
        }

        try {

            statement = sqlAdapter.conn.prepareCall(text);
            
            bind(statement);

            // Non-queries finish here: the update count becomes the row count and the statement is
            // closed.
            if (!select) {
                nrows = statement.executeUpdate();
                result.setValue("time", System.currentTimeMillis() - begin);

                close();
                callFinished();
                return result;
            }

            if (dataFile != null) {
                dataFile.delete();
            }
            dataFile = null;


            if (rs != null) {
                rs.close();
            }

            first = null;

            rs = statement.executeQuery();

            result.setValue("time", System.currentTimeMillis() - begin);
            result.setValue("sqlcode", 0);

        } catch (SQLException ex) {

            close();
            int sqlcod = ex.getErrorCode();

            // Error code 54 is written to the result without calling exception(), so errors()
            // stays false for it.
            if (sqlcod == 54) {
                result.setValue("sqlcode", ex.getErrorCode());
                result.setValue("error", ex.getMessage());
                return result;
            }

            result.setValue("sqlcode", ex.getErrorCode());
            exception(ex);
            return result;
        }

        try {

            metaData();

            // No rows: first stays null and no DataFile is made.
            if (!rs.next()) {
                close();
                callFinished();
                return result;
            }
            
            nrows++;
            result.setValue("rows", nrows);
            first = fillRow();

            // Exactly one row: it is kept only in first, with no file.
            if (!rs.next()) {
                rs.close();
                close();
                callFinished();
                return result;                
            }

            // The first row is also written as record 0 and the second as record 1, so record n
            // holds row n counted from zero; getRows and next rely on this.
            dataFile = DataFile.openTemp();
            dataFile.append(first);

            XML next = fillRow();
            dataFile.append(next);
            nrows++;

            result.setValue("rows", nrows);

            // exec returns while this thread keeps reading, so "rows" in the result can still
            // grow.
            filler = new Filler();
            filler.start();

        } catch (SQLException ex) {
            result.setValue("sqlcode", ex.getErrorCode());
            exception(ex);
            close();
        }

       
        return result;

    }
    
    public int rows(){
        return nrows;
    }

    /**
     * Waits for the Filler, then returns the first row followed by records 1 onward of the file.
     * With fewer than two rows it returns early and leaves "rows" in the result unchanged.
     */
    public XML getRows() {

        try {
            if (filler != null) {
                filler.join();
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        XML rows=new XML("rows");
        rows.setValue("count",0);
        
        if (first != null) {
            rows.setValue("count",1);
            rows.add(first);
        }

        if (dataFile==null)return rows;
        
        for (int i = 1; i < dataFile.records(); i++) {
            XML row = dataFile.read(i);
            rows.add(row);
        }
        
        result.setValue("rows", rows.children().length);
        result.setValue("elapsed", System.currentTimeMillis() - begin);
        rows.setValue("count",rows.children().length);
        
        return rows;
    }
            
    /**
     * Index counts from zero, as next() does; returns null whenever the query produced fewer than
     * two rows.
     */
    public XML getRow(int n){
        if (dataFile==null)return null;
        return dataFile.read(n);
    }
            
    public void bind(String name, Object value) {

        bindings.setValue(name, value);
    }

    /**
     * Copies the types from xml, then refreshes only names already in bindings, keeping the old
     * value where xml has none. With bindings {tab:""} and xml {tab:"actividades", x:1}, tab
     * becomes "actividades" and x is ignored.
     */
    public void bind(XML xml) {
       
        XML types=xml.getTypes();
            
        for(String name:types.properties()){

            String type=types.getValue(name);

            bindings.setType(name, type);
            
            // A type the adapter already holds for a name is kept; only unknown names get xml's
            // type.
            if (sqlAdapter.getType(name)==null){
                sqlAdapter.setType(name, type);
            }
        }
        
        for (String prop : bindings.properties()) {
            String old=bindings.getValue(prop, "");
            String value = xml.getValue(prop, old);
            String type=getType(prop);
            trace("BIND "+prop+"="+value+" type="+type);
            bindings.setValue(prop,value);
        }
        
    }

    /**
     * Unlike bind(XML), a name absent from xml is reset to "" instead of keeping its previous
     * value.
     */
    public void bindOLD(XML xml) {
       
        XML types=xml.getTypes();
            
        for(String name:types.properties()){

            String type=xml.getType(name); 
            
            if (!sqlAdapter.existsType(name)){
                sqlAdapter.setType(name, type);
            }
        }
        
        for (String prop : bindings.properties()) {
            String value = xml.getValue(prop, "");
            bindings.setValue(prop,value);
        }
    }

    /**
     * Called for every row fillRow builds, including those built on the Filler thread.
     */
    public void newRow(XML row){
        
    }
    
    /**
     * Reads the current rs row in metadata column order, converting each value by the mapped type;
     * SQL NULLs leave no property.
     */
    public XML fillRow() throws SQLException {

        XML row = new XML("row");

        XML[] col = meta.children();

        for (int i = 0; i < col.length; i++) {
            String id = col[i].getValue("name");
            String type = col[i].getValue("type");
            String into = col[i].getValue("into");

            // The whole clob is read into one string.
            if (type.equals("clob")) {
                Clob clob = rs.getClob(i + 1);
                if (clob != null) {
                    String text = clob.getSubString(1, (int) clob.length());
                    row.setValue(id, text);
                }
            } else {

                if (type.equals("timestamp")) {
                    Timestamp d = rs.getTimestamp(i + 1);
                    if (d == null) {
                        continue;
                    }
                    Date date=Date.getDate(d.getTime());
                    row.setValue(id, date);
                } else if (type.equals("date")) {
                    java.sql.Date d = rs.getDate(i + 1);
                    if (d != null) {
                        Date date=Date.getDate(d.getTime());
                        row.setValue(id, date);
                        if (into!=null)row.setValue(into,date);
                    }
                } else {

                    if (type.equals("number")) {

                        double val = rs.getDouble(i + 1);
                        if (rs.wasNull()) { // NULL stays without value, as for the other types
                            continue;
                        }

                        row.setValue(id,val);
                        if (into!=null)row.setValue(into,val);

                    } else {

                        String text = rs.getString(i + 1);

                        row.setValue(id, text);
                        if (into!=null)row.setValue(into,text);

                    }

                }

            }

        }
                
        // Into targets are filled by position: for "select a, b into :x, :y from t" a row {a, b}
        // also gets x equal to a and y equal to b.
        for (int i=0;i<vinto.size();i++){
            String prop=vinto.elementAt(i);  
            String value=row.getValue(prop);
            if (value==null){
                value=row.getValue(row.properties()[i]);
                row.setValue(prop, value);
            }
        }
        
        newRow(row);
        return row;

    }

    /**
     * Builds a "metadata" child of the result and maps the driver's lowercased type names:
     * datetime becomes timestamp, and double, int, decimal, smallint and tinyint become number.
     * Other names, such as date or clob, pass through as they are.
     */
    public XML metaData() {

        meta = result.newChild("metadata");

        try {

            ResultSetMetaData md = rs.getMetaData();
            int c = md.getColumnCount();

            meta.setValue("columns", c);

            for (int i = 0; i < c; i++) {

                XML column = meta.newChild("column");

                String name = md.getColumnLabel(i + 1).toLowerCase();
                column.setValue("name", name);
                String type = md.getColumnTypeName(i + 1).toLowerCase();
                column.setValue("typeorg", type);
                
                if (type.equals("timestamp")) {
                    type = "timestamp";
                }

                if (type.equals("datetime")) {
                    type = "timestamp";
                }
                
                if (type.equals("double")) {
                    type = "number";
                }
                
                if (type.equals("int")) {
                    type = "number";
                }

                if (type.equals("decimal")) {
                    type = "number";
                }
                
                if (type.equals("smallint")) {
                    type = "number";
                }
                
                if (type.equals("tinyint")) {
                    type = "number";
                }
               
                column.setValue("type", type);
                // Column types go into the adapter's shared type table, so a later parameter with
                // the same name as a column is bound with the column's type.
                setType(name, type);
                column.setValue("size", md.getColumnDisplaySize(i + 1));
                column.setValue("precision", md.getPrecision(i + 1));
            }

            return meta;

        } catch (SQLException e) {
            // On failure it returns null and leaves meta only partly built.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Sets the parameters in vbind order, starting at 1. For vbind [a, b, a], positions 1 and 3
     * both get a's value. The bindings are also added to the result.
     */
    public void bind(PreparedStatement stmt) throws SQLException{

        result.add(bindings);
        
        int pos=1;
        for (String key : vbind) {
 
            String value=bindings.getValue(key);
            String type = getType(key);

            if (type.equals("timestamp")) {
                Date date = null;
                // A missing or blank timestamp is bound as SQL NULL.
                if (value!=null && !value.trim().equals("")){
                    date = Date.getDate(value);
                }
                if (date != null) {
                    stmt.setTimestamp(pos, date.getTimestamp());
                } else {
                    stmt.setString(pos, null);
                }
                pos++;
                continue;
            }

            if (type.equals("date")) {
                Date date = Date.getDate(value);
                if (date != null) {
                    stmt.setDate(pos, date.getSqlDate());
                } else {
                    stmt.setString(pos, null);
                }
                pos++;
                continue;
            }

            if (type.equals("clob")) {
                // Each clob parameter gets a fresh clob from the adapter, kept in vclob.
                Clob clob = sqlAdapter.getClob();
                vclob.addElement(clob);
                clob.setString(1, value);
                stmt.setClob(pos, clob);
                pos++;
                continue;
            }

            if (type.equals("number")) {
                double val = number(value);
                stmt.setDouble(pos, val);
                pos++;
                continue;
            }
            stmt.setString(pos, value);
            pos++;
            
        }        
                
    }

    public XML getResult(){
        return result;
    }
    
    public XML getBindings(){
        return bindings;
    }

    public XML getFirstRow() {
        return first;
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setType(String key, String type) {
        sqlAdapter.setType(key, type);
    }

    public String getType(String key) {
        return sqlAdapter.getType(key);
    }

    /**
     * Records the time since exec began and the final row count.
     */
    public void callFinished() {

        elapsed = (System.currentTimeMillis() - begin);
        result.setValue("elapsed", elapsed);
        result.setValue("rows", nrows);


    }

    /**
     * Releases the statement and result set but keeps the DataFile; clean() deletes that.
     */
    public void close(){
        
        if(statement!=null){
            try {
                statement.close();
            } catch (SQLException ex) {
                Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        if (rs!=null){
            
            try {
                rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        
        closed=true;
         
    }
    
    public void clean(){
        if (dataFile!=null)dataFile.delete();
    }
        
    public boolean errors() {
        return error;
    }

    /**
     * Marks the statement as failed and copies the message into the result's "error".
     */
    public void exception(SQLException e) {
        error = true;
        exception = e;
        e.printStackTrace();
        result.setValue("error",e.getMessage());    
    }

    public void toFile(String path){
        
    }
            
    /**
     * Returns the first row, then records 1, 2, ... of the DataFile. With one row the second call
     * returns null.
     */
    public XML next(){
        
        if (next==0){
            next++;
            return first;
        }
        
        if (dataFile==null)return null;
            
        // Rows already counted can be read without waiting.
        if (next<nrows){
            return getRow(next++);
        }
        
        // Past the counted rows it waits for the Filler to finish before reading.
        if (filler!=null && filler.isAlive()){
            try {
                filler.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return getRow(next++);
    }
    
    /**
     * Puts a space before the colon in "=:", ">:" and "<:" outside quotes, so "id=:x" becomes "id=
     * :x"; quoted tokens are copied unchanged.
     */
    public String normalize(String text){
        
        Token[] ts=getTokens(text);
        
        StringBuilder sb=new StringBuilder();
        
        for(Token t:ts){
            
            if (t.isQuoted()){
                sb.append(t.org());
            }else{
                t.replace("=:", "= :");
                t.replace(">:", "> :");
                t.replace("<:", "< :");
                sb.append(t.org());
            }
                
        }
        
        return sb.toString();        
    }
    
    /**
     * Shares rs, meta, dataFile, nrows and result with the statement and drains the rest of the
     * result set into the file.
     */
    public class Filler extends Thread {

        @Override
        public void run() {

            try {

                if (rs.isClosed())return;
                
                while (rs.next()) {
                    XML row = fillRow();
                    dataFile.append(row);
                    // The count comes from the file, which already holds the first two rows.
                    nrows=dataFile.records();
                    result.setValue("rows", nrows);    
                }

                // elapsed still holds the start time here, so this turns it into a duration;
                // callFinished then records the same measure from begin.
                elapsed = (System.currentTimeMillis() - elapsed);
                result.setValue("elapsed", elapsed);
                
                close();
                callFinished();

            } catch (SQLException ex) {
                result.setValue("sqlcode", ex.getErrorCode());
                exception(ex);
                close();
            }

        }
    }

    /**
     * Example run: opens the adapter, runs a query with one named parameter, collects all rows,
     * then walks them again with next().
     */
    public static void main(String arg[]) {

        String database = "Oracle user/password@jdbc:oracle:thin:@db.example:1521:sample";

        SqlAdapter sqlAdapter = SqlAdapter.getInstance(database);

        sqlAdapter.open();

        SqlStatement call = new SqlStatement(sqlAdapter,"select * from col where tname =upper(:tab)");

        XML data=new XML("data");
        data.setValue("tab", "actividades");
        call.exec(data);
        XML rows=call.getRows();
        XML row=call.next();
        
        while (row!=null){
            trace("ROW "+row);
            row=call.next();
        }
        
        trace("RESULT "+call.result);
        trace("ROWS "+rows);
        
    }
}
