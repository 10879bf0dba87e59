package com.prisavex.basiclibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Files extends Texts {

    public static byte[] readFile(String path) {
        return ClassFinder.readFile(path);
    }

    public static byte[] readFile(File f) {
        return readFile(f.getPath());
    }

    public static String readTextFile(String path) {
        byte[] b = readFile(path);
        if (b == null) return null;
        return new String(b);
    }

    public static String getEncodedTextFile(String path) {
        byte[] b = readFile(path);
        if (b == null) return null;
        return new String(b, Charset.forName(getEncoding(path)));
    }

    public static void writeFile(String path, byte[] b) {
        try {
            java.nio.file.Files.write(new File(path).toPath(), b);
        } catch (IOException ex) {
            Logger.getLogger(Files.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void writeFile(String path, String text) {
        writeFile(path, text.getBytes());
    }

    public static void writeFile(String path, XML xml) {
        writeFile(path, xml.toString());
    }

    public static void append(String file, String text) {
        aFile.append(file, text);
    }

    // copies a file, or a folder with all it holds
    public static void copyFile(String from, String to) {
        File f = new File(from);
        if (f.isDirectory()) {
            new File(to).mkdirs();
            for (File child : f.listFiles()) copyFile(child.getPath(), to + "/" + child.getName());
            return;
        }
        byte[] b = readFile(f);
        if (b != null) writeFile(to, b);
    }

    public static void writeObject(String path, Object o) {
        byte[] b = new Files().toBytes(o);
        if (b != null) writeFile(path, b);
    }

    public static Object readObject(String path) {
        byte[] b = readFile(path);
        if (b == null) return null;
        return new Files().toObject(b);
    }
}
