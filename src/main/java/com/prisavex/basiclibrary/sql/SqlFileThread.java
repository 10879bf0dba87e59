/*
 * Collects a query's rows into a temporary DataFile, writing the first record and the first
 * fetched row on the calling thread and handing the rest to a FillDatafile thread. The caller and
 * the thread share rs, dataFile, result, rowcount and alive, and the thread stops early once alive
 * is cleared. getRows() joins the thread before reading, so it always returns the complete file,
 * while getRow() reads whatever has been written so far.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sql statement whose rows are written into a temporary DataFile by a background thread
 *
 * Exception are kept in the result but not thrown..
 */
public class SqlFileThread extends SqlPlain {

    DataFile dataFile;
    FillDatafile fillDatafile;


    //Constructors
    public SqlFileThread(SqlAdapter adapter, String text) {
        super(adapter, text);
    }

    @Override
    public void addRow(XML row) {
        // Requires fetchAll() to have opened dataFile.
        dataFile.append(row);
    }

    @Override
    public XML getRow(int p) {
        if (p == 0) return first;
        return dataFile.read(p);
    }

    @Override
    public XML getRows() {

        XML row;
        XML rows = new XML("rows");

        try {
            // Waits for the filler so the list is complete; on interrupt the flag is restored and
            // the rows written so far are returned.
            if (fillDatafile != null) fillDatafile.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(SqlFileThread.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }
        for (int i = 0; dataFile != null && i < dataFile.records(); i++) {
            row = dataFile.read(i);
            rows.add(row);
        }
        return rows;

    }


    @Override
    public void fetchAll() {
        try {
            dataFile = DataFile.openTemp();
            dataFile.append(first);
            // No rows beyond first: the file holds only that record and finishes at once.
            if (!rs.next()) {
                finish();
                return;
            }

            result.setValue("status", "running");
            // Trace: first is record 0, the fetched row is record 1, and rowcount is then 2.
            rowcount = 1;
            XML next = fillRow();
            dataFile.append(next);
            rowcount++;

            fillDatafile = new FillDatafile();
            fillDatafile.start();
        } catch (SQLException ex) {
            exception(ex);
            finish();
        }
    }

    public class FillDatafile extends Thread {

        @Override
        public void run() {
            try {
                // Stops at the end of the rows or when alive has been cleared.
                while (rs.next() && alive) {

                    // Progress is written before each append, so it lags the file by one row until
                    // finish() sets the real count.
                    result.setValue("rows", rowcount);
                    result.setValue("elapsed", System.currentTimeMillis() - begin);


                    XML row = fillRow();
                    dataFile.append(row);
                    rowcount++;
                }
                alive = false;
                finish();
                long t = System.currentTimeMillis() - begin;
                Texts.trace("FILLER SQLFILE FINISHED time=" + t + " rows=" + dataFile.records());
            } catch (SQLException ex) {
                exception(ex);
                finish();
            }
        }
    }

    /**
     * Can run on the filler thread or the caller. rows is the record count including the first
     * record, or 1 without a file.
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


}
