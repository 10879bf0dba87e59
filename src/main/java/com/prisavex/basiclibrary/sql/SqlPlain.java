/*
 * Wraps one SQL text for execution over a SqlAdapter connection and gathers the outcome into an
 * XML result tree. The constructor parses the text once. Named ":name" placeholders become JDBC
 * "?" markers, and their names are kept in order. For select and show statements, the names
 * between "into" and "from" are recorded as extra row properties. exec() binds values from an XML,
 * prepares a call, and either runs an update or runs a query whose metadata, first row and
 * remaining rows are stored under the result. insert() does the same for an insert that returns
 * generated keys. The fields result, rows, rs, rowcount and alive are shared by exec, fetchAll,
 * the Filler thread and the overridable hooks clear, beginFetch and callFinished.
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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * getTokens, number and trace are called unqualified and come from the Texts base class.
 */
public class SqlPlain extends Texts {

    SqlAdapter sqlAdapter;

    String org;
    /**
     * The SQL as sent to JDBC: lower-cased outside quotes, with placeholders replaced by "?" and
     * any into-list removed.
     */
    String text; // parsed

    CallableStatement statement;

    /**
     * Placeholder names in order of appearance, so entry i is bound at JDBC index i+1; a name used
     * twice appears twice and gets the same value both times.
     */
    Vector<String> vbind = new Vector<>();
    /**
     * Target names read between "into" and "from"; only filled for select and show statements.
     */
    Vector<String> vinto = new Vector<>();
    Vector<Clob> vclob = new Vector<>();
    /**
     * Current value per placeholder name; parse seeds each name with an empty string, so an
     * unbound placeholder is sent as "".
     */
    XML bindings;
    boolean parsed = false;
    boolean select = false;
    public ResultSet rs;
    XML meta;
    XML first;
    SQLException exception = null;
    boolean error = false;
    public XML result;
    XML rows;

    public long begin;
    public long elapsed;
    public int rowcount;
    /**
     * Set true at the start of exec and false by close or cancel; the Filler thread checks it
     * between rows.
     */
    boolean alive = true;
    Filler filler;

    boolean trace = false;

    public SqlPlain(SqlAdapter sqladapter, String sql) {
        sqlAdapter = sqladapter;
        org = sql;
        parse();
    }

    /**
     * Quoted tokens are copied untouched so literals keep their text; other tokens get a space
     * after "=", ">" or "<" when a colon follows, so "a<:n" becomes "a< :n".
     */
    public String normalize(String sql) {
        Token[] ts = getTokens(sql);

        // Aus folgendem soll "= :1" werden, damit ich die Bindings richtig rauslesen kann
        // select zaehler from aufgabe where aufgabe_id =:1
        StringBuilder sb = new StringBuilder();
        for (Token t : ts) {
            if (t.isQuoted()) {
                sb.append(t.org());
                continue;
            }
            t.replace("=:", "= :");
            t.replace(">:", "> :");
            t.replace("<:", "< :");
            sb.append(t.org());
        }
        return sb.toString();
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    //-- Parse -------------------------------------------------------------
    public void parse() {
        // Cleared first so a repeated parse does not duplicate placeholder names.
        vbind.clear();
        StringBuilder sb = new StringBuilder();

        Token[] ts = getTokens(normalize(org));
        boolean into = false;
        // Only the first token decides; "show" is treated like select so that exec uses
        // executeQuery.
        if (ts[0].is("select")) {
            select = true;
        }
        if (ts[0].is("show")) {
            select = true;
        }

        for (int i = 0; i < ts.length; i++) {
            // Tokens from "into" up to "from" are collected into vinto, skipping ":" and ",", and
            // never reach text; "select a into :x, :y from t" yields vinto [x, y] and an SQL text
            // without the into-list.
            if (select && ts[i].is("into")) {
                into = true;
                continue;
            }
            if (select && ts[i].is("from")) {
                into = false;
            }
            if (into) {
                if (ts[i].is(":")) {
                    continue;
                }
                if (ts[i].is(",")) {
                    continue;
                }
                vinto.addElement(ts[i].text());
                continue;
            }

            // Lower-casing happens after the into check, so into targets keep their case while
            // placeholder names and the rest of the SQL are lower-cased.
            if (!ts[i].isQuoted()) {
                ts[i].toLowerCase();
            }

            // The colon is blanked and the following name is recorded and replaced by "?", so
            // "where id = :Id" records "id" and becomes "where id = ?"; the "?" is appended on the
            // next iteration.
            if (ts[i].is(":")) {
                ts[i].set("");
                vbind.addElement(ts[i + 1].toLowerCase());

                ts[i + 1].set("?");
            }
            sb.append(ts[i].org());
        }
        text = sb.toString();
        bindings = new XML("bindings");
        for (String bind : vbind) {
            bindings.setValue(bind, "");
        }

        parsed = true;
    }

    public XML result() {
        return result;
    }

    public String getType(String code) {
        // just for better readability
        return sqlAdapter.getType(code);
    }

    public boolean isSelect() {
        return select;
    }

    public boolean errors() {
        return error;
    }

    /**
     * Requires result to be set, which exec and insert do before any call; the error code and
     * message go into result instead of being rethrown.
     */
    public void exception(SQLException ex) {
        error = true;
        exception = ex;
        trace("sql=" + result);

        ex.printStackTrace();
        result.setValue("sqlcode", ex.getErrorCode());
        result.setValue("error", ex.getMessage());
    }

    /**
     * The count written into the row is the number of rows after adding it, so the third row added
     * gets count 3.
     */
    public void addRow(XML row) {
        rows.add(row);
        row.setValue("count", rows.children().length);
    }

    public XML getFirstRow() {
        return first;
    }

    public void bind(String prop, Object value) {
        bindings.setValue(prop, value);
    }

    // binds all variables
    // if variable is Date, it keeps this type
    public void bind(XML a) {
        // Declared types from a go into bindings and reach the adapter only if it has no type for
        // that name yet, so a type registered earlier wins at adapter level.
        XML types = a.getTypes();
        for (String prop : types.properties()) { // keep type
            String type = types.getValue(prop);
            bindings.setType(prop, type);
            if (sqlAdapter.getType(prop) == null) {
                sqlAdapter.setType(prop, type);
            }
        }

        // Only names already in bindings, meaning the placeholders, are read from a; other
        // properties of a are ignored, and a missing one keeps its previous value.
        for (String prop : bindings.properties()) {
            String old = bindings.getValue(prop, "");
            String value = a.getValue(prop, old);

            getType(prop);

            bindings.setValue(prop, value);
        }
    }

    // set the value to the proper type
    // if not declared, type is usually String
    // via PreparedStatement setString,setDouble,setTimestamp,setClob
    public void bind(PreparedStatement ps) throws SQLException {
        // The bindings node is attached to the result so the bound values can be seen alongside
        // the outcome.
        result.add(bindings);

        int pos = 1;
        for (String key : vbind) {
            String value = bindings.getValue(key);
            // The type comes from the adapter's table by placeholder name and must not be null,
            // since equals is called on it.
            String type = getType(key);
            if (type.equals("timestamp")) {
                Date date = null;
                // A null or blank value binds SQL NULL, as does a value that Date.getDate cannot
                // turn into a date.
                if (value != null) {
                    if (!value.trim().equals("")) {
                        date = Date.getDate(value);
                    }
                }
                if (date != null) {
                    ps.setTimestamp(pos, date.getTimestamp());
                } else {
                    ps.setString(pos, null); // null will be converted to sql NULL
                }
                pos++;
                continue;
            }
            // Unlike timestamps, the value goes to Date.getDate without a blank check; a null
            // result binds NULL.
            if (type.equals("date")) {
                Date date = Date.getDate(value);

                if (date != null) {
                    ps.setDate(pos, date.getSqlDate());
                } else {
                    ps.setString(pos, null); // null will be converted to sql NULL
                }
                pos++;
                continue;
            }

            if (type.equals("clob")) {
                // A new Clob is taken from the adapter for each clob parameter, kept in vclob, and
                // filled from position 1.
                Clob clob = sqlAdapter.getClob();
                vclob.addElement(clob);

                clob.setString(1, value);
                ps.setClob(pos, clob);
                pos++;
                continue;
            }

            if (type.equals("number")) {
                // Converted with the inherited number helper and bound as a double.
                double val = number(value);
                ps.setDouble(pos, val);
                pos++;
                continue;
            }

            // Any other type, including an unrecognised one, is bound as a string.
            ps.setString(pos, value);
            pos++;
        }
    }

    // insert explicitly
    public XML insert(String tabname, XML a) {
        // "sql" is written before the parse check, so it shows the text parsed by the constructor.
        result = new XML("sql");
        result.setValue("sql", text);

        result.setValue("error", 0);
        result.setValue("rows", 0);

        if (!parsed) {
            parse();
        }

        PreparedStatement ps = null;
        try {
            // With generated keys requested, the first column of the first key row is stored as
            // tabname + "_id"; for tabname "order" that is "order_id".
            ps = sqlAdapter.conn.prepareStatement(text, PreparedStatement.RETURN_GENERATED_KEYS);

            // bind(a) must come first because bind(ps) reads the values it stores in bindings.
            bind(a);
            bind(ps);

            int nr = ps.executeUpdate();
            result.setValue("rows", nr);

            ResultSet rg = ps.getGeneratedKeys();
            if (rg.next()) {
                result.setValue(tabname + "_id", rg.getString(1));
            }
            rg.close();
            ps.close();
        } catch (SQLException ex) {
            // Failures are recorded in result and the statement is closed; no exception leaves
            // this method.
            exception(ex);
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {
                Logger.getLogger(SqlPlain.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return result;
    }

    public boolean isAlive() {
        return alive;
    }

    public XML exec() {
        XML xml = new XML("xml");
        return exec(xml);
    }

    public XML exec(XML xml) {
        alive = true;
        rowcount = 0;

        // The clear hook runs before result is replaced, so an override still sees the previous
        // result.
        clear(); // callback to be overridden

        result = new XML("sql");
        result.setValue("org", org);

        if (!parsed) {
            parse();
        }

        result.setValue("sql", text);
        result.setValue("timestamp", new Date());


        begin = System.currentTimeMillis();
        // elapsed starts equal to begin; the stored "elapsed" values are durations computed from
        // begin.
        elapsed = begin;

        if (!sqlAdapter.isValid()) {
            sqlAdapter.newConnection();
        }

        first = null;

        // A null xml skips binding, so the previous values in bindings are reused.
        if (xml != null) {
            bind(xml);
        }

        try {
            result.setValue("sqlcode", 0);
            // prepareCall is used for every statement, queries and updates alike.
            statement = sqlAdapter.conn.prepareCall(text);
            bind(statement);

            // Non-queries store the update count, close, run callFinished and return without
            // touching rows or metadata.
            if (!select) {
                rowcount = statement.executeUpdate();
                result.setValue("rows", rowcount);
                result.setValue("time", System.currentTimeMillis() - begin);
                result.setValue("elapsed", System.currentTimeMillis() - begin);
                result.setValue("status", "finished");

                close();
                callFinished();

                return result;
            }


            first = null;
            rs = statement.executeQuery();
        } catch (SQLException ex) {
            // Any failure while preparing, binding or executing closes the statement and rolls
            // back the adapter; error code 54 is only written into result, so error stays false
            // and no stack trace is printed.
            close();
            sqlAdapter.rollback();
            if (ex.getErrorCode() == 54) {
                result.setValue("sqlcode", 54);
                result.setValue("error", ex.getMessage());
                return result; // do NO throw Exception
            }
            exception(ex);
            return result;
        }

        try {
            // metaData must run before fillRow, which reads column names and types from meta.
            metaData();
            result.setValue("rows", 0);
            result.setValue("time", System.currentTimeMillis() - begin);
            rows = result.newChild("rows");
            rows.setValue("count", 0);

            // The first row is fetched here and also kept in first, so getFirstRow works without
            // scanning rows.
            if (rs.next()) { // is there at least one row?
                this.first = fillRow();
                rowcount = 1;

                rows.setValue("count", 1);
                result.setValue("rows", rowcount);
                rows.add(first);
            }

            // An empty query result closes, runs callFinished and returns with rows count 0.
            if (first == null) {
                close();
                callFinished();

                return result;
            }

            // The beginFetch hook sees the first row before the remaining rows are read.
            beginFetch();

            fetchAll();
        } catch (SQLException ex) {
            exception(ex);
            close();
            return result;
        }
        return result;
    }

    public void beginFetch() {
    }

    public void clear() {
    }

    public boolean select() {
        return select;
    }

    public void callFinished() {

    }

    public XML getBindings() {
        return bindings;
    }

    public int getRowCount() {
        return rowcount;
    }

    public XML getResult() {
        return result;
    }

    /**
     * The index is zero-based into the children of rows.
     */
    public XML getRow(int nr) {
        return rows.getChild(nr);
    }

    public XML getRows() {
        return rows;
    }

    /**
     * Writes the rows of the last query in order; rows must have been set by a select run through
     * exec.
     */
    public void toDataFile(String filename) {
        DataFile fo = new DataFile(filename);
        fo.openOutput();
        for (int i = 0; i < rows.children().length; i++) {
            XML row = getRow(i);
            fo.append(row);
        }
        fo.close();
    }

    /**
     * Continues from rs after the first row; rowcount grows per row, while the stored counts come
     * from the child count of rows.
     */
    public void fetchAll() {
        try {
            while (rs.next()) {
                XML row = fillRow();
                rows.add(row);
                rowcount++;
            }

            result.setValue("rows", rows.children().length);
            result.setValue("elapsed", System.currentTimeMillis() - begin);
            rows.setValue("count", rows.children().length);

            result.setValue("finished", true);

            close();
            callFinished();
        } catch (SQLException ex) {
            exception(ex);
            close();
        }
    }

    /**
     * The adapter holds the type table, so a type set here applies to any SqlPlain sharing that
     * adapter.
     */
    public void setType(String name, String type) {
        sqlAdapter.setType(name, type);
    }

    /**
     * Column labels are lower-cased, so an alias "Total" becomes "total". Type names map datetime
     * to timestamp and double, int, decimal, smallint and tinyint to number; others such as
     * "varchar" stay as they are and are read as strings. On SQLException the stack trace is
     * printed and null is returned, leaving any columns already added in meta.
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
                column.setValue("typeorg", type); // for debugging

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
                } // Dezimalzahl
                if (type.equals("smallint")) {
                    type = "number";
                }
                if (type.equals("tinyint")) {
                    type = "number";
                }

                column.setValue("type", type);
                // Unlike fillRow, this overwrites the adapter's type for the column name
                // unconditionally.
                setType(name, type);

                column.setValue("size", md.getColumnDisplaySize(i + 1));
                column.setValue("precision", md.getPrecision(i + 1));
            }
            return meta;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Format comes from storage
    public XML fillRow() throws SQLException {
        // Builds one row from the current rs position, reading columns by 1-based index i+1 in
        // metadata order.
        XML row = new XML("row");
        XML[] col = meta.children();
        for (int i = 0; i < col.length; i++) {
            String id = col[i].getValue("name");
            String type = col[i].getValue("type");
            // The adapter type is only filled when absent, while the row always gets the column's
            // metadata type.
            if (sqlAdapter.getType(id) == null) {
                sqlAdapter.setType(id, type); // keep type
            }

            row.setType(id, type); // stronger than sqladapter

            String into = col[i].getValue("into");

            // The whole clob is read, with its length cast to int; a NULL clob leaves the property
            // unset.
            if (type.equals("clob")) {
                Clob clob = rs.getClob(i + 1);
                if (clob != null) {
                    String text = clob.getSubString(1, (int) clob.length());
                    row.setValue(id, text);
                }
            } else {
                if (type.equals("timestamp")) {
                    Timestamp d = rs.getTimestamp(i + 1);
                    if (d == null) { // can be NULL from database

                        continue; // don't do getString() on this
                    }

                    Date date = Date.getDate(d.getTime());
                    row.setValue(id, date);
                } else if (type.equals("date")) {
                    java.sql.Date d = rs.getDate(i + 1);
                    if (d != null) {
                        Date date = Date.getDate(d.getTime());
                        row.setValue(id, date);

                        if (into != null) {
                            row.setValue(into, date);
                        }
                    }
                } else {
                    if (type.equals("number")) {
                        double val = rs.getDouble(i + 1);
                        // wasNull is needed because getDouble returns 0 for SQL NULL, which would
                        // otherwise be stored as a real zero.
                        if (rs.wasNull()) { // NULL stays without value, as for the other types
                            continue;
                        }
                        row.setValue(id, val);

                        if (into != null) {
                            row.setValue(into, val);
                        }
                    } else {
                        // A NULL column here stores null as the value.
                        String text = rs.getString(i + 1);
                        row.setValue(id, text);

                        if (into != null) {
                            row.setValue(into, text);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < vinto.size(); i++) {
            // fall back to the column at the same position for into-targets without a matching name
            String prop = vinto.elementAt(i);
            String value = row.getValue(prop);
            if (value == null) {
                // For "select a, b into :x, :y from t", a row without an "x" value gets the value
                // of its property at index 0, and "y" gets the one at index 1.
                value = row.getValue(row.properties()[i]);
                row.setValue(prop, value);
            }
        }

        return row;
    }

    /**
     * The statement is closed before the result set; each close failure is logged, not thrown, and
     * rs keeps its reference.
     */
    public void close() {
        alive = false;
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ex) {
                Logger.getLogger(SqlPlain.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(SqlPlain.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Only clears the flag: the Filler stops at its next row check, and the statement stays open
     * until close.
     */
    public void cancel() {
        alive = false;
    }

    // fetches the remaining rows in a background thread
    public void startFilling() {
        this.filler = new Filler();
        this.filler.start();
    }

    /**
     * Reads the remaining rows like fetchAll but on another thread, checking alive after each
     * rs.next(), so a row already advanced to is dropped on cancel. It marks "status" finished
     * rather than setting "finished". After a cancel, it still writes the counts and runs
     * callFinished.
     */
    public class Filler extends Thread {

        @Override
        public void run() {
            try {
                while (rs.next()) {

                    if (alive == false) {
                        break;
                    }


                    XML row = fillRow();

                    rows.add(row);
                    rowcount++;
                }

                result.setValue("rows", rows.children().length);
                result.setValue("elapsed", System.currentTimeMillis() - begin);
                result.setValue("status", "finished");

                rows.setValue("count", rows.children().length);

                alive = false;
                close();
                callFinished();
                long t = System.currentTimeMillis() - begin;
                Texts.trace("FILLER FINISHED time=" + t);
            } catch (SQLException ex) {
                exception(ex);
                close();
            }
        }
    }
}
