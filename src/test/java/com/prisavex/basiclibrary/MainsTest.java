/*
 * Runs the command-line main of several library classes through TestSupport.main with arguments,
 * then checks the captured output and the files each leaves behind. Tests that work in the current
 * directory create their inputs there and delete them in finally.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The command-line mains, called with their arguments.
 */
public class MainsTest extends TestSupport {

    @Test
    public void calculusMainsComputeOverManyValues() throws Exception {
        assertTrue(main("TestCalculus").contains("time "));
        String text = main("com.prisavex.basiclibrary.Calculus");
        // n + 24*2*log(n) for n = 5 and n = 9999
        assertTrue(text.contains("result 82.25301979683681 "));
        assertTrue(text.contains("result=\"10441.09153761484\""));
    }

    @Test
    public void aFileCommands() throws Exception {
        // The older text format: a tag alone on a line, name="value" lines as attributes, and a
        // closing tag.
        File legacy = file("legacy.xml", "<root>\nname=\"r\"\n<item>\nname=\"one\"\n</item>\n</root>\n");
        assertTrue(main("com.prisavex.basiclibrary.aFile", "xml", legacy.getPath()).contains(" time="));
        XML xml = aFile.xml(legacy.getPath());
        assertEquals("root", xml.getTag());
        assertEquals("r", xml.getValue("name"));
        assertEquals("one", xml.getChild("item").getValue("name"));

        String dir = tmp.newFolder("d").getPath();
        file("d/a.txt", "hello old world");
        file("d/sub/b.dat", "x");
        main("com.prisavex.basiclibrary.aFile", "replace", dir, "txt", "old", "new");
        assertEquals("hello new world", Files.readTextFile(dir + "/a.txt"));

        String files = main("com.prisavex.basiclibrary.aFile", "files", dir);
        // files lists only the folder's own files, not the sub folder.
        assertTrue(files.contains("a.txt") && !files.contains("sub"));
        assertEquals("", main("com.prisavex.basiclibrary.aFile", "tree", dir));
        assertEquals(16, aFile.tree(dir));
        assertTrue(main("com.prisavex.basiclibrary.aFile", "filter", dir, "*.txt").contains("a.txt"));
        // dir prints the sub folder's absolute path after a count and two blanks.
        assertTrue(main("com.prisavex.basiclibrary.aFile", "dir", dir).contains("1  " + new File(dir, "sub").getAbsolutePath()));
        String found = main("com.prisavex.basiclibrary.aFile", "find", dir, ".dat");
        // find matches the ".dat" suffix, so only b.dat appears, with a count after it.
        assertTrue(found.contains("b.dat 1") && !found.contains("a.txt"));
    }

    @Test
    public void xlsCopyAndAnalize() throws Exception {
        String from = ImportTest.items(tmp.getRoot());
        File to = new File(tmp.getRoot(), "to.xls");
        main("com.prisavex.basiclibrary.XLS", "copy", from, to.getPath());
        // first="1" skips the title row; each col maps column c to a printed name.
        File descriptor = file("analize.xml", "<analize file=\"" + to.getPath() + "\" first=\"1\">"
                + "<col name=\"item\" c=\"0\"/><col name=\"price\" c=\"1\"/></analize>");
        String text = main("com.prisavex.basiclibrary.XLS", "analize", descriptor.getPath());
        // Each value prints as "name =value", item and price alternating row by row.
        assertTrue(text.contains("item =pen\nprice =1.5\nitem =book\nprice =10\n"));
    }

    @Test
    public void encoderDecoderCommands() throws Exception {
        assertTrue(main("com.prisavex.basiclibrary.EncoderDecoder", "test", "hola").contains("hola"));
        File plain = file("plain.txt", "secret text");
        String enc = tmp.getRoot() + "/enc.bin", dec = tmp.getRoot() + "/dec.txt";
        main("com.prisavex.basiclibrary.EncoderDecoder", "encode", plain.getPath(), enc);
        // The encoded file must not contain the plain text.
        assertFalse(new String(Files.readFile(enc)).contains("secret"));
        main("com.prisavex.basiclibrary.EncoderDecoder", "decode", enc, dec);
        assertEquals("secret text", Files.readTextFile(dec));
    }

    @Test
    public void repositoryRefactorRenamesIdColumns() throws Exception {
        // Relative to the working directory, where the refactor command looks; finally deletes it.
        File dir = new File("repository");
        dir.mkdirs();
        try {
            Files.writeFile("repository/person.xml", "<repository><table name=\"person\">"
                    + "<column name=\"id\" attr=\"int not null\"/>"
                    + "<column name=\"name\" attr=\"varchar(20) not null\"/>"
                    + "<column name=\"paid\" attr=\"int not null\"/></table></repository>");
            main("com.prisavex.basiclibrary.Repository", "refactor");
            XML table = Texts.readXML("repository/person.xml").getChild("table");
            // id becomes person_id with auto_increment appended; paid, which also ends in id,
            // keeps its name and attr.
            assertEquals("person_id", table.getChild(0).getValue("name"));
            assertEquals("int not null auto_increment", table.getChild(0).getValue("attr"));
            assertEquals("varchar(20) not null", table.getChild(1).getValue("attr"));
            assertEquals("int not null", table.getChild(2).getValue("attr"));
        } finally {
            aFile.deleteDirectory(dir.getPath());
        }
    }

    @Test
    public void dataFileMainRoundTrip() throws Exception {
        // Placed in the working directory, where the DataFile main reads gordo.xml; the finally
        // block deletes all three files it leaves.
        Files.writeFile("gordo.xml", "<gordo name=\"g\"><item name=\"one\"/><item name=\"two\"><sub a=\"x\"/></item></gordo>");
        try {
            String text = main("com.prisavex.basiclibrary.DataFile");
            assertTrue(text.contains("RECOEDS 3"));
            assertTrue(text.contains("<sub a=\"x\"/>"));
            // gordo.obj must hold the same tree as gordo.xml, compared through their rendered
            // text.
            assertEquals(Texts.readXML("gordo.xml").toString(), Files.readObject("gordo.obj").toString());
        } finally {
            for (String name : new String[]{"gordo.xml", "gordo.dat", "gordo.obj"}) new File(name).delete();
        }
    }

    @Test
    public void resourcesAndTextAnalizerMains() throws Exception {
        // The Resources main prints text holding the package declaration.
        assertTrue(main("com.prisavex.basiclibrary.Resources").contains("package com.prisavex.basiclibrary"));
        assertTrue(main("com.prisavex.basiclibrary.TextAnalizer").contains("File not found"));
    }
}
