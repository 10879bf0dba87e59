/*
 * Turns SQL text with named :key placeholders into a prepared JDBC statement, binds typed values
 * to it from text or XML, runs it and reports the outcome as XML rather than throwing. parse()
 * must come first: it rewrites each :key to ?, records the bind order, collects SELECT ... INTO
 * target names and prepares the statement. Bind values live in the bind XML and their types in the
 * adapter; bind(PreparedStatement) joins the two by position at execution time. exec(true) reads
 * all rows into the result, exec(false) leaves the result set open for nextRow(), and the
 * execToFile variants write a header record plus rows into a DataFile, optionally finishing on a
 * background thread. Failures are kept in ex and mark the result with the "error" tag.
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
import java.sql.Timestamp;
import java.util.Vector;

/**
 * The SqlCall OBJECT synchronous/asychronous Sql Statement
 *
 * it can make Bindings with types and values of XML
 * Exception are shown but not thrown..
 */
public class SqlCallOLD extends Texts {

    SqlAdapter adapter;
    String id;
    String text;
    /**
     * Statement text after parse(), with each :key replaced by ?; insert() prepares this same
     * text.
     */
    public String textSql;
    CallableStatement call;
    PreparedStatement insert;
    ResultSet rs;
    /**
     * Set by parse() when the first token is select or script; it makes exec() use executeQuery
     * and enables INTO handling.
     */
    public boolean select = false;
    boolean updatable = false;  // ResultSet Updatable
    /**
     * When true, parse() copies colons unchanged, so no :key in a create statement becomes a bind.
     */
    boolean create = false;
    XML meta = null;
    XML result = null;
    /**
     * Bind values keyed by lowercased name without colon.
     */
    XML bind = new XML("bind");
    /**
     * Bind names in statement order; entry i feeds JDBC parameter i+1, and a name used twice
     * appears twice.
     */
    String[] bindings;
    /**
     * Scroll and concurrency modes, used only when updatable is set before parse().
     */
    int cursor_scroll = ResultSet.TYPE_SCROLL_SENSITIVE;
    int cursor_updatable = ResultSet.CONCUR_UPDATABLE;
    public SQLException ex; // IfExceptionOccurs
    /**
     * CLOBs created for clob binds, kept so close() can free them.
     */
    Vector<Clob> vclob = new Vector<Clob>();
    /**
     * Names after INTO in a select; the name at index i becomes the "into" alias of column i in
     * metaData().
     */
    Vector<String> vinto = new Vector<String>(); //extract into

    boolean verbose = true;
    /**
     * First row read by the execToFile variants, or null when the query returned none.
     */
    public XML first;    // THE FIRST ROW

    //Constructors
    public SqlCallOLD(SqlAdapter adapter, String id, String text) {
        // The connection is renewed before use when the adapter reports it invalid.
        if (!adapter.isValid()) {
            trace("RECONNECTING ..");
            adapter.newConnection();
        }
        this.adapter = adapter;
        this.id = id;
        this.text = text;
    }

    public SqlCallOLD(SqlAdapter adapter, String text) {
        // With no id given, "?" is stored; exec(true) writes the id on the rows element.
        this(adapter, "?", text);
    }

    public String getType(String key) {
        return adapter.getType(key);
    }

    public void setType(String key, String type) {
        // Same key normalization as bind(String, String), so ":Name " and "name" share one type
        // entry.
        key = key.replace(":", "").trim().toLowerCase();
        adapter.setType(key, type);
    }

    public void checkbinds() {

    }



    /**
     * Outside quoted tokens, "=:", ">:" and "<:" get a space before the colon, e.g. "id=:key"
     * becomes "id= :key"; quoted literals are copied unchanged.
     */
    public String normalize(String s) {
        Token[] ts = getTokens(s);
        StringBuilder sb = new StringBuilder();
        for (Token t : ts) {
            if (t.isQuoted()) {
                sb.append(t.org());
            } else {
                t.replace("=:", "= :");
                t.replace(">:", "> :");
                t.replace("<:", "< :");
                sb.append(t.org());

            }
        }
        return sb.toString();

    }




    /**
     * Returns the distinct names in the bind XML, not the positional bindings array.
     */
    public String[] bindings() {
        return bind.properties();
    }

    public SQLException getSqlException() {
        return ex;
    }

    public XML metadata() {
        return meta;
    }

    /**
     * Rewrites the text and prepares it; returns false and sets ex when preparing fails.
     */
    public boolean parse() {

        Vector<String> vbind = new Vector<String>();
        Token[] t = getTokens(normalize(text));

        if (t[0].is("select")) {
            select = true;
        }
        // A script is handled like a select, so it runs through executeQuery.
        if (t[0].is("script")) {
            select = true;
        }
        if (t[0].is("create")) {
            create = true;
        }
        vbind.clear();
        StringBuilder sb = new StringBuilder();
        String key;
        boolean into = false;
        // For "select a, b into x, y from t" the tokens between INTO and FROM are dropped from the
        // SQL, and vinto becomes [x, y]; commas there are skipped because they are not names.
        for (int i = 0; i < t.length; i++) {
            if (select) {
                if (t[i].is("into")) {
                    into = true;
                    continue;
                }
                // The FROM token itself falls through and is copied to the output.
                if (into && t[i].is("from")) {
                    into = false;
                }
                if (into) {
                    //  names seperated by blanks
                    if (t[i].isName()) {
                        vinto.addElement(t[i].text());
                    }
                    continue;
                }
            }
            // The token after the colon is the name, e.g. "where id = :id" becomes "where id =  ?
            // " with bindings [id].
            if (t[i].is(":") && !create) {
                i++;
                key = t[i].text().trim();
                vbind.addElement(key);    // this is the Bind Position
                // Registers the name with an empty value, which also resets any value bound before
                // parse(), so values must be bound afterwards.
                bind(key, "");
                sb.append(" ? ");
            } else {
                sb.append(t[i].org());
            }
        }

        bindings = new String[vbind.size()];
        for (int i = 0; i < bindings.length; i++) {
            bindings[i] = vbind.elementAt(i);
        }
        textSql = sb.toString();
        // Rejoins the sequence "( + )" into "(+)".
        textSql = textSql.replace("( + )", "(+)");
        // Clears an earlier error; prepareCall sets it again on failure, and the execToFile
        // variants test it.
        ex = null;
        return prepareCall(textSql);
    }

    /**
     * Each property becomes a bind with the type already registered for that name; a null argument
     * changes nothing.
     */
    public void bind(XML bind) {
        if (bind == null) {
            return;
        }
        String[] prop = bind.properties();
        for (int i = 0; i < prop.length; i++) {
            bind(prop[i], getType(prop[i]), bind.getValue(prop[i]));
        }
    }

    /**
     * sets a Binding for a key to a type and value
     *
     * @param key the id
     * @param type the type name (date, clob, number or other)
     * @param value the value as text
     *
     */
    public void bind(String key, String type, String value) {
        setType(key, type);
        bind(key, value);
    }

    public void bind(String key, double value) {
        setType(key, "number");
        // The number is kept as text, e.g. 2 becomes "2.0", and is parsed back with number() at
        // execution.
        bind(key, "" + value);
    }

    public void bindClob(String key, String value) {
        setType(key, "clob");
        bind(key, value);
    }

    public void bind(String key, Date value) {
        setType(key, "date");
        // Stored as text; at execution Date.getDate parses it, and an unparseable value is sent as
        // a null string.
        bind(key, value.toString());
    }

    public void bind(String key, XML value) {
        setType(key, "clob");
        // The XML is bound as its trimmed text, sent as a CLOB.
        bind(key, value.toString().trim());
    }

    public void bind(String org, String value) {
        // ":Name " and "name" both become the key "name".
        String key = org.replace(":", "").trim().toLowerCase();
        bind.setValue(key, value);
    }

    public XML exec(XML b) {
        bind(b);
        return exec(false);
    }

    public DataFile execToFile(String name) {
        DataFile data = DataFile.openOutput(name);
        execToFile(data);
        return data;
    }
    public DataFile execToFile() {
        DataFile data = DataFile.openTemp();
        execToFile(data);
        return data;
    }

    // exec synchronous, resultset 
    public DataFile execToFile(DataFile data) {
        long begin = System.currentTimeMillis();
        if (ex != null) {
            if (call == null) return null; // the statement could not be prepared
        }
        XML result = exec(false);
        result.setValue("begin", begin);
        data.append(result);
        first = nextRow();
        if (first != null) {
            data.append(first);
            // Provisional count; continueToFile() replaces it with the real one.
            result.setValue("rows", 1);

        }
        if (result.is("error")) {
            return null;
        }
        continueToFile(data);
        return data;
    }

    public void onThreadFinished() {
        trace("SQL completed");
    }


    // exec, the remaining rows are written to the file by a background thread
    public DataFile execToFileThread() {
        DataFile dataFile= DataFile.openTemp();;
        execToFileThread(dataFile);
        return dataFile;
    }

    /**
     * Same steps as execToFile(DataFile), but the rows after the first are appended by a
     * DataFileThread while the caller already holds the file. The thread keeps reading this
     * object's rs, so no other execution on this object should start before onThreadFinished()
     * runs.
     */
    public DataFile execToFileThread(DataFile data) {
        long begin = System.currentTimeMillis();
        if (ex != null) {
            if (call == null) return null; // the statement could not be prepared
        }
        XML result = exec(false);
        result.setValue("begin", begin);
        data.append(result);
        first = nextRow();
        if (first != null) {
            data.append(first);
            result.setValue("rows", 1);
        }
        if (result.is("error")) {
            return null;
        }
        thread = new DataFileThread(data);
        thread.start();
        return data;
    }
    public DataFileThread thread;



    /**
     * Reads the begin time back from header record 0, appends every remaining row, closes the
     * statements, then rewrites record 0. Example: a header plus 3 rows gives records() = 4, so
     * count and rows are 3.
     */
    public DataFile continueToFile(DataFile dataFile) {
        XML result = dataFile.read(0);
        // Read as a double because it comes back out of the XML record.
        double begin=   result.getDouble("begin");
        XML row = new XML("record");

        while (row != null) {
            row = nextRow();
            if (row == null) {
                break;
            }
            dataFile.append(row);
        }
        close();
        long end = System.currentTimeMillis() - (long) begin;

        result.setValue("count", dataFile.records() - 1);
        result.setValue("rows", dataFile.records() - 1);
        result.setValue("elapsed", end);
        dataFile.write(0, result);

        return dataFile;
    }

    /**
     * Runs continueToFile() off the caller's thread, then calls the onThreadFinished() hook.
     */
    public class DataFileThread extends Thread {

        DataFile data;

        public DataFileThread(DataFile d) {
            data = d;
        }

        @Override
        public void run() {
            continueToFile(data);
            onThreadFinished();
        }
    }


    // exec, all rows are filled into the result
    public XML executeQuery(XML b) {
        bind(b);
        return exec(true);
    }

    public XML executeQuery() {
        return exec(true);
    }

    public XML exec() {
        return exec(false);
    }

    /**
     * Meaningful only after exec(true), which builds the rows element.
     */
    public XML rows() // result must be alredy filled ..
    {
        return result.getChild("rows");
    }

    public XML firstRow() {
        return row(1);
    }

    /**
     * Row numbers start at 1, so row(1) is child[0]; any n outside 1..count returns null.
     */
    public XML row(int n) // result must be alredy filled ..
    {
        XML rows = result.getChild("rows");
        XML[] child = rows.children();
        if (n < 1 || n > child.length) {
            return null;
        }
        return child[n - 1];
    }

    /**
     * Sets each parameter by position from the bind values and registered types, and copies every
     * value into a "bindings" child of result, so result must exist first. Dates become
     * timestamps, or a null string when unparseable. Each clob gets a fresh Clob from the adapter,
     * kept in vclob. Numbers go through number() as doubles, and anything else is sent as a
     * string.
     */
    public void bind(PreparedStatement call) throws SQLException {

        XML binds = result.newChild("bindings");
        for (int i = 0; i < bindings.length; i++) {
            String key = bindings[i];
            String value = bind.getValue(key);
            binds.setValue(key, value);
            String type = getType(key); // the type is defined ..
            if (type.equals("date")) {
                Date d = Date.getDate(value);
                if (d != null) {
                    call.setTimestamp(i + 1, d.getTimestamp());
                } else {
                    call.setString(i + 1, null);
                }
            } else if (type.equals("clob")) {
                Clob clob = adapter.getClob();
                vclob.addElement(clob);

                clob.setString(1, value);
                call.setClob(i + 1, clob);
            } else if (type.equals("number")) {
                double val = number(value);
                call.setDouble(i + 1, val);
            } else {
                call.setString(i + 1, value);
            }
        }
    }

    /**
     * The updatable variant gives a scroll-sensitive, updatable result set, which
     * SqlCursor.deleteRow and update rely on. On failure the error is kept in ex, the SQL is
     * traced and false is returned.
     */
    public boolean prepareCall(String sqltext) {
        try {
            if (!updatable) {
                call = adapter.conn.prepareCall(sqltext);
            } else {
                call = adapter.conn.prepareCall(sqltext, cursor_scroll, cursor_updatable);
            }
            return true;
        } catch (SQLException e) {
            ex = e;
            trace(sqltext);
            if (verbose) {
                e.printStackTrace();
            }
            return false;
        }
    }
    public XML insert() {
        result = new XML("sql");
        result.setValue("sql", text);
        result.setValue("error", 0);
        result.setValue("rows", 0);
        int nr;
        try {
            // Prepared once with generated-key retrieval and reused by later insert() calls.
            if (insert == null) {
                insert = adapter.conn.prepareStatement(textSql, PreparedStatement.RETURN_GENERATED_KEYS);
            }
            bind(insert);
            nr = insert.executeUpdate();
            result.setValue("rows", nr);
            ResultSet rg = insert.getGeneratedKeys();
            // Only the first generated key is reported.
            if (rg.next()) {
                result.setValue("key", rg.getString(1));
            }
            rg.close();
        } catch (SQLException e) {
            ex = e;
            if (verbose) {
                e.printStackTrace();
            }
            result.setTag("error");
            result.setValue("error", ex.getMessage());
            result.setValue("exception", ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Takes effect only if called before parse(), where the statement is prepared.
     */
    public void setUpdatable(boolean enable) {
        this.updatable = enable;
    }

    /**
     * Builds a new result header, binds and executes. Updates report their affected row count.
     * Queries attach column metadata and, when fill is true, read every row into a rows child and
     * close the result set. Without fill the result set stays open for nextRow() or a SqlCursor.
     * Example: a filled query with 3 rows ends with rows = count = 3.
     */
    public XML exec(boolean fill) {
        long t = System.currentTimeMillis();
        int nrows = 0;
        meta = null;
        result = new XML("sql");
        result.setValue("sql", text);
        result.setValue("timestamp", new Date());
        result.setValue("error", 0);
        result.setValue("rows", 0);
        try {
            bind(call);
            if (select) {
                rs = call.executeQuery();
                metaData();
                result.add(meta);
            } else {
                nrows = call.executeUpdate();
            }
            // For a query this is still 0 until rows are counted below.
            result.setValue("rows", nrows);

            long te = System.currentTimeMillis() - t;
            result.setValue("time", te);

            if ((fill) && (rs != null)) {
                // Fill in with corresponding value
                int count = 0;
                result.setValue("count", count);
                XML rows = result.newChild("rows");
                rows.setValue("id", id);
                rows.setValue("count", 0);
                while (rs.next()) {
                    XML row = rows.newChild("row");
                    fillRow(row);
                    count++;
                }
                rs.close();
                rs = null;
                // t now holds the total elapsed time including reading the rows.
                t = System.currentTimeMillis() - t;
                rows.setValue("count", count);
                rows.setValue("time", t);
                result.setValue("rows", count);
                result.setValue("time", t);
                result.setValue("count", count);
            }

        } catch (SQLException e) {
            ex = e;
            trace(result + "");
            if (verbose) {
                e.printStackTrace();
            }
            result.setTag("error");
            result.setValue("error", ex.getMessage());
            result.setValue("exception", ex.getLocalizedMessage());

        }
        return result;
    }

    /**
     * Reads the current row column by column, using the types from meta, so metaData() must have
     * run for this result set. CLOBs are read whole, dates are converted to Date, and a SQL NULL
     * leaves the field unset. Date, number and text columns with an INTO alias are written under
     * that alias too.
     */
    public void fillRow(XML row) throws SQLException {
        XML[] col = meta.children();
        for (int i = 0; i < col.length; i++) {
            String id = col[i].getValue("name");
            String type = col[i].getValue("type");
            String into = col[i].getValue("into");
            if (type.equals("clob")) {
                Clob clob = rs.getClob(i + 1);
                if (clob != null) {
                    // The CLOB length is cast to int and the whole text is read from position 1.
                    String text = clob.getSubString(1, (int) clob.length());
                    row.setValue(id, text);
                }
            } else if (type.equals("date")) {
                Timestamp d = rs.getTimestamp(i + 1);
                if (d != null) {
                    Date date = Date.getDate(d.getTime());
                    row.setValue(id, date);
                    if (into != null) {
                        row.setValue(into, date);
                    }
                }
            } else if (type.equals("number")) {
                double val = rs.getDouble(i + 1);
                if (rs.wasNull()) { // NULL stays without value, as for the other types
                    continue;
                }
                row.setValue(id, val);
                if (into != null) {
                    row.setValue(into, val);
                }
            } else {
                String text = rs.getString(i + 1);
                row.setValue(id, text);

                if (into != null) {
                    row.setValue(into, text);
                }
            }
        }
    }

    /**
     * Returns null when no result set is open, at the end of the rows, or after a printed
     * SQLException.
     */
    public XML nextRow() // reads the next row of the open result set
    {

        XML row = new XML("row");
        if (rs == null) {
            return null;
        }
        try {
            if (rs.next()) {
                fillRow(row);
                return row;
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Closes the insert statement, the call and any open result set, then frees the CLOBs created
     * for binds; exceptions are printed.
     */
    public void close() {
        try {
            if (insert != null) {
                insert.close();
            }
            call.close();
            if (rs != null) {
                rs.close();
            }
            rs = null;

            for (Clob clob : vclob) {
                clob.free();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Describes each column with its lowercased label, its INTO alias by position, a simplified
     * type, display size and precision. timestamp and datetime map to date, and double, int,
     * decimal, smallint and tinyint map to number; other names such as varchar stay as given. Each
     * type is also registered in the adapter under the column name, so a later :created bind for a
     * TIMESTAMP column "created" is sent as a timestamp. Returns null on a SQLException.
     */
    public XML metaData() {
        meta = new XML("metadata");
        try {
            ResultSetMetaData md = rs.getMetaData();
            int c = md.getColumnCount();
            meta.setValue("columns", c);
            for (int i = 0; i < c; i++) {
                XML column = meta.newChild("column");

                String name = md.getColumnLabel(i + 1).toLowerCase();
                column.setValue("name", name);
                if (vinto.size() > i) {
                    column.setValue("into", vinto.elementAt(i));
                }
                String type = md.getColumnTypeName(i + 1).toLowerCase();
                if (type.equals("timestamp")) {
                    type = "date";
                }
                if (type.equals("datetime")) {
                    type = "date";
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
                setType(name, type);
                column.setValue("size", md.getColumnDisplaySize(i + 1));
                column.setValue("precision", md.getPrecision(i + 1));
            }
            return meta;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

}
