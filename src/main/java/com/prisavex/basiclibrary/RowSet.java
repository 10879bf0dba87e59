/*
 * Builds a dataset by walking a group XML tree of compute, clear and sql commands against a shared
 * data row. Each kept snapshot of that row is appended to a temporary DataFile. Call set (or the
 * three-argument constructor) and then begin, which loads the Calculus instance that compute
 * needs. The results are then read back through getRow or getRows.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlAdapter;

/**
 * Handles a dataset
 *
 */
public class RowSet extends Texts {

    //Data XML structure
    XML data;
    //groups structures
    XML group;
    //calculus engine
    Calculus calculus;
    //sql adapter
    SqlAdapter sqlAdapter;
    DataFile dataFile;

    public RowSet() {
        dataFile = DataFile.openTemp();
        data = new XML("data");
    }

    public RowSet(SqlAdapter sqlAdapter,XML data, XML group) {
        dataFile = DataFile.openTemp();
        // set replaces this placeholder with the supplied data.
        this.data = new XML("data");
        set(sqlAdapter,data, group);
    }
 
    public void set(SqlAdapter sqlAdapter,XML data, XML group) {
        this.data = data;
        this.sqlAdapter = sqlAdapter;
        this.group = group;
    }

    public int records() {
        return dataFile.records();
    }

    /**
     * Generate the dataset records
     */
    public void begin() {
        calculus = Calculus.getInstance();
        // A single record is kept when the top node is not an sql command, or when its query
        // returned no rows.
        int n = process(group);
        if (n == 0) {
            keep();
        }
    }

    public void setParameters(XML parameters) {
        data.setProperties(parameters);
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public XML getData() {
        return data;
    }

    public XML getRow(int n) {
        return dataFile.read(n);
    }

    /**
     * The "rows" value holds the record count, and each record read back is added as a child in
     * file order.
     */
    public XML getRows() {
        XML rows = new XML("rows");
        rows.setValue("rows", dataFile.records());
        for (int i = 0; i < dataFile.records(); i++) {
            XML row = dataFile.read(i);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Runs one command node and then its children. An sql node runs its children once per returned
     * row and returns that row count. Every other node returns 0.
     */
    public int process(XML xml) {
        String name = "?";
        //compute command
        if (xml.is("compute")) {
            String id = xml.getValue("name");
            String value = data.getValue(id);
            // A name not yet in the data starts at 0 and is registered as a number before its
            // expression is evaluated.
            if (value == null) {
                data.setValue(id, 0);
                calculus.setType(id, "number");
            }

            String text = xml.getValue("text");
            value = calculus.compute(text, data);
            data.setValue(id, value);
        }
        if (xml.is("clear")) {
            String ids = xml.getValue("names");
            for (String id : words(ids)) {
                this.data.setValue(id, 0);
            }
        }
        if (xml.is("sql")) {
            boolean keep = xml.getBoolean("keep");
            String sqltext = xml.getValue("sqltext");
            // A "text" attribute overrides "sqltext" when both are present.
            sqltext = xml.getValue("text", sqltext);
            name = xml.getValue("name", "?");
            XML rows = sqlAdapter.getRows(sqltext,data);
            int count = rows.children().length;

            for (XML row : rows.children()) {
                // Each result row's values are merged into the shared data, so nested commands and
                // the kept record see them.
                data.setProperties(row);
                for (XML child : xml.children()) {
                    process(child);
                }
                if (keep) {
                    keep();
                    newRecord(name, data);
                }
            }
            // Returning here means the sql node's children run only once per row and not again
            // afterward.
            return count;
        }


        for (XML child : xml.children()) {
            process(child);
        }
        return 0;
    }

    public void keep() {
        // "row" gets the zero-based index of the record about to be written; with 3 records
        // stored, it becomes 3.
        data.setValue("row", dataFile.records());
        dataFile.append(data);
    }

    /**
     * Empty here; called after each row kept by an sql command.
     */
    public void newRecord(String name, XML row) {
    }
}
