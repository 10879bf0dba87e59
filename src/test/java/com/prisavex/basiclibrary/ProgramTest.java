/*
 * Tests a Program's own features: formulas over its values, background processes and timers
 * reported through callbacks, a local message listener, paged printing, reports built from queries
 * and data sources, and classes compiled and started by name. Worker records its callbacks in
 * blocking queues, so the test thread can wait for them with a time limit.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A Program's own work: formulas, background work, printing, reports and dynamic code.
 */
public class ProgramTest extends TestSupport {

    /**
     * Overrides only the callbacks these tests need and offers work and tick as methods started by
     * name.
     */
    public static class Worker extends Program {
        BlockingQueue<XML> results = new LinkedBlockingQueue<>();
        BlockingQueue<String> ticks = new LinkedBlockingQueue<>();

        public XML work(XML data) {
            XML result = new XML("result");
            // A missing n reads as 0 through getInteger.
            result.setValue("twice", data.getInteger("n") * 2);
            return result;
        }

        public XML tick() {
            return new XML("tick");
        }

        @Override
        public void onProcessFinished(Batch process, XML result) {
            results.add(result);
        }

        @Override
        public void onTimerResult(String name, XML result) {
            ticks.add(name);
        }

        @Override
        public XML processLocalMessage(XML msg) {
            // Returns null for any other tag; per the test, a check is still answered, so that
            // message is answered elsewhere.
            if (!msg.is("hello")) return null;
            XML response = new XML("hi");
            response.setValue("to", msg.getValue("who"));
            return response;
        }
    }

    @Test
    public void computesAndEvaluatesOnValues() {
        Program program = new Program();
        program.setValue("a", 4);
        program.setValue("Price", 2.5);
        // The type is set under "price" while the value was set as "Price"; both reach the same
        // lower-cased key.
        program.calculus.setType("price", "number");
        // 4 * 2.5 * 2 - 1 = 19.
        assertEquals("19", program.compute("a*price*2 - 1"));
        XML data = new XML("data");
        data.setValue("b", 10);
        // a comes from the program and b from data: 4 + 10 = 14.
        assertEquals("14", program.compute("a + b", data));
        assertTrue(program.evaluate("a > 3 and price < 3"));
        assertFalse(program.evaluate("a > 5"));
    }

    @Test
    public void backgroundProcessTimerAndLocalListener() throws Exception {
        Worker worker = new Worker();
        XML data = new XML("data");
        data.setValue("n", 21);
        worker.startProcess("work", data);
        // Waits up to 10 seconds for onProcessFinished instead of sleeping.
        XML result = worker.results.poll(10, TimeUnit.SECONDS);
        assertEquals("42", result.getValue("twice"));

        worker.startTimer("tick", 0, 50);
        assertEquals("tick", worker.ticks.poll(10, TimeUnit.SECONDS));
        worker.stopTimer("tick");
        // stopTimer must also remove the timer's entry from htimer.
        assertFalse(worker.htimer.containsKey("tick"));

        System.setIn(new ByteArrayInputStream(new byte[0]));
        worker.startLocalListener();
        try {
            XML hello = new XML("hello");
            hello.setValue("who", "me");
            XML response = worker.sendLocalMessage(hello);
            assertEquals("hi", response.getTag());
            assertEquals("me", response.getValue("to"));
            assertTrue(worker.sendLocalMessage(new XML("check")).getChild("check") != null);
        } finally {
            // Stops the listener even when an assertion fails.
            worker.stopLocalListener();
        }
    }

    @Test
    public void printerKeepsPagesInADataFile() throws Exception {
        Program program = new Program();
        program.openPrinter("doc");
        program.print(new XML("line"));
        program.newPage();
        program.print(new XML("line"));
        program.print(new XML("line"));
        program.closePrinter();
        assertEquals(2, program.printer.pages());
        // The second page, index 1, holds the two lines printed after newPage and records page as
        // "2".
        assertEquals(2, program.printer.getPage(1).children().length);
        assertEquals("2", program.printer.getPage(1).getValue("page"));

        // main takes its style from look and copies in part; both must appear in the built form.
        file("forms/main.xml", "<form style=\"look\"><copy file=\"part\"/></form>");
        file("forms/look.xml", "<look color=\"red\"/>");
        file("forms/part.xml", "<part name=\"p\"/>");
        XML form = new DataWriter().getXML(tmp.getRoot() + "/forms", "main");
        assertEquals("red", form.getValue("color"));
        assertEquals("p", form.getChild("part").getValue("name"));
    }

    @Test
    public void reportsFromQueries() {
        Program program = new Program(database());
        program.execSql("create table item (name varchar(10), price double, qty int)");
        program.execSql("insert into item values ('pen', 1.5, 2), ('book', 10, 1)");
        XML sql = new XML("sql");
        sql.setValue("sqltext", "select name, price from item order by name");
        // With keep set, total adds up row by row: book comes first by name, so row 0 has 10 and
        // row 1 has 10 + 1.5 = 11.5.
        sql.setValue("keep", true);
        sql.newChild("compute").setValue("name", "total");
        sql.getChild("compute").setValue("text", "total + price");
        RowSet rowset = program.getRowset(new XML("data"), sql);
        assertEquals(2, rowset.records());
        assertEquals("11.5", rowset.getRow(1).getValue("total"));
        assertEquals("10", rowset.getRow(0).getValue("total"));
        assertEquals(1, program.generateRowset("select name from item").records());

        XML source = Texts.parseXML("<source><query name=\"line\" text=\"select name, price, qty from item order by name\">"
                + "<compute name=\"amount\" text=\"price * qty\"/></query>"
                + "<sum name=\"total\" field=\"amount\"/><sql text=\"select count(*) as lines from item\"/></source>");
        XML report = DataSource.getDataSource(program, new XML("data"), source).run();
        assertEquals(2, report.children().length);
        assertEquals("3", report.getChild(1).getValue("amount"));
        assertEquals("13", report.getValue("total"));
        assertEquals("2", report.getValue("lines"));

        source = Texts.parseXML("<source><query name=\"line\" text=\"select name, price, qty from item order by name\">"
                + "<compute name=\"amount\" text=\"price * qty\"/><sql text=\"select 1 as one\"/>"
                + "<sum name=\"total\" field=\"amount\"/></query></source>");
        // Here the sql sits inside the query, so its one value is expected on each row, while the
        // sum still lands on the report.
        report = DataSourceNew.getDataSource(program, new XML("data"), source).run();
        assertEquals("13", report.getValue("total"));
        assertEquals("1", report.getChild(0).getValue("one"));
    }

    @Test
    public void compiledProgramsStartByName() throws Exception {
        String text = "public class Hello extends com.prisavex.basiclibrary.Program {\n"
                + "  public void begin() { setValue(\"started\", \"yes\"); }\n}\n";
        try {
            // Per the copy below, compiling leaves java/Hello.class, which is then copied into bin
            // for ClassFinder to find.
            Compiler.Compile("Hello", text);
            new File("bin").mkdirs();
            Files.copyFile("java/Hello.class", "bin/Hello.class");
            assertTrue(ClassFinder.exists("Hello"));
            assertNull(ClassFinder.getClassInstance("Missing"));
            // Starting by name must run begin, which sets started.
            Program hello = Program.main("Hello");
            assertEquals("yes", hello.getValue("started"));
            Program child = hello.startProgram("Hello");
            // A program started from another must share its sqlAdapter.
            assertSame(hello.sqlAdapter, child.sqlAdapter);
            assertEquals("yes", child.getValue("started"));
        } finally {
            // Removes the java and bin folders from the working directory even when the test
            // fails.
            aFile.deleteDirectory("java");
            aFile.deleteDirectory("bin");
        }
    }
}
