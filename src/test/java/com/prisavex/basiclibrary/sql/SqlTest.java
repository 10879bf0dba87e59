/*
 * Tests the SQL layer on a fresh in-memory H2 database for each test. It covers binds by :name,
 * conversion of bound values by declared type, table metadata, export and import, data files,
 * updatable cursors, named calls and the statement classes. A last test checks that the
 * CreateH2Database main reaches a TCP-served H2. people seeds Ann, Bob and Cid, with keys 1 to 3,
 * and commits.
 */
package com.prisavex.basiclibrary.sql;

import static org.junit.Assert.*;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.Files;
import com.prisavex.basiclibrary.TestSupport;
import com.prisavex.basiclibrary.XML;
import com.prisavex.basiclibrary.aFile;

import java.io.File;

import org.h2.tools.Server;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL layer on H2 in memory.
 */
public class SqlTest extends TestSupport {
    SqlAdapter db;

    @Before
    public void people() {
        db = database();
        db.exec("create table person (person_id int auto_increment primary key, name varchar(40), age double)");
        String[] names = {"Ann", "Bob", "Cid"};
        for (int i = 0; i < names.length; i++) {
            XML row = new XML("row");
            row.setValue("name", names[i]);
            // Ages come out as 20, 30 and 40.
            row.setValue("age", 20 + i * 10);
            // :name and :age take their values from the row's properties of those names.
            db.exec("insert into person (name, age) values (:name, :age)", row);
        }
        db.commit();
    }

    static XML data(String name, Object value) {
        XML data = new XML("data");
        data.setValue(name, value);
        return data;
    }

    @Test
    public void adapterRunsStatementsWithBinds() {
        // Bob (30) and Cid (40) pass age >= 30.
        XML rows = db.getRows("select name from person where age >= :age order by name", data("age", 30));
        assertEquals(2, rows.children().length);
        // The bind :who finds the value set under WHO, since names match without regard to case.
        assertEquals("Bob", db.getFirstRow("select name from person where name = :who", data("WHO", "Bob")).getValue("name"));
        // exec reports the count of affected rows under rows.
        assertEquals("1", db.exec("delete from person where name = :name", data("name", "Cid")).getValue("rows"));
        assertEquals(2, db.getRows("select * from person").children().length);
        // A query with no matching row gives null.
        assertNull(db.getFirstRow("select * from person where name = 'Zed'"));

        // a failed insert says so
        XML failed = db.prepare("insert into nobody (name) values (:name)").insert("nobody", data("name", "Zed"));
        // A failed prepared insert reports an error other than "0"; db.insert gives back an
        // element tagged error.
        assertNotEquals("0", failed.getValue("error"));
        assertEquals("error", db.insert("insert into nobody (name) values (:name)", data("name", "Zed")).getTag());
    }

    @Test
    public void bindingFollowsTheType() {
        db.exec("create table kinds (n double, ts timestamp, s varchar(10))");
        // Declared types govern binding: n parses "2,5" with a comma decimal as 2.5, and ts reads
        // the text as a timestamp.
        db.setType("n", "number");
        db.setType("ts", "timestamp");
        XML row = data("n", "2,5");
        row.setValue("ts", "2026-12-10 08:30:00");
        db.exec("insert into kinds (n, ts, s) values (:n, :ts, :s)", row);
        // An empty timestamp binds as NULL, which the count of 1 confirms.
        db.exec("insert into kinds (n, ts, s) values (:n, :ts, :s)", data("ts", ""));
        XML first = db.getFirstRow("select n, ts, s from kinds where n = 2.5");
        assertEquals("2.5", first.getValue("n"));
        assertEquals("2026-12-10 08:30:00", first.getValue("ts"));
        XML second = db.getFirstRow("select count(*) as c from kinds where ts is null");
        assertEquals("1", second.getValue("c"));
        // timestamps come back in Date's own form, numbers that are NULL without value
        db.exec("insert into kinds (n, ts, s) values (null, '2026-12-10 08:30:00.5', 'z')");
        XML third = db.getFirstRow("select n, ts from kinds where s = 'z'");
        // The half second is dropped when the timestamp is read back.
        assertEquals("2026-12-10 08:30:00", third.getValue("ts"));
        // A NULL number leaves no value at all.
        assertNull(third.getValue("n"));
    }

    @Test
    public void metadataOfTables() {
        // H2 reports unquoted names in upper case.
        assertTrue(db.getTables().toString().contains("table_name=\"PERSON\""));
        XML columns = db.getTableColumns("person");
        assertEquals(3, columns.children().length);
        XML table = db.genRepositoryTable("person");
        assertEquals("name", table.getChild(1).getValue("name"));
        // Spelled with spaces inside the parentheses, unlike the attr that genrep gives in the
        // repository tests.
        assertEquals("varchar ( 40 )", table.getChild(1).getValue("attr"));
    }

    @Test
    public void exportThenImportGivesBackEveryRow() throws Exception {
        String path = tmp.getRoot() + "/person.xml";
        db.exportTableData("person", path);
        db.exec("delete from person");
        db.importTableData(path);
        XML rows = db.getRows("select person_id, name from person order by person_id");
        assertEquals(3, rows.children().length);
        // Cid is still third in key order, so import brings back the keys as well as the names.
        assertEquals("Cid", rows.getChild(2).getValue("name"));
    }

    @Test
    public void sqlCallOLDStatementsKeepTheirSpaces() throws Exception {
        // Three records: the first holds the count of matching rows, 2 (Bob 30, Cid 40, both over
        // 25), and Cid is the last.
        DataFile file = db.toDataFile("select name from person where age > :age order by name", tmp.getRoot() + "/p.dat", data("age", 25));
        assertEquals(3, file.records());
        assertEquals("Cid", file.read(2).getValue("name"));
        assertEquals("2", file.read(0).getValue("rows"));

        XML dan = data("name", "Dan");
        dan.setValue("age", 50);
        XML inserted = db.insert("insert into person (name, age) values (:name, :age)", dan);
        // The generated key comes back under key; three seeded rows make it 4.
        assertEquals("4", inserted.getValue("key"));

        SqlCursor cursor = db.getUpdatableCursor("select person_id, name from person where name = :name", data("name", "Dan"));
        assertTrue(cursor.next());
        // The cursor must be moved onto a row with next before update changes it.
        assertTrue(cursor.update(data("name", "Dave")));
        assertEquals("Dave", db.getFirstRow("select name from person where person_id = 4").getValue("name"));

        // The statement is stored under the name older, which execCall uses to run it.
        db.prepareCall("older", "update person set age = age + 1 where name = :name");
        assertEquals("1", db.execCall("older", data("name", "Ann")).getValue("rows"));
        // Ann's age of 20 becomes 21.
        assertEquals("21", db.getFirstRow("select age from person where name = 'Ann'").getValue("age"));
    }

    @Test
    public void adapterOpensTheUrlItIsGiven() {
        SqlAdapter plain = new SqlAdapter("org.h2.Driver", "jdbc:h2:mem:plain" + System.nanoTime());
        // A null error means the driver loaded and the connection opened.
        assertNull(plain.error);
        assertEquals(1, plain.getRows("select 1 as one").children().length);
        // a tried statement is undone, though this connection commits each statement
        plain.exec("create table t (n int)");
        // testDML reports error "0" yet leaves no row behind, as the empty select shows.
        assertEquals("0", plain.testDML("insert into t values (1)").getValue("error"));
        assertEquals(0, plain.getRows("select * from t").children().length);
    }

    @Test
    public void statementsBringBackAllRows() {
        SqlStatement statement = db.prepareStatement("select name from person order by name");
        // getRows reads every row, so exec runs again before next walks the rows one by one.
        statement.exec();
        assertEquals(3, statement.getRows().children().length);
        statement.exec();
        assertEquals("Ann", statement.next().getValue("name"));
        assertEquals("Bob", statement.next().getValue("name"));
        assertEquals("Cid", statement.next().getValue("name"));

        SqlStatement insert = db.prepareStatement("insert into person (name) values (:name)");
        insert.bind(data("name", "Eve"));
        // Three seeded rows make Eve's key 4.
        assertEquals("4", insert.insert().getValue("key"));
        SqlStatement wrong = new SqlStatement(db, "insert into nobody (name) values ('Zed')");
        wrong.insert();
        // The failed insert is recorded, and errors reports it.
        assertTrue(wrong.errors());

        statement = new SqlStatement(db, "select age, cast('2026-12-10 08:30:00.5' as timestamp) as ts from person where name = 'Eve'");
        statement.exec();
        XML eve = statement.next();
        // Eve has no age, so no value comes back.
        assertNull(eve.getValue("age"));
        assertEquals("2026-12-10 08:30:00", eve.getValue("ts"));
        SqlFileThread one = new SqlFileThread(db, "select * from person where name = 'Eve'");
        one.exec();
        assertEquals(1, one.getRows().children().length);

        // The class name labels the assertion, so a failure shows which class returned the wrong
        // rows.
        for (SqlPlain sql : new SqlPlain[]{new SqlCall(db, "select * from person"), new SqlFile(db, "select * from person"),
                new SqlFileThread(db, "select * from person")}) {
            sql.exec();
            XML rows = sql.getRows();
            assertEquals(sql.getClass().getSimpleName(), 4, rows.children().length);
            assertEquals("Eve", rows.getChild(3).getValue("name"));
        }
        // Eve took key 4, so Fay gets 5.
        assertEquals("5", new SqlStatement(db, "insert into person (name) values ('Fay')").insert().getValue("key"));
    }

    @Test
    public void createH2DatabaseListsTablesThroughTcp() throws Exception {
        // Cleared so the main run sets a fresh shared instance, which the finally block closes.
        SqlAdapter.instance = null;
        // The TCP server gives CreateH2Database a database to connect to.
        Server server = Server.createTcpServer().start();
        try {
            String text = main("com.prisavex.basiclibrary.sql.CreateH2Database", "citest");
            assertTrue(text.contains("table_name=\"TABLES\""));
            // The printed tables come without a metadata element.
            assertFalse(text.contains("<metadata"));
            assertTrue(new File("c:/h2/h2dbs/citest.mv.db").exists());
        } finally {
            // Closes the instance the main opened, clears it for later tests, stops the server and
            // deletes the folder the database file was written to.
            SqlAdapter.instance.close();
            SqlAdapter.instance = null;
            server.stop();
            aFile.deleteDirectory("c:");
        }
    }
}
