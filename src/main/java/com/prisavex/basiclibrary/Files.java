/*
 * Static helpers that read and write whole files as bytes, text, XML or serialized objects, and
 * copy single files or whole folder trees. Every reader starts from the bytes that
 * ClassFinder.readFile returns and passes a null on as null. Every writer ends in
 * writeFile(String, byte[]), which logs an IOException and returns false instead of throwing it.
 */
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
        // A null from readFile is passed on, so callers can tell a file that could not be read
        // from an empty one, which gives "".
        byte[] b = readFile(path);
        if (b == null) return null;
        // Decodes with the platform default charset, not with the file's own encoding;
        // getEncodedTextFile is the variant that asks for an encoding.
        return new String(b);
    }

    public static String getEncodedTextFile(String path) {
        byte[] b = readFile(path);
        if (b == null) return null;
        // Charset.forName throws for an illegal or unsupported name, so an unusable answer from
        // getEncoding surfaces as an exception, not as null.
        return new String(b, Charset.forName(getEncoding(path)));
    }

    // false when the file could not be written
    public static boolean writeFile(String path, byte[] b) {
        try {
            // With no open options, java.nio.file.Files.write creates the file or truncates an
            // existing one, but it does not create missing parent folders; that case becomes an
            // IOException and so false.
            java.nio.file.Files.write(new File(path).toPath(), b);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Files.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public static boolean writeFile(String path, String text) {
        // Encodes with the platform default charset, matching readTextFile's decoding; a null text
        // throws here rather than returning false.
        return writeFile(path, text.getBytes());
    }

    public static boolean writeFile(String path, XML xml) {
        return writeFile(path, xml.toString());
    }

    public static void append(String file, String text) {
        aFile.append(file, text);
    }

    // copies a file, or a folder with all it holds; false when something could not be copied
    public static boolean copyFile(String from, String to) {
        File f = new File(from);
        if (f.isDirectory()) {
            // mkdirs returns false when the folder already exists, so the isDirectory check keeps
            // an existing target from counting as a failure.
            boolean copied = new File(to).mkdirs() || new File(to).isDirectory();
            // The recursive call comes before "&& copied", so every child is still attempted after
            // an earlier one fails; the result only remembers that some copy failed.
            for (File child : f.listFiles()) copied = copyFile(child.getPath(), to + "/" + child.getName()) && copied;
            return copied;
        }
        byte[] b = readFile(f);
        // Short-circuits, so an unreadable source never creates or truncates the target.
        return b != null && writeFile(to, b);
    }

    public static boolean writeObject(String path, Object o) {
        // toBytes is an instance method inherited from Texts, hence the throwaway instance; a null
        // result gives false without touching the file.
        byte[] b = new Files().toBytes(o);
        return b != null && writeFile(path, b);
    }

    public static Object readObject(String path) {
        byte[] b = readFile(path);
        if (b == null) return null;
        // readFile and readObject are the matching pair for writeObject; what toObject does with
        // bytes it cannot turn back into an object is decided by Texts.
        return new Files().toObject(b);
    }
}
