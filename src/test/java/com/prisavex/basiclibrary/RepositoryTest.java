/*
 * Tests a Repository built from XML table and view definitions written into a repository folder
 * under the working directory, and the Program that reads and writes rows through it. Before each
 * test, load writes three definition files, one of them wrapped in a repository element and two in
 * a sub folder. It then builds the Repository on a fresh H2 database, creates the schema with
 * createDatabase and wraps both in a Program. After each test, unload deletes the folder and
 * closes the connection. Person starts with two seed rows, so later auto-increment keys begin at
 * 3.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import com.prisavex.basiclibrary.sql.SqlAdapter;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The repository in the working folder's repository/, and the persistence a Program builds on it.
 */
public class RepositoryTest extends TestSupport {
    /**
     * Reassigned by load before every test, so no test sees rows or tables left by another.
     */
    SqlAdapter db;
    Repository repository;
    Program program;

    @Before
    public void load() {
        // Makes both repository and repository/sub before files are written into them; getTables
        // later expects definitions from both levels.
        new File("repository/sub").mkdirs();
        // person_id carries insert="false", so generated inserts leave the key to auto_increment;
        // age is typed number, which getTypes reports; the values element seeds Ann aged 20 and
        // Bob aged 30, and the index element gives its create statement as written.
        Files.writeFile("repository/sub/person.xml", "<table name=\"person\">"
                + "<column name=\"person_id\" attr=\"int not null auto_increment primary key\" insert=\"false\"/>"
                + "<column name=\"name\" attr=\"varchar(40)\"/>"
                + "<column name=\"age\" attr=\"double\" type=\"number\"/>"
                + "<values><row name=\"Ann\" age=\"20\"/><row name=\"Bob\" age=\"30\"/></values>"
                + "<index create=\"create index person_name on person(name)\"/></table>");
        // The key column is named id here, yet the generated statements checked in
        // dmlOfATableWithAnIdColumn expect note_id, the table name followed by _id.
        Files.writeFile("repository/note.xml", "<repository><table name=\"note\">"
                + "<column name=\"id\" attr=\"int auto_increment primary key\" insert=\"false\"/>"
                + "<column name=\"person_id\" attr=\"int\"/>"
                + "<column name=\"text\" attr=\"varchar(80)\"/></table></repository>");
        // The &gt; escape reads back as >, so the view keeps people aged 30 or more, which leaves
        // only Bob.
        Files.writeFile("repository/sub/adult.xml",
                "<view name=\"adult\" create=\"create view adult as select name from person where age &gt;= 30\"/>");
        db = database();
        repository = new Repository(db);
        // Creates the tables, view and index and inserts the seed rows; it must run before any
        // test reads person or builds the Program.
        repository.createDatabase(db);
        program = new Program(db, repository);
    }

    @After
    public void unload() {
        // Removes the definitions so the next load finds only the files it writes itself.
        aFile.deleteDirectory("repository");
        db.close();
    }

    @Test
    public void repositoryCreatesItsDatabase() {
        // Views and tables from both folder levels come back together, sorted by name.
        assertArrayEquals(new String[]{"adult", "note", "person"}, names(repository.getTables()));
        assertEquals(2, db.getRows("select * from person").children().length);
        assertEquals("Bob", db.getFirstRow("select name from adult").getValue("name"));
        assertEquals("number", repository.getTypes().getValue("age"));
        // H2 stores unquoted identifiers in upper case, so the index created as person_name is
        // listed as PERSON_NAME.
        assertTrue(db.getRows("select index_name from information_schema.indexes").toString().contains("PERSON_NAME"));
        assertEquals("drop view adult", repository.genDDL("adult").getValue("drop"));
        // genrep reads the live table back into a definition, one child per column, with attr in
        // the database's own spelling, such as VARCHAR (40).
        XML genrep = Repository.genrep(db, "person");
        assertEquals(3, genrep.children().length);
        // Lower-cased because the column name may come back in the database's upper case.
        assertEquals("person_id", genrep.getChild(0).getValue("name").toLowerCase());
        assertEquals("VARCHAR (40)", genrep.getChild(1).getValue("attr"));

        // checkDatabase creates what is missing and leaves what is there with its rows
        db.exec("drop view adult");
        db.exec("drop table note");
        // checkDatabase recreates the dropped view and table, while person keeps its two rows, as
        // the next line checks.
        repository.checkDatabase(db);
        assertEquals(2, db.getRows("select * from person").children().length);
        assertNotNull(db.getRows("select * from note"));
    }

    /**
     * Collects each child's name attribute in child order; a tree with no children gives an empty
     * array.
     */
    static String[] names(XML tables) {
        String[] names = new String[tables.children().length];
        for (int i = 0; i < names.length; i++) names[i] = tables.getChild(i).getValue("name");
        return names;
    }

    @Test
    public void dmlOfATableWithAnIdColumn() {
        // The insert statement leaves out the key because of insert="false", and update and delete
        // both find the row by the :note_id bind.
        XML dml = repository.genDML("note");
        assertEquals("select \n      note_id,\n      person_id,\n      text\n from note", dml.getValue("select"));
        assertEquals("insert into note (\n       person_id,\n       text )\n values (\n       :person_id,\n       :text)",
                dml.getValue("insert"));
        assertEquals("update note \n set person_id = :person_id,\ntext = :text where note_id = :note_id", dml.getValue("update"));
        assertEquals("delete from note\nwhere note_id = :note_id", dml.getValue("delete"));
        assertTrue(repository.genDDL("note").getValue("create").startsWith("create table note (\nnote_id int auto_increment"));
        // joint lists every column of both tables once, with person_id taken from person, and
        // joins them on that shared column; replaceAll collapses the padding after select so only
        // the layout that follows is compared.
        assertEquals("select person.person_id ,\n       person.name ,\n       person.age ,\n       note.note_id ,\n       note.text"
                + "\n from person , note\n where person.person_id = note.person_id", repository.joint("person note").replaceAll("select\\s+", "select "));
        // Running the joined query checks that the generated text is valid SQL for this database.
        assertNotNull(db.getRows(repository.joint("person note")));

        // Defined in code and not in the folder; the row binds tag_id, the name the generated
        // insert uses for the id column, which it includes because no insert="false" is set.
        XML tag = Texts.parseXML("<table name=\"tag\"><column name=\"id\" attr=\"int primary key\"/>"
                + "<column name=\"label\" attr=\"varchar(20)\"/></table>");
        db.exec(repository.genCreateTable(tag));
        XML row = new XML("row");
        row.setValue("tag_id", 7);
        row.setValue("label", "red");
        assertEquals("1", db.exec(repository.genInsert(tag), row).getValue("rows"));
    }

    @Test
    public void backupThenRestoreGivesBackEveryRow() throws Exception {
        for (String text : new String[]{"first", "second", "third"}) {
            XML row = new XML("note");
            row.setValue("text", text);
            row.setValue("person_id", 1);
            // With no note_id set, keepDatabase inserts each row, giving three notes.
            program.keepDatabase("note", row);
        }
        // Commits the inserts before backupDatabase reads the tables.
        db.commit();
        String dir = tmp.newFolder("backup").getPath();
        repository.backupDatabase(db, dir);
        // An unrelated file in the backup folder must not stop restoreDatabase from bringing back
        // all three rows.
        Files.writeFile(dir + "/readme.txt", "notes on this backup");
        // Empties note, so every row counted afterwards comes from the restore.
        db.exec("delete from note");
        repository.restoreDatabase(db, dir);
        XML rows = db.getRows("select text from note order by text");
        assertEquals(3, rows.children().length);
        assertEquals("first", rows.getChild(0).getValue("text"));
    }

    @Test
    public void layoutsReportsAndJava() {
        XML edit = repository.genEdtLayout("person");
        assertEquals("buttonsedt.xml", edit.getChild("Layout").getChild("include").getValue("file"));
        // The inner Layout has one child per person column, three in all.
        assertEquals(3, edit.getChild("Layout").getChild("Layout").children().length);
        assertEquals(3, repository.genListLayout("person").getChild("Layout").getChild("ListView").firstChild().children().length);
        assertEquals("vertical", repository.genDialogLayout("person").getChild(1).getValue("orientation"));
        XML report = repository.genReport("person");
        assertTrue(report.getChild("datasource").getChild("query").getValue("text").startsWith("select"));
        assertEquals(3, report.getChild("frames").getChild("frame").children().length);
        assertTrue(repository.genJavaFic("person", "PersonFic").contains("public class PersonFic extends Activity"));
        assertTrue(repository.genJavaLst("person", "PersonLst").contains("class PersonLst"));
        String edt = repository.genJavaEdt("person", "PersonEdt");
        assertTrue(edt.contains("class PersonEdt"));
        // The generated edit class searches through composeSearch on the fieldsrh field, ordered
        // by the first column.
        assertTrue(edt.contains("String textsearch = composeSearch(person, \"fieldsrh\", what, \"order by 1\");\n"));
        assertTrue(edt.contains("if (validate(\"person\",\" key = :key \",\"*\",person)) {"));
    }

    @Test
    public void keepRowInsertsThenUpdatesByTableId() {
        XML row = new XML("row");
        row.setValue("name", "Cid");
        row.setValue("age", 40);
        // Rows 1 and 2 come from the seed, so the new key is 3; with no person_id, keepRow inserts
        // and returns that key under person_id.
        XML inserted = program.keepRow("person", row);
        assertEquals("3", inserted.getValue("person_id"));
        // Once the key is set, keepRow updates and reports one affected row.
        row.setValue("person_id", inserted.getValue("person_id"));
        row.setValue("age", 41);
        assertEquals("1", program.keepRow("person", row).getValue("rows"));
        assertEquals("41", program.getFirstRow("select age from person where person_id = 3", null).getValue("age"));

        XML rows = new XML("rows");
        rows.newChild("row").setValue("name", "Dan");
        rows.newChild("row").setValue("name", "Eve");
        // keepRows keeps each child, so the table holds 2 seeded, 1 kept and 2 new rows, 5 in all.
        assertEquals(2, program.keepRows("person", rows).children().length);
        assertEquals(5, program.getSqlRows("select * from person").children().length);
    }

    @Test
    public void programQueriesThroughTheRepository() {
        // The value set on the Program supplies the :min bind; of Ann (20) and Bob (30), only Bob
        // passes 25.
        program.setValue("min", 25);
        XML result = program.execSql("select name from person where age > :min");
        assertEquals("Bob", result.getChild("rows").getChild(0).getValue("name"));
        // getTableRows takes a table, a where clause and an order, and returns every column, so
        // Ann's person_id is there too.
        XML rows = program.getTableRows("person", "age < 25", "name");
        assertEquals("Ann", rows.getChild(0).getValue("name"));
        assertEquals("1", rows.getChild(0).getValue("person_id"));
        assertEquals("select person_id ,\nname ,\nage\n from person \n where age > 1 order by name",
                program.composeQuery("person", "age > 1", "name"));
        // Each word of o b' becomes its own like '%word%' test, joined with and, with the quote
        // doubled; no name holds a quote, so no row matches.
        String search = program.composeSearch("person", "name", "o b'", "name");
        assertTrue(search.endsWith(" where name like '%o%' and name like '%b%' and name like '%''%' order by name"));
        assertEquals(0, program.getSqlRows(search).children().length);
        // With a null order, o and b match Bob alone, since Ann has neither letter.
        assertEquals("Bob", program.getSqlRows(program.composeSearch("person", "name", "o b", null)).getChild(0).getValue("name"));
        XML update = new XML("row");
        update.setValue("person_id", 1);
        update.setValue("name", "Anna");
        update.setValue("age", 21);
        // With person_id 1 set, keepDatabase updates Ann's row in place.
        program.keepDatabase("person", update);
        assertEquals("Anna", program.getFirstRow("select name from person where person_id = 1", null).getValue("name"));
    }
}
