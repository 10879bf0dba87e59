/*
 * One token of text: its string, position and index in a token array, and the separator that
 * followed it. Comparisons ignore case except equals, and several methods change the text in
 * place.
 */
package com.prisavex.basiclibrary;

public class Token {

    String text = "";
    public int p = 0; //position in text
    public int n = 0; //index in token arrray
    public String sep = ""; //separator

    public Token(){
    }
    
    /**
     * The index n and the separator sep are left at their defaults and are set directly through
     * the public fields.
     */
    public Token(String text, int p) {
        this.text = text;
        this.p = p;
    }


    public boolean is(String what) {
        return text.equalsIgnoreCase(what);
    }

    public boolean is(Token t) {
        return is(t.text);
    }

    public boolean isQuoted() {
        return Texts.isQuoted(text);
    }

    public boolean isNumber() {
        return Texts.isNumber(text);
    }

    public boolean isName() {
        return Texts.isName(text);
    }

    public void replace(String what, String bythat) {
        text = text.replace(what, bythat);
    }

    public void set(String text) {
        this.text = text;
    }

    public String toLowerCase() {
        // Changes the stored text as well as returning it.
        text = text.toLowerCase();
        return text;
    }

    public String toUpperCase() {
        text = text.toUpperCase();
        return text;
    }

    public String text() {
        return text;
    }

    public String org() {
        // Appending the separator rebuilds the token as it appeared in the source text.
        return text + sep;
    }

    public String toString() {
        return text;
    }

    public int length() {
        return text.length();
    }

    public boolean equals(Token t) {
        // Case-sensitive, unlike is.
        return text.equals(t.text);
    }

    public boolean contains(String what) {
        return text.contains(what);
    }

    public boolean in(String what) {
        // True when the text matches any word of the list, ignoring case; for example, token "Or"
        // is in "and or not".
        String[] words = Texts.words(what);
        for (String word : words) {
            if (text.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }
}
