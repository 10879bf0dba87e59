/*
 * Holds per-session named values in a Hashtable, with typed getters that return null when the
 * value is absent.
 */
package com.prisavex.basiclibrary;

import java.util.Hashtable;

public class Session extends Texts {

    public String id;
 //Hashtable maintaining requested global variables
    Hashtable<String, Object> hglobal = new Hashtable<String, Object>();

    public Session(String id) {
        this.id = id;
    }

    public void setGlobal(String id, Object object) {
        // Hashtable rejects null keys and values with a NullPointerException.
        hglobal.put(id, object);
    }

    public Object getGlobal(String id) {
        return hglobal.get(id);
    }

    public String getGlobalString(String id) {
        Object object = getGlobal(id);
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    public XML getGlobalXML(String id) {
        Object object = getGlobal(id);
        // Returns null both when the value is absent and when it is not XML.
        if (object != null && object instanceof XML) {
            return (XML) object;
        }
        return null;
    }
}
