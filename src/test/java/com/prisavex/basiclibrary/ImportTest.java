/*
 * Tests that turn a semicolon-separated CSV file into an XML table with a header child and one
 * child per row, then into SQL statements run on the test database. They also build a small
 * workbook with XLS, read it back cell by cell, and map its rows through XML patterns into XML or
 * SQL inserts.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlCall;

import java.io.File;

import org.junit.Test;

/**
 * CSV and Excel import.
 */
public class ImportTest extends TestSupport {

    @Test
    public void csvBecomesXmlAndSql() throws Exception {
        // The header tests how names are cleaned: per the assertions, "Age?" becomes age, the
        // empty name becomes filler0 and "E-mail" becomes email, while the table name comes from
        // the file name, lower-cased.
        File f = file("People.csv", "Name;Age?;;Town;E-mail\nAnn;20;x;Lima;a@x\nBob;30;y;Oslo;b@y\n");
        CSV csv = new CSV();
        csv.process(f.getPath());
        XML xml = csv.toXML();
        assertEquals("people", xml.getValue("table"));
        XML header = xml.getChild("header");
        assertEquals("age", header.getChild(1).getValue("name"));
        assertEquals("filler0", header.getChild(2).getValue("name"));
        assertEquals("email", header.getChild(4).getValue("name"));
        // Child 0 is the header, so Ann is child 1 and Bob child 2.
        assertEquals("30", xml.getChild(2).getValue("age"));
        assertEquals("Oslo", xml.getChild(2).getValue("town"));

        SqlAdapter db = database();
        db.exec(csv.genCreateSql(xml));
        // Starts at 1 to skip the header child; each row child supplies the values for
        // genInsertSql's statement.
        for (int i = 1; i < xml.children().length; i++) db.exec(csv.genInsertSql(xml), xml.getChild(i));
        assertEquals("Bob", db.getFirstRow("select name from people where age = '30'").getValue("name"));
        assertEquals("b@y", db.getFirstRow("select email from people where age = '30'").getValue("email"));
        // One repository entry per header column, five in all; the row layout is expected to have
        // one entry more.
        assertEquals(5, csv.genRepository(xml).children().length);
        assertEquals(6, csv.genRowLayout().children().length);
    }

    /** A workbook: a title row, then an item and its price on each row. */
    static String items(File dir) {
        XLS xls = new XLS();
        // Row 0 holds only the title; rows 1 and 2 hold an item in column 0 and its price in
        // column 1.
        xls.newCell(0, 0, "Report");
        xls.newCell(1, 0, "pen");
        xls.newCell(1, 1, 1.5);
        xls.newCell(2, 0, "book");
        // Passed as an int, and read back later as "10".
        xls.newCell(2, 1, 10);
        String path = dir + "/items.xls";
        xls.save(path);
        return path;
    }

    @Test
    public void xlsCellsSaveReadAndProcess() throws Exception {
        String path = items(tmp.getRoot());

        XLS read = new XLS();
        assertTrue(read.read(path));
        assertEquals("book", read.getValue(2, 0));
        // A numeric cell records its type as "number".
        assertEquals("number", read.getCell(2, 1).getValue("type"));

        // The ignore part skips row 0 but takes its column 0 as the title value; each data cell
        // maps a column to a name.
        XML pattern = Texts.parseXML("<pattern><ignore><row row=\"0\"><x data=\"title\" col=\"0\"/></row></ignore>"
                + "<data><cell name=\"name\" col=\"0\"/><cell name=\"price\" col=\"1\" type=\"number\"/></data></pattern>");
        XML xml = new XLS().process(path, pattern);
        assertEquals("Report", xml.getValue("title"));
        assertEquals(2, xml.children().length);
        assertEquals("1.5", xml.getChild(0).getValue("price"));
        // 1.5 from pen plus 10 from book.
        assertEquals(11.5, xml.sum("price"), 0);

        // cells without col follow the one before them, from column 1 on each row; a row's missing cells are empty
        pattern = Texts.parseXML("<pattern><ignore><row row=\"0\"/></ignore>"
                + "<data><cell name=\"price\" type=\"number\"/><cell name=\"note\"/></data></pattern>");
        xml = new XLS().process(path, pattern);
        assertEquals(11.5, xml.sum("price"), 0);
        // book's row has no column 2, so note is "" rather than missing.
        assertEquals("", xml.getChild(1).getValue("note"));
        SqlAdapter db = database();
        db.exec("create table items (price double, note varchar(10))");
        // Per the statement, :price and :note are filled from each mapped row's values of the same
        // name.
        assertTrue(new XLS().processSQL(path, pattern, new SqlCall(db, "insert into items (price, note) values (:price, :note)")));
        // The largest price, 10, comes back as "10", not "10.0".
        assertEquals("10", db.getFirstRow("select max(price) as m from items").getValue("m"));
        // With a null SqlCall, the missing file alone has to yield false.
        assertFalse(new XLS().processSQL(tmp.getRoot() + "/none.xls", pattern, null));

        XML cells = new XLS().process(path);
        // Without a pattern, each row becomes a child and each of its cells a child carrying
        // value, so row 1, cell 0 is "pen".
        assertEquals("pen", cells.getChild(1).getChild(0).getValue("value"));
        assertEquals("1.5", cells.getChild(1).getChild(1).getValue("value"));
    }
}
