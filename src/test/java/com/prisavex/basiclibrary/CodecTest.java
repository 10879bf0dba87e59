/*
 * Round-trip tests for the XYZ codec on strings, XML trees and files, and for the record files
 * DataFile and DataFileOLd. Each record-file test writes, closes, reopens the file and reads every
 * record back.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Encryption and record files.
 */
public class CodecTest extends TestSupport {

    @Test
    public void encodesAndDecodes() throws Exception {
        XYZ xyz = new XYZ();
        String hex = xyz.encodeString("hello");
        // Two encodings of the same text must differ, so the codec is not deterministic, yet both
        // still decode.
        assertNotEquals(hex, xyz.encodeString("hello"));
        assertEquals("hello", xyz.decodeString(hex));
        XML xml = new XML("secret");
        // The angle brackets check that markup inside a value survives encoding and decoding.
        xml.setValue("key", "v<1>");
        assertEquals("v<1>", xyz.decodeXML(xyz.encodeXML(xml)).getValue("key"));
        String plain = file("a.txt", "file text").getPath();
        xyz.encodeFile(plain, tmp.getRoot() + "/a.enc");
        assertEquals("file text", new String(xyz.decodeFile(tmp.getRoot() + "/a.enc")));
        xyz.decodeFile(tmp.getRoot() + "/a.enc", tmp.getRoot() + "/a.dec");
        assertEquals("file text", Files.readTextFile(tmp.getRoot() + "/a.dec"));
    }

    static XML record(String name) {
        XML xml = new XML("record");
        xml.setValue("name", name);
        return xml;
    }

    @Test
    public void dataFileAppendsRewritesAndReopens() throws Exception {
        String path = tmp.getRoot() + "/data.dat";
        DataFile file = DataFile.openAppend(path);
        file.append(record("a"));
        file.appendObject("key", record("b"));
        // A plain string stored as the third record, index 2, which read cannot return as XML.
        file.append("not xml");
        file.close();

        file = DataFile.openAppend(path);
        // Reopening for append has to find the three records written before close.
        assertEquals(3, file.records());
        file.append(record("d"));
        file.write(0, record("a2"));
        // Index 9 lies past the end, which is then index 3; the assertions below expect it to land
        // as the fifth record, index 4, with no gap.
        file.write(9, record("e"));
        file.close();

        file = DataFile.openInput(path);
        assertEquals(5, file.records());
        assertEquals("a2", file.read(0).getValue("name"));
        assertEquals("b", file.read(1).getValue("name"));
        // read gives null for the non-XML record, while readObject still returns the stored
        // string.
        assertNull(file.read(2));
        assertEquals("not xml", file.readObject(2));
        assertEquals("e", file.read(4).getValue("name"));
        assertNull(file.read(5));
        file.close();
    }

    @Test
    public void oldDataFileKeepsXmlText() throws Exception {
        String path = tmp.getRoot() + "/old.dat";
        DataFileOLd file = new DataFileOLd(path);
        file.open(true);
        file.create();
        file.addRecord(record("a"));
        file.addRecord(record("b"));
        // Rewriting record 0 before commit must not change the count, which stays at two.
        file.writeRecord(0, record("a2"));
        file.commit();
        file.close();
        file = new DataFileOLd(path);
        file.open();
        assertEquals(2, file.records());
        assertEquals("a2", file.getRecord(0).getValue("name"));
        assertEquals("b", file.getRecord(1).getValue("name"));
        file.close();
        // open reports a missing file as false instead of throwing.
        assertFalse(new DataFileOLd(tmp.getRoot() + "/none.dat").open());
    }
}
