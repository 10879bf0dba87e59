/*
 * Loads classpath resources as bytes, strings, streams or parsed XML. Each lookup resolves the
 * path against the class of the object passed in. getResource reads the stream fully. The string
 * and XML variants build on it and pass a null result through unchanged.
 */
package com.prisavex.basiclibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class meant to manage the program resources
 *
 */
public class Resources extends Texts {

    public static Resources instance = null;
    XML packages = new XML("packages");

    public Resources() {
    }

    /**
     * Lazily creates one shared instance on first call and returns it after that.
     */
    public static Resources getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new Resources();
        return instance;
    }

    /**
     * Returns null when the resource is missing or unreadable; otherwise the text goes to the
     * inherited parseXML.
     */
    public static XML getResourceAsXML(Object object, String path) {
        String text = getResourceAsString(object, path);
        if (text == null) {
            return null;
        }
        return parseXML(text);
    }

    public static String getResourceAsString(Object object, String path) {
        byte[] b = getResource(object, path);
        if (b == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return new String(b);
    }

    public static InputStream getResourceInputStream(Object object, String path) {
        // Relative paths resolve against the package of the object's runtime class, and a leading
        // slash makes them absolute on the classpath.
        return object.getClass().getResourceAsStream(path);
    }

    public static byte[] getResource(Object object, String path) {
        InputStream in = object.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int n = 0;
        // Reads in 4096-byte chunks until read returns -1, then closes the stream and exits the
        // loop.
        while (n >= 0) {
            try {
                n = in.read(buffer);
                if (n >= 0) {
                    stream.write(buffer, 0, n);
                } else {
                    in.close();
                    break;
                }
            } catch (IOException ex) {
                // On a read error the partial bytes are discarded, the stream is closed and null
                // is returned, so callers cannot tell this from a missing resource.
                Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
                try {
                    in.close();
                } catch (IOException e) {
                }
                return null;
            }
        }
        return stream.toByteArray();
    }

    public static void main(String[] args) {
        Resources resources = Resources.getInstance();
        Object package_ = resources.getClass().getPackage();
        trace(package_);
    }

}
