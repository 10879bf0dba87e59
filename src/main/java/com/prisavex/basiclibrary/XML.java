/*
 * A mutable tree node: a tag, named text values, optional per-name type strings, and an ordered
 * list of children linked back to this node through parent. Every setter turns its value into text
 * and stores it under the lower-cased name, while names keeps the spelling first used, so
 * properties and toText print that spelling. The typed getters parse the stored text on each call
 * and fall back to a default when it is missing or unparsable. toText renders the whole tree as
 * indented XML text, and toString, toFile and toStream all reuse that rendering.
 */
package com.prisavex.basiclibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

// a tree of tagged nodes, each with named text values and children; names match without regard to case
public class XML extends Texts implements Serializable {
    public String tag;
    public XML parent;
    public int d;
    LinkedHashMap<String, String> names = new LinkedHashMap<>(); // lower-case name -> name as first set
    /**
     * Keyed by the same lower-cased names as names, so the two maps always hold the same keys in
     * the same insertion order.
     */
    LinkedHashMap<String, String> values = new LinkedHashMap<>();
    /**
     * Independent of names and values: setType does not create a value, and remove leaves the type
     * behind.
     */
    LinkedHashMap<String, String> types = new LinkedHashMap<>();
    Vector<XML> childs = new Vector<>();

    public XML(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean is(String tag) {
        return this.tag != null && this.tag.equalsIgnoreCase(tag);
    }

    public void setValue(String name, String value) {
        // A null is ignored, so an earlier value stays: setValue("a", "1") then setValue("a",
        // (String) null) still leaves "1".
        if (value == null) return;
        String key = name.toLowerCase();
        // putIfAbsent keeps the first spelling: after setValue("Price", "1") and setValue("price",
        // "2"), the value is "2" but the attribute still prints as Price.
        names.putIfAbsent(key, name);
        values.put(key, value);
    }

    public void setValue(String name, int value) {
        setValue(name, "" + value);
    }

    public void setValue(String name, long value) {
        setValue(name, "" + value);
    }

    public void setValue(String name, double value) {
        setValue(name, string(value));
    }

    public void setValue(String name, boolean value) {
        setValue(name, "" + value);
    }

    public void setValue(String name, Date value) {
        if (value != null) setValue(name, value.toString());
    }

    public void setValue(String name, Object value) {
        if (value != null) setValue(name, value.toString());
    }

    public String getValue(String name) {
        // Any spelling finds the value, so getValue("PRICE") reads what setValue("Price", ...)
        // stored; a null name throws on toLowerCase.
        return values.get(name.toLowerCase());
    }

    public String getValue(String name, String def) {
        String value = getValue(name);
        return value == null ? def : value;
    }

    public boolean containsKey(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public void remove(String name) {
        names.remove(name.toLowerCase());
        values.remove(name.toLowerCase());
    }

    public String[] properties() {
        // Returns the spellings first used, in insertion order, which is also the attribute order
        // toText writes.
        return names.values().toArray(new String[0]);
    }

    public int getInteger(String name) {
        return getInteger(name, 0);
    }

    public int getInteger(String name, int def) {
        try {
            // A missing value throws inside the try, as does text like "1.5", and both give def;
            // surrounding blanks are trimmed, so " 12 " gives 12.
            return Integer.parseInt(getValue(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public double getDouble(String name) {
        try {
            // Both a missing value and unparsable text end in the catch and give 0, so 0 cannot be
            // told apart from absent.
            return number(getValue(name));
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean def) {
        String value = getValue(name);
        // Only "true", in any case and with blanks trimmed, counts as true; "yes" or "1" give
        // false, and def is used only when the value is missing.
        return value == null ? def : value.trim().equalsIgnoreCase("true");
    }

    public Date getDate(String name) {
        return Date.getDate(getValue(name));
    }

    public void setType(String name, String type) {
        types.put(name.toLowerCase(), type);
    }

    public String getType(String name) {
        return types.get(name.toLowerCase());
    }

    public XML getTypes() {
        XML xml = new XML("types");
        // The keys come out lower-cased, because setType stores them that way.
        for (String name : types.keySet()) xml.setValue(name, types.get(name));
        return xml;
    }

    public void setProperties(XML other) {
        if (other == null) return;
        // Copies through setValue, so values already here are overwritten; where a name already
        // exists, the spelling this node first used is kept.
        for (String name : other.properties()) setValue(name, other.getValue(name));
        types.putAll(other.types);
    }

    public XML[] children() {
        // A new array on each call, so changing the array does not change the tree.
        return childs.toArray(new XML[0]);
    }

    public XML[] getChilds() {
        return children();
    }

    public void add(XML child) {
        // Sets parent but does not take the child out of any earlier parent's list, so adding one
        // node to two parents leaves both holding it, with parent pointing at the last one.
        child.parent = this;
        childs.add(child);
    }

    public XML newChild(String tag) {
        XML child = new XML(tag);
        add(child);
        return child;
    }

    public XML firstChild() {
        return getChild(0);
    }

    public XML getChild(String tag) {
        // Compares tags through is, ignoring case, and returns only the first match.
        for (XML child : childs) if (child.is(tag)) return child;
        return null;
    }

    public XML getChild(int n) {
        // An index out of range gives null instead of throwing, so firstChild on a node with no
        // children is null.
        if (n < 0 || n >= childs.size()) return null;
        return childs.get(n);
    }

    public XML getChild(XML x) {
        // Matches by x's tag, not by identity, so this finds the first child with that tag, even
        // when x itself is not a child.
        return getChild(x.tag);
    }

    public XML replace(XML old, XML replacement) {
        // When old is not a child, nothing changes, yet replacement is still returned, with its
        // parent untouched.
        int n = childs.indexOf(old);
        if (n >= 0) {
            childs.set(n, replacement);
            replacement.parent = this;
        }
        return replacement;
    }

    public void clear() {
        // Removes only the children; the node's own values and types stay.
        childs.clear();
    }

    public XML getCopy() {
        // A deep copy: values and types come through setProperties and each child is copied
        // recursively, while the copy's own parent is left unset.
        XML copy = new XML(tag);
        copy.setProperties(this);
        for (XML child : childs) copy.add(child.getCopy());
        return copy;
    }

    public double sum(String field) {
        double sum = 0;
        // Children whose field is missing or unparsable add 0, so prices 1.5 and 10 plus a row
        // with no price sum to 11.5.
        for (XML child : childs) sum += child.getDouble(field);
        return sum;
    }

    public void identify() {
        // Walks the whole subtree and resets each child's parent to the node that actually holds
        // it.
        for (XML child : childs) {
            child.parent = this;
            child.identify();
        }
    }

    public String toText() {
        StringBuilder sb = new StringBuilder();
        toText(sb, 0);
        return sb.toString();
    }

    void toText(StringBuilder sb, int level) {
        // Indents two spaces per level, so a grandchild starts with four blanks.
        sb.append(blanks(level * 2)).append("<").append(tag);
        for (String key : names.keySet()) {
            // Values go through toXML while names are written as stored, in insertion order; the
            // types map is never written out.
            sb.append(" ").append(names.get(key)).append("=\"").append(toXML(values.get(key))).append("\"");
        }
        // A childless node closes itself, as in <row name="a"/>, which the Location test expects
        // exactly, trailing newline included.
        if (childs.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        for (XML child : childs) child.toText(sb, level + 1);
        sb.append(blanks(level * 2)).append("</").append(tag).append(">\n");
    }

    public String toString() {
        return toText();
    }

    public boolean toFile(String path) {
        return Files.writeFile(path, toText());
    }

    public void toStream(ByteArrayOutputStream out, String encoding) {
        try {
            // getBytes(encoding) throws UnsupportedEncodingException, an IOException, for an
            // unknown encoding name; it is logged and nothing is written.
            out.write(toText().getBytes(encoding));
        } catch (IOException ex) {
            Logger.getLogger(XML.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
