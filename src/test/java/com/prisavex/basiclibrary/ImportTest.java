package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import com.prisavex.basiclibrary.sql.SqlAdapter;

import java.io.File;

import org.junit.Test;

/**
 * CSV and Excel import.
 */
public class ImportTest extends TestSupport {

    @Test
    public void csvBecomesXmlAndSql() throws Exception {
        File f = file("People.csv", "Name;Age?;;Town\nAnn;20;x;Lima\nBob;30;y;Oslo\n");
        CSV csv = new CSV();
        csv.process(f.getPath());
        XML xml = csv.toXML();
        assertEquals("people", xml.getValue("table"));
        XML header = xml.getChild("header");
        assertEquals("age", header.getChild(1).getValue("name"));
        assertEquals("filler0", header.getChild(2).getValue("name"));
        assertEquals("30", xml.getChild(2).getValue("age"));
        assertEquals("Oslo", xml.getChild(2).getValue("town"));

        SqlAdapter db = database();
        db.exec(csv.genCreateSql(xml));
        for (int i = 1; i < xml.children().length; i++) db.exec(csv.genInsertSql(xml), xml.getChild(i));
        assertEquals("Bob", db.getFirstRow("select name from people where age = '30'").getValue("name"));
        assertEquals(4, csv.genRepository(xml).children().length);
        assertEquals(5, csv.genRowLayout().children().length);
    }

    /** A workbook: a title row, then an item and its price on each row. */
    static String items(File dir) {
        XLS xls = new XLS();
        xls.newCell(0, 0, "Report");
        xls.newCell(1, 0, "pen");
        xls.newCell(1, 1, 1.5);
        xls.newCell(2, 0, "book");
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
        assertEquals("number", read.getCell(2, 1).getValue("type"));

        XML pattern = Texts.parseXML("<pattern><ignore><row row=\"0\"><x data=\"title\" col=\"0\"/></row></ignore>"
                + "<data><cell name=\"name\" col=\"0\"/><cell name=\"price\" col=\"1\" type=\"number\"/></data></pattern>");
        XML xml = new XLS().process(path, pattern);
        assertEquals("Report", xml.getValue("title"));
        assertEquals(2, xml.children().length);
        assertEquals("1.5", xml.getChild(0).getValue("price"));
        assertEquals(11.5, xml.sum("price"), 0);
    }
}
