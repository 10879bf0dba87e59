/*
 * Tests the XML tree: values set with any type and read back as text or converted, names matched
 * without regard to case, parent links, copies, replacement and sums. A tree written as text, to a
 * file or to a DataFile is expected to read back to the same text. sample builds the tree most
 * tests share.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * XML trees: values, children, and their text read back to the same tree.
 */
public class XMLTest extends TestSupport {

    static XML sample() {
        XML root = new XML("root");
        // Quotes, angle brackets, ampersand, apostrophe and newline together exercise escaping
        // both ways.
        root.setValue("name", "a \"quoted\" <b> & 'c'\nsecond line");
        root.setValue("count", 3);
        root.setValue("price", 5.0);
        // An empty value still counts as a property, as properties shows.
        root.setValue("empty", "");
        XML item = root.newChild("item");
        item.setValue("when", Date.getDate("2026-12-10 08:30:00"));
        item.newChild("leaf").setValue("ok", true);
        root.newChild("last");
        return root;
    }

    @Test
    public void treeBuildsTypedValuesAndChildren() {
        XML root = sample();
        // The double 5.0 is kept as "5".
        assertEquals("5", root.getValue("price"));
        assertEquals(3, root.getInteger("count"));
        // The default is used only when the name is absent.
        assertEquals(7, root.getInteger("missing", 7));
        // A value that is not a number reads as 0.
        assertEquals(0, root.getInteger("name"));
        assertEquals(5.0, root.getDouble("price"), 0);
        assertTrue(root.getChild("item").getChild("leaf").getBoolean("ok"));
        assertEquals(Date.getDate("2026-12-10 08:30:00"), root.getChild("item").getDate("when"));
        // newChild sets the child's parent.
        assertSame(root, root.getChild(0).parent);
        // An index past the last child gives null.
        assertNull(root.getChild(5));
        // Properties come back in the order they were first set.
        assertArrayEquals(new String[]{"name", "count", "price", "empty"}, root.properties());
        // Setting null leaves the old value in place.
        root.setValue("count", (String) null);
        assertEquals("3", root.getValue("count"));
        root.remove("count");
        assertFalse(root.containsKey("count"));
    }

    @Test
    public void namesMatchWithoutRegardToCase() {
        XML xml = new XML("Row");
        xml.setValue("Person_ID", 4);
        xml.setType("Person_ID", "number");
        assertEquals("4", xml.getValue("person_id"));
        assertTrue(xml.containsKey("PERSON_ID"));
        assertEquals("number", xml.getTypes().getValue("person_id"));
        assertTrue(xml.is("row"));
        xml.setValue("person_id", 5);
        // Setting person_id updates the existing property, which keeps its first spelling.
        assertArrayEquals(new String[]{"Person_ID"}, xml.properties());
        assertEquals("5", xml.getValue("Person_ID"));
    }

    @Test
    public void textComesBackAsTheSameTree() throws Exception {
        XML root = sample();
        String text = root.toString();
        assertTrue(text.contains("<last/>"));
        // Parsing the text and writing it again gives back the same string.
        assertEquals(text, Texts.parseXML(text).toText());
        assertEquals("a \"quoted\" <b> & 'c'\nsecond line", Texts.parseXML(text).getValue("name"));

        String path = tmp.getRoot() + "/tree.xml";
        root.toFile(path);
        XML read = Texts.readXML(path);
        assertEquals(text, read.toString());
        // Parent links are rebuilt when the tree is read from a file.
        assertSame(read.getChild("item"), read.getChild("item").getChild("leaf").parent.parent.getChild(0));

        DataFile dataFile = DataFile.openOutput(tmp.getRoot() + "/tree.dat");
        dataFile.append(root);
        dataFile.close();
        assertEquals(text, DataFile.openInput(tmp.getRoot() + "/tree.dat").read(0).toString());
    }

    @Test
    public void copyReplaceAndSum() {
        XML root = new XML("rows");
        XML a = root.newChild("row");
        a.setValue("v", 2);
        root.newChild("row").setValue("v", 3.5);
        // getCopy copies the children too, so changing the copy leaves a alone.
        XML copy = root.getCopy();
        copy.getChild(0).setValue("v", 10);
        assertEquals("2", a.getValue("v"));
        // 2 + 3.5 gives 5.5; the copy sums 10 + 3.5 to 13.5.
        assertEquals(5.5, root.sum("v"), 0);
        assertEquals(13.5, copy.sum("v"), 0);

        XML b = new XML("other");
        // replace returns the new node, puts it where a was and makes root its parent.
        assertSame(b, root.replace(a, b));
        assertSame(b, root.firstChild());
        assertSame(root, b.parent);
        XML settings = new XML("s");
        // A null argument is ignored; the next call copies the row's values.
        settings.setProperties(null);
        settings.setProperties(copy.getChild(1));
        assertEquals("3.5", settings.getValue("v"));
        root.clear();
        assertEquals(0, root.children().length);
    }
}
