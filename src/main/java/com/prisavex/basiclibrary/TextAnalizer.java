/*
 * Reads a file or string into an XML tree of numbered line nodes. Lines can then be split into
 * tokens.
 */
package com.prisavex.basiclibrary;

import java.io.File;

/**
 * A simple text parser. The text is organized into lines(XML).
 *
 */
public class TextAnalizer extends Files {

    public XML org;

    public void load(String path) {
        org = new XML("text");
        org.setValue("path", path);
        File file = new File(path);
        // For a missing file, org keeps only the path and has no line nodes.
        if (!file.exists()) {
            trace("File not found " + file.getAbsolutePath());
            return;
        }
        String fileText = getEncodedTextFile(path);
        set(fileText);
        // set rebuilt org, so the path is stored again on the new tree.
        org.setValue("path", path);
    }

    public void set(String text) {
        org = new XML("text");
        trace("TEXT " + text);
        String[] lines = lines(text);
        int n = 0;
        for (String line : lines) {
            XML child = org.newChild("line");
            // Lines are numbered from 1. "org" keeps the original text, and "text" is the copy
            // that tokens reads.
            n++;
            child.setValue("line", n);
            child.setValue("org", line);
            child.setValue("text", line);
        }
    }

    public Token[] tokens(XML line) {
        String text = line.getValue("text");
        return getTokens(text);
    }

    public XML getXML() {
        return org;
    }

    public static void main(String[] args) {
        TextAnalizer analizer = new TextAnalizer();
        analizer.load("c:/libraries/basiclibrary/src/com/prisavex/basiclibrary/TextAnalizer.java");
 
    }
}
