/*
 * Collects all rows of a query into a temporary DataFile on the calling thread, starting with the
 * inherited first record and numbering every row with rownum from 1. finish() then records the
 * final count, elapsed time and "finished" status and closes the statement. Row 0 comes from first
 * in memory and later rows are read back from the file.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.XML;

import java.sql.SQLException;

/**
 * Sql statement whose rows are written synchronously into a temporary DataFile
 *
 * Exception are kept in the result but not thrown..
 */
public class SqlFile extends SqlPlain {

    DataFile dataFile;


    //Constructors
    public SqlFile(SqlAdapter adapter, String text) {
        super(adapter, text);
    }

    /**
     * rows counts every record in the file including the first, e.g. first plus 4 more gives 5; it
     * is 1 when no file was opened.
     */
    public void finish() {
        alive = false;
        int n = 1;
        if (dataFile != null) n = dataFile.records();
        result.setValue("rows", n);
        result.setValue("elapsed", System.currentTimeMillis() - begin);
        result.setValue("status", "finished");
        close();
        callFinished();
    }


    @Override
    public void fetchAll() {
        try {
            result.setValue("status", "running");
            dataFile = DataFile.openTemp();
            // first gets rownum 1, and each further row increments it, giving 2, 3 and so on.
            rowcount = 1;
            first.setValue("rownum", rowcount);
            dataFile.append(first);
            while (rs.next()) {
                XML next = fillRow();
                rowcount++;
                next.setValue("rownum", rowcount);
                dataFile.append(next);
                result.setValue("rows", rowcount);
            }
            finish();
        } catch (SQLException ex) {
            // The error is recorded and finish() still runs, so the status ends as finished and
            // the statement is closed.
            exception(ex);
            finish();
        }
    }

    @Override
    public XML getRows() {

        XML rows = new XML("rows");
        // Yields an empty list when no file was opened.
        for (int i = 0; dataFile != null && i < dataFile.records(); i++) {
            rows.add(getRow(i));
        }
        return rows;

    }
    @Override
    public XML getRow(int p) {
        if (p == 0) return first;
        return dataFile.read(p);
    }

    public DataFile getDataFile() {
        return dataFile;
    }


}
