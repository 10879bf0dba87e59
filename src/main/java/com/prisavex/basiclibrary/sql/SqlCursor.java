/*
 * Walks the open result set of an already executed SqlCallOLD one row at a time, reading rows as
 * XML and, when the call was made updatable, deleting or changing the current row. It copies the
 * call's result set and metadata when constructed, so it must be built after exec(false) on a
 * select. SQL errors are logged and reported as false or a null row.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.Date;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlCursor extends Texts {

    ResultSet rs;
    XML metadata;
    SqlCallOLD call;
    /**
     * Copies the result set reference and metadata now, so a later execution of the call does not
     * change what this cursor reads.
     */
    public SqlCursor(SqlCallOLD call) {
        this.call = call;
        this.rs = call.rs;
        this.metadata = call.metadata();
    }

    /**
     * Closes the whole call, including its statement and any freed CLOBs.
     */
    public void close() {
        call.close();
    }

    public boolean next() {
        try {
            if (rs.next() == false) return false;
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Returns false once past the last row or closed, and true otherwise, including before the
     * first row.
     */
    public boolean hasMore() {
        try {
            if (rs.isAfterLast()) return false;
            if (rs.isClosed()) return false;
       } catch (SQLException ex) {
            Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /**
     * Advances, then builds the row. Only date columns are converted, and every other type,
     * numbers included, is read as a string. A null date is left unset, and a column that fails is
     * logged and skipped.
     */
    public XML fetch() {
        if (next() == false) return null;

        XML row = new XML("row");
        XML[] col = metadata.children();
        for (int i = 0; i < col.length; i++) {
            String id = col[i].getValue("name");
            String type = col[i].getValue("type");
            if (type.equals("date")) {
                try {
                    Timestamp d = rs.getTimestamp(i + 1);
                    if (d != null) {
                        Date date = Date.getDate(d.getTime());
                        row.setValue(id, date);
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                try {
                    row.setValue(id, rs.getString(i + 1));
                } catch (SQLException ex) {
                    Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return row;
    }

    /**
     * Rows are numbered from 1 as in ResultSet.absolute; deleting needs the updatable statement
     * from setUpdatable(true) before parse().
     */
    public boolean deleteRow(int row) {
        try {
            rs.absolute(row);
            rs.deleteRow();
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Positions the cursor, e.g. before update().
     */
    public boolean goRow(int row) {
        try {
            rs.absolute(row);
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }


    /**
     * Changes the current row: number columns are written through getDouble, other present fields
     * as strings, and columns missing from the XML keep their value. updateRow() then stores the
     * row in the database.
     */
    public boolean update(XML xml) {
        try {
            XML[] col = metadata.children();
            for (int i = 0; i < col.length; i++) {
                String id = col[i].getValue("name");
                String type = col[i].getValue("type");
                String value = xml.getValue(id);
                if (value != null) {
                    if (type.equalsIgnoreCase("number")) {
                        double vd = xml.getDouble(id);
                        rs.updateDouble(i + 1,vd);
                    } else {
                        rs.updateString(i + 1, value);
                    }
                }
            }
            rs.updateRow();
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(SqlCursor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
