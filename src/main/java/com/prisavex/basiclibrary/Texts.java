/*
 * Collects general text helpers around one hand-written tokenizer: getTokens cuts a string into
 * Token objects (quoted strings, names, signed numbers, brackets, operator runs, runs of one other
 * symbol), tokens() numbers and links them, and words, reset, find, replace, split and initCap all
 * work on the resulting array. parseXML walks markup by character offsets and recursion, filling
 * XML nodes, while readXML and getSettings supply it with file text. The character tests such as
 * isAlpha read the static accent table alpha, so the tokenizer, smash and isAlpha agree on which
 * accented letters count as letters. Other members cover hex and Java-serialization conversion,
 * HTTP fetching, encoding detection, Roman numerals, number formatting and console tracing.
 */
package com.prisavex.basiclibrary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.universalchardet.UniversalDetector;

public class Texts {
    /**
     * Read once when the class loads; lineSeparator() reads the property again on each call.
     */
    static String lineSeparator = System.getProperty("line.separator");
    
    /**
     * alpha and smash are parallel: smash() maps alpha.charAt(i) to smash.charAt(i), so both
     * strings must keep the same length and order.
     */
    static String alpha = "áéíóúüñÁÉÍÓÚÜÑ";
    static String norm = "aeiouuñAEIOUUÑ";
    static String smash = "aeiouunAEIOUUN";
    static String hex = "0123456789abcdef";
    
    /**
     * Works for any array type, primitive or not, through reflection; the result is a new array,
     * and slots beyond the old length keep their default values, e.g. an int[3] resized to 5 ends
     * in two zeros.
     */
    public static Object resizeArray (Object oldArray, int newSize) {
       int oldSize = java.lang.reflect.Array.getLength(oldArray);
       Class elementType = oldArray.getClass().getComponentType();
       Object newArray = java.lang.reflect.Array.newInstance(
             elementType,newSize);
       // Shrinking copies only the first newSize elements; a size of zero copies nothing.
       int preserveLength = Math.min(oldSize,newSize);
       if (preserveLength > 0)
          System.arraycopy (oldArray,0,newArray,0,preserveLength);
       return newArray; 
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    public static void yield() {
        Thread.yield();
    }
    
    public static String dumpStackTrace(Thread thread) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] es = thread.getStackTrace();
        for (StackTraceElement e : es) {
            sb.append("STACK "+e);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Same as the Thread overload but for the calling thread, with the label put after "STACK" on
     * every line so that dumps from several places can be told apart.
     */
    public static String dumpStackTrace(String label) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] es = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : es) {
            sb.append("STACK "+label+" "+e);
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Passing false to Class.forName looks the class up without running its static initializers;
     * any Exception during lookup counts as absent.
     */
    public boolean existsClass(String name) {
        try {
            Class.forName(name, false, this.getClass().getClassLoader());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public String getResourceURL(String resource) {   
        return getClass().getResource(resource).toExternalForm();
    }
   
    /**
     * Needs a public no-argument constructor; returns null when the class is not found or cannot
     * be instantiated or accessed, after printing a message through trace.
     */
    public static Object getClass(String id) {
        Class c = null;
        Object o = null;
        try {
            c = Class.forName(id);
        } catch (ClassNotFoundException e) {
            trace("No encuentro la clase "+id+" "+e.toString());
            return null;
        }
        try {
            o = c.newInstance();
        } catch (InstantiationException e) {
            trace("No puedo instanciar "+id+" "+e.toString());
        } catch (IllegalAccessException e) {
            trace("No tengo permiso "+id+" "+e.toString());
        }
        return o;
    }

    /**
     * Reads the stream to its end one byte at a time and decodes the whole buffer as UTF-8;
     * returns null if reading fails.
     */
    static String convertInputStreamToString(InputStream is) {

        String strResult = null;
    
        ByteArrayOutputStream bos = null;
        BufferedInputStream bis = null;
    	try {

            bos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(is);

            int byteValue;
            while ((byteValue = bis.read()) != -1) bos.write(byteValue);
            strResult = bos.toString(StandardCharsets.UTF_8.name());

    	} catch (IOException ioe) {
            ioe.printStackTrace();
    	} finally {
            try { if(bos != null) bos.close(); } catch(Exception e) { e.printStackTrace(); }
            // Closing the buffered wrapper also closes the caller's stream, so the stream cannot
            // be reused afterwards.
            try { if(bis != null) bis.close(); } catch(Exception e) { e.printStackTrace(); }
       }
       return strResult;
    }

    public static Properties getProperties(XML xml) {
        Properties props = new Properties();
        String[] prps = xml.properties();
        for (String prp : prps) props.put(prp,xml.getValue(prp));
        return props;
    }
    
    /**
     * Each byte becomes two uppercase hex digits, negative bytes included, e.g. {10, -1} gives
     * "0AFF".
     */
    public static String byteToHex(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {   
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits, either case; an odd trailing digit is ignored because the length
     * is halved, e.g. "0aFF" gives {10, -1}.
     */
    public static byte[] hexToByte(String hex) {
        byte b[] = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int j = Integer.parseInt(hex.substring(index, index + 2), 16);
            b[i] = (byte) j;
        }
        return b;
    }

    /**
     * Reverses toBytes through Java serialization; returns null when the bytes are not a readable
     * stream or the class is unknown.
     */
    public Object toObject(byte[] b) {
        ObjectInputStream in = null;
        try {
             ByteArrayInputStream bin = new ByteArrayInputStream(b);
             in = new ObjectInputStream(bin);
             return in.readObject();
        } catch (IOException ex) {
             Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
             return null;
        } catch (ClassNotFoundException ex) {
             Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
             return null;
        } finally {
             try {
                 if (in != null) in.close();
             } catch (IOException ex) {
                 Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
             }
        }
    }

    /**
     * The object and everything it refers to must be Serializable; the bytes are taken only after
     * flush so that the buffered stream header and data are complete.
     */
    public byte[] toBytes(Object object) {
        ObjectOutputStream out = null;
        try {
             ByteArrayOutputStream bos = new ByteArrayOutputStream();
             out = new ObjectOutputStream(bos);
             out.writeObject(object);
             out.flush();
             return bos.toByteArray();
        } catch (IOException ex) {
             Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
             return null;
        } finally {
             try {
                 out.close();
             } catch (IOException ex) {
                 Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
             }
        }
    }
    
    /**
     * Joins the toString() of each argument with no separator; every argument must be non-null.
     */
    public static String concat(Object... obj) {
        StringBuilder sb = new StringBuilder();
        for (Object o : obj) sb.append(o.toString());
        return sb.toString();
    }

    public Object invoke(String method) {
        Object[] params = new Object[0]; 
        return Invocator.invoke(this,method,params);
    }
    
    public Object invoke(String method,Object... obj) {
        return Invocator.invoke(this,method,obj);
    }
    
    /**
     * Stores the full class name under "class", then one value per field declared by the object's
     * own class, read reflectively; fields whose access fails are logged and left out.
     */
    public static XML objectToXML(Object object) {
        Class c = object.getClass();
        XML xml = new XML(c.getSimpleName());
        xml.setValue("class",c.getName());
        for (Field f : c.getDeclaredFields()) {
            try {
                f.trySetAccessible();
                Object value = f.get(object);
                xml.setValue(f.getName(), value);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return xml;
    }
        
    /**
     * Each round bracket and square bracket becomes a blank, so the text keeps its length and
     * offsets.
     */
    public static String cleanBrackets(String text) {
        text = replace(text,"("," ");
        text = replace(text,")"," ");
        text = replace(text,"["," ");
        text = replace(text,"]"," ");
        return text;
    }

    /**
     * Removes accents and turns ñ into n before lowercasing, e.g. "Ñandú" gives "nandu".
     */
    public static String smash(String text) {
        for (int i = 0; i < alpha.length(); i++) {
            text = text.replace(alpha.charAt(i), smash.charAt(i));
        }
        return text.toLowerCase();
    }

    /**
     * Counts overlapping matches, since the search restarts one character after each hit:
     * count("aaa","aa") finds positions 0 and 1 and returns 2.
     */
    public static int count(String word,String what) {
        int n = 0;
        for (int p = 0; p >= 0 ; p++) {
            p = word.indexOf(what,p);
            if (p < 0) break;
            n++;
        }
        return n;
    }
    
    public static void trace(Object obj) {
        System.out.println(obj.toString());
    }

    public static void trace(Object ... objs) {
        for (Object obj : objs) System.out.print(obj.toString());
        System.out.println("");
    }
    
    public static void error(Object obj) {
        System.err.println(obj.toString());
    }

    public static void error(Object ... objs) {
        for (Object obj : objs) System.err.print(obj.toString());
        System.err.println("");
    }

    /**
     * Builds n spaces; zero or a negative n gives an empty string.
     */
    public static String blanks(int n) {
        String b = "";
        if (n < 1) return b;
        for (int i = 0; i < n; i++) b = b + " ";
        return b;
    }

    /**
     * Compares word by word, ignoring case, using the tokenizer's idea of a word; an empty text is
     * never matched, while an empty pattern matches any non-empty text.
     */
    public boolean stringStartsWith(String text,String pattern) {
        String[] word = words(text);
        if (word.length == 0) return false; 
        String[] p = words(pattern);
        if (word.length < p.length) return false;
        for (int i = 0; i < p.length; i++) 
            if (!word[i].equalsIgnoreCase(p[i])) return false;
        return true;    
    }

    /**
     * Every control character counts as blank, not only the space.
     */
    public static boolean isBlank(char c) {
        if (c <= ' ') return true;
        return false;
    }

    public static boolean isQuote(char c) {
        if (c == '"') return true;
        if (c == '\'') return true;
        return false;
    }
 
    public static boolean isDigit(char c) {
        if (c >= '0' && c <= '9') return true;
        return false;
    }

    /**
     * ASCII letters plus the accented letters listed in alpha.
     */
    public static boolean isAlpha(char c) {
        if (c >= 'A' && c <= 'Z') return true;
        if (c >= 'a' && c <= 'z') return true;
        if (Texts.alpha.indexOf(c) >= 0) return true;
        return false;
    }

    /**
     * Besides letters and digits, '.', '_', '-' and '%' may appear inside a name, so the tokenizer
     * keeps "a-1.b%" as one word.
     */
    public static boolean isAlNum(char c) {
        if (isDigit(c)) return true;
        if (isAlpha(c)) return true;
        if (c == '.') return true;
        if (c == '_') return true;
        if (c == '-') return true;
        if (c == '%') return true;
        return false;        
     }

    public static boolean isBracket(char c) {
        if (c == '(') return true;
        if (c == ')') return true;
        return false;
    }

    public static boolean isOper(char c) {
        if (c == '=') return true;
        if (c == ':') return true;
        if (c == '&') return true;
        if (c == '|') return true;
        if (c == '>') return true;
        if (c == '<') return true;        
        if (c == '!') return true;
        return false;       
    }

    /**
     * Brackets count as "other" here; getTokens handles round brackets before it falls back to
     * this test.
     */
    public static boolean isOther(char c) { 
        if (isBlank(c)) return false;
        if (isAlpha(c)) return false;
        if (isDigit(c)) return false;
        if (isQuote(c)) return false;
        if (isOper(c)) return false;
        return true;
    }

    public boolean isEmpty(String txt) {
        if (txt == null) return true;
        if (txt.trim().equals("")) return true;
        return false;
    }
    
    /**
     * An empty string passes because no character is checked.
     */
    public static boolean isWord (String txt) {
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (!isAlNum(c)) return false;
        }
        return true;
    }

    /**
     * A name must begin with a letter and may continue with any character isAlNum accepts.
     */
    public static boolean isName (String txt) {
        if (txt.length() < 1) return false;
        char ini = txt.charAt(0);
        if (!isAlpha(ini)) return false;
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (!isAlNum(c)) return false;
        }
        return true;
    }

    /**
     * Accepts only digits and dots, in any number, so "1.2.3" and the empty string pass, while
     * signs and exponents fail.
     */
    public static boolean isNumber(String txt) {
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (c == '.') continue; 
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Looks only at the first non-blank character; a closing quote is not required.
     */
    public static boolean isQuoted(String txt) {
        if (txt.trim().length() == 0) return false;
        if (isQuote(txt.trim().charAt(0))) return true; 
        return false;
    }

    /**
     * True when any word of what occurs anywhere in text, ignoring case, even inside a longer
     * word.
     */
    public static boolean in(String what, String text) {
        String[] word = words(what);
        for (String w : word) {
            if (text.toLowerCase().contains(w.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Copies the text between matches into sw and writes srep in place of each one; matching
     * restarts after the replaced part, so replace("a(b(", "(", " ") gives "a b ".
     */
    public static String replace(String text,String rep,String srep) {
        if (text.indexOf(rep) < 0) return text;
        StringWriter sw = new StringWriter();
        int pa,p = 0;
        pa = p;
        while (p >= 0) {
            pa = p;
            p = text.indexOf(rep,p);
            // When no further match exists p turns negative and the loop ends; pa still marks the
            // start of the unmatched tail.
            if (p < 0) continue;
            sw.write(text.substring(pa,p));
            sw.write(srep);
            p = p + rep.length();
        }
        sw.write(text.substring(pa));
        return sw.toString();
    }

    /**
     * Apostrophes become blanks first so that "o'NEIL smith" splits into three words and gives "O
     * Neil Smith"; words end up separated by single blanks.
     */
    public static String initCap(String text) {  
        if (text.trim().equals("")) return text;
        text = replace(text, "'", " "); 
        StringBuffer sb = new StringBuffer();
        String[] word = words(text);
        for (int i = 0; i < word.length; i++) {
            char[] t = word[i].toCharArray();
            for (int j = 0; j < t.length; j++) t[j] = Character.toLowerCase(t[j]);
            t[0] = Character.toUpperCase(t[0]); 
            sb.append(new String(t)+" ");
        }
        return sb.toString().trim(); 
    }

    public static String stripQuotes(String txt) {
        if (!isQuoted(txt)) return txt;
        txt = txt.trim();
        int l = txt.length();
        // With more than two characters the first and last characters are dropped without checking
        // that the last one is a quote, e.g. "'abc'" gives "abc".
        if (l > 2) return txt.substring(1,l-1);
        // One or two characters: every copy of the opening quote is removed, so "''" and "'" both
        // give an empty string.
        String rep = txt.substring(0,1);
        return replace(txt,rep,"");
    }
    
    /**
     * Returns 0 for null, blank or unparsable text instead of throwing.
     */
    public static int integer(String text) {
        if (text == null || text.trim().equals("")) return 0;
        int n= 0;
        try {
            n = Integer.parseInt(text.trim());
        } catch (Exception e) {
            
        }
        return n;
    }

    /**
     * A decimal comma is accepted by turning every comma into a dot; unlike integer(), text that
     * still does not parse makes Double.parseDouble throw.
     */
    public static double number(String text) {
        if (text == null || text.trim().equals("")) return 0.0;
        if (text.contains(",")) text = text.replace(",",".");
        return Double.parseDouble(text.trim());
    }
    
    /**
     * Drops a trailing ".0" so whole values print as integers, e.g. 3.0 gives "3" and 2.5 stays
     * "2.5".
     */
    public static String string(double v) {
        String text = ""+v;
        if (text.endsWith(".0")) text = text.substring(0,text.length()-2);
        return text;
    }
    
    /**
     * Splits at '\n' only; empty lines in the middle are kept, but a final newline does not add an
     * empty last line, so "a\n\nb" gives "a", "", "b".
     */
    public static String[] lines(String text) {
        Token[] t = getLines(text);
        return words(t);
    }

    /**
     * Returns a new array one element longer; the given array is left unchanged.
     */
    public static String[] add(String[] words,String word) {
        String[] n = new String[words.length+1];
        for (int i = 0; i < words.length; i++) n[i] = words[i];
        n[words.length] = word;
        return n; 
    }

    /**
     * The number assigned here is replaced by the array index when tokens() builds the final
     * array.
     */
    static public synchronized void addToken(Vector<Token> vtok,String org,int a,int z) {
        String text = org.substring(a,z);
        Token token = new Token(text,a);
        token.n = vtok.size()+1;
        vtok.addElement(token);
    }
    
    /**
     * Converts the list to an array, sets each token's n to its index, which replace(Token[],...)
     * relies on, and gives each token a sep of blanks equal to the gap between its p plus text
     * length and the next token's p.
     */
    public static Token[] tokens(Vector<Token> vtok) {
        Token[] t = new Token[vtok.size()];
        Token last = null;
        for (int i = 0; i < t.length; i++) {
            t[i] = vtok.elementAt(i);
            t[i].n = i;
            if (last != null) last.sep = blanks(t[i].p - last.p - last.text.length());
            last = t[i];
        }
        return t;
    }
    
    /**
     * Each line becomes a Token without its '\n'; the final check keeps text after the last
     * newline.
     */
    public static Token[] getLines(String text) {
        Vector<Token> vtok = new Vector(); 
        int a = 0, p = 0;
        while (p >= 0) {
            p = text.indexOf("\n", p);
            if (p < 0) continue;
            addToken(vtok, text, a, p);
            p = p + 1;
            a = p;
        }
        if (a < text.length()) addToken(vtok, text, a, text.length());
        return tokens(vtok);
    }
    
    /**
     * Uses the full tokenizer, so a "word" may be a quoted string, a signed number, a bracket or
     * an operator run.
     */
    public static String[] words(String text) {
        Token[] t = getTokens(text);
        return words(t);
    }

    public static String[] words(Token[] t) {
        String[] word = new String[t.length];
        for (int i = 0; i < t.length; i++) word[i] = t[i].text;
        return word;
    }
    
    /**
     * At each step blanks are skipped and the next token is taken by the first matching rule:
     * quoted string, name, number, round bracket, operator run, or a run of one repeated other
     * symbol.
     */
    public static Token[] getTokens(String text) {
        Vector<Token> vtok = new Vector();
        int p = 0;
        while (p < text.length()) {
            if (p < text.length() && isBlank(text.charAt(p))) {
                p = p + 1;
                continue;
            }
            char c = text.charAt(p);
            int pa = p;
            // a sign directly before a digit belongs to the number
            if (p < text.length()-1 && isDigit(text.charAt(p+1))) {
                if (c == '-') {
                    c = text.charAt(p+1); p = p + 1;
                }
                if (c == '+') {
                    c = text.charAt(p+1); p = p + 1;
                }
            }
            // A quoted token runs to the matching quote character and includes both quotes;
            // without a closing quote it takes the rest of the text.
            if (Texts.isQuote(c)) {
                p = text.indexOf(c,p+1);
                if (p < 0) p = text.length()-1;
                addToken(vtok, text, pa, p+1);
                p = p + 1;
                continue;
            }
            // A name stops at the first character isAlNum rejects; as '-' and '.' are accepted,
            // "x-1" stays one token.
            if (Texts.isAlpha(c)) {
                while (p < text.length() && isAlNum(text.charAt(p))) p = p + 1;
                addToken(vtok, text, pa, p);
                continue;
            }
            // Digits and dots only, so "-12.5" is one token starting at the sign kept in pa, while
            // "1e5" splits into "1" and "e5".
            if (Texts.isDigit(c)) {
                while (p < text.length() && (isDigit(text.charAt(p)) || text.charAt(p) == '.')) p = p + 1;
                addToken(vtok, text, pa, p);
                continue;
            }
            if (c == '(' || c == ')') {
                p = p + 1;
                addToken(vtok, text, pa, p);
                continue;
            }
            // Adjacent operator characters form one token, so ">=", "<=" and "!=" are not split.
            if (isOper(c)) {
                while (p < text.length() && isOper(text.charAt(p))) p = p + 1;
                addToken(vtok, text, pa, p);
                continue;
            }
            while (p < text.length() && isOther(text.charAt(p))) if (text.charAt(p) == c) p = p + 1; else break;
            addToken(vtok, text, pa, p);
        }
        return tokens(vtok);
    }

    /**
     * Tokens matching with are replaced by a marker, the tokens are joined with single blanks by
     * reset, and the result is cut at the markers; each piece keeps the joining blanks, so "a,b"
     * with "," gives the pieces "a " and " b".
     */
    public static Token[] getTokens(String text,String with) {
        Vector<Token> vtok = new Vector();
        Token[] t = getTokens(text);
        int a = 0;
        // separator tokens are replaced by a marker before splitting the text
        for (int i = 0; i < t.length; i++) {
            if (t[i].is(with)) t[i].set("#@@#");
        }
        with = "#@@#";
        text = Texts.reset(t);
        int pa,p = 0;
        pa = 0;
        while (p >= 0) {
            pa = p;
            p = text.indexOf(with,p);
            if (p < 0) continue;
            // A marker right after another marker or at the very start produces no empty piece.
            if (p == pa) {
                p = p + with.length();
                continue;
            }
            addToken(vtok, text, pa, p);
            p = p + with.length();
        }
        // Adds the text after the last marker; nothing is added when the text ends with a marker.
        if (pa < text.length()) addToken(vtok, text, pa, text.length());
        return tokens(vtok);
    }

    public static String[] split(String text, String with) {
        Token[] t = getTokens(text, with);
        String[] w = new String[t.length];
        for (int i = 0; i < t.length; i++) w[i] = t[i].text;
        return w; 
    }
    
    /**
     * Rejoins token texts with one blank between them, whatever the original spacing was; the
     * overloads cover tokens a up to, not including, z.
     */
    public static String reset(Token[] t) {
        return reset(t,0,t.length);
    }

    public static String reset(Token[] t,int a) {
        return reset(t,a,t.length);
    }

    public static String reset(Token[] t,int a,int z) {
        StringBuffer sb = new StringBuffer();
        for (int i = a; i < z; i++) sb.append(t[i].text+" ");
        return sb.toString().trim();
    }
    
    public static String toString(Token[] t) {
        return toString(t,0,t.length);
    }

    /**
     * Rebuilds the spacing from token positions: the gap between one token's p plus its text
     * length and the next token's p becomes blanks, and a gap below one adds none.
     */
    public static String toStringNEW(Token[] ts) {
        Token last = null;
        StringBuilder sb = new StringBuilder();
        for (Token t : ts) {
            if (last != null) {
               int dif = t.p - last.p - last.text.length(); 
               sb.append(blanks(dif));
            }
            sb.append(t.text);
            last = t;
        }
        return sb.toString();
    }

    public static String toString(Token[] t,int a) {
        return toString(t,a,t.length);
    }

    /**
     * Concatenates org() of each token in the range and trims the result.
     */
    public static String toString(Token[] t,int a,int z) {
        StringBuffer sb = new StringBuffer();
        for (int i = a; i < z; i++) sb.append(t[i].org());
        return sb.toString().trim();
    }

    /**
     * True when the texts of b match the tokens of a starting at index p; running past the end of
     * a means no match.
     */
    public static boolean is(Token[] a,Token[] b,int p) {
        for (int i = 0; i < b.length; i++) {
            if (p >= a.length) return false; 
            if (!a[p++].is(b[i].text)) return false;
        }
        return true;
    }
    
    /**
     * Replaces the first token sequence matching what with change, then re-tokenizes the whole
     * array; ts must come from tokens(), because the loop uses t.n as the index of the match.
     */
    public static Token[] replace(Token[] ts,String what,String change) {
        Token t = find(ts,what);
        if (t == null) return ts;
        Token[] w = getTokens(what);
        int n = w.length;
        // Blanking every matched token and then putting change into the first one removes the
        // match; empty texts vanish when the joined text is tokenized again.
        for (int i = t.n; i < t.n + n; i++) ts[i].text = ""; 
        t.text = change;
        String text= reset(ts);
        ts = getTokens(text);
        return ts;
    }

    public static Token find(Token[] t,String what) {
        return find(t,what,0);
    }

    /**
     * what is tokenized with the same rules as the array, so spacing in what does not matter, e.g.
     * "a  =  b" matches tokens a, =, b.
     */
    public static Token find(Token[] t,String what,int p) {
        Token[] w = getTokens(what);
        for (int i = p; i < t.length; i++) if (is(t,w,i)) return t[i];
        return null;
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
    
    public static String fromXML(String txt) {
        txt = replace(txt,"&#10;","\n");
        txt = replace(txt,"&#047;","'");
        txt = replace(txt,"&amp;#10;","\n");
        txt = replace(txt,"&lt;","<");
        txt = replace(txt,"&gt;",">");
        txt = replace(txt,"&quot;","\"");
        txt = replace(txt,"&#39;","'");
        txt = replace(txt,"&#38;","&"); // last, so that an escaped entity stays as it was written
        return txt;
    }

    /**
     * '&' is escaped first; otherwise the ampersands of the entities added afterwards would be
     * escaped again. Null is returned unchanged.
     */
    public static String toXML(String txt) {
        if (txt == null) return txt;
        txt = replace(txt,"&","&#38;");
        txt = replace(txt,"<","&lt;");
        txt = replace(txt,">","&gt;");
        txt = replace(txt,"\"","&quot;");
        txt = replace(txt,"'","&#39;");
        return txt;
    }

    /**
     * The bytes are decoded with the platform default charset, not one from the response.
     */
    public static String httpGetString(String urlString) {
        byte[] b = httpGet(urlString);
        if (b == null) return null;
        return new String(b);
    }
    
    /**
     * Blanks in the URL become %20 before parsing; the whole body is read into memory, and any
     * failure, from a bad URL to a read error, prints a stack trace and gives null.
     */
    public static byte[] httpGet(String urlString) {
        try {
            urlString = urlString.replace(" ","%20");
            URL url = new URL(urlString);
            URLConnection urlc = url.openConnection();
            BufferedInputStream bis = new BufferedInputStream(urlc.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int i;
            // read byte by byte until end of stream
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            
        }        
        return null;
 
    }
    
    public int getInteger(String text) {
        int n = 0;
        try {
            n = integer(text);
        } catch (Exception e) {
        }
        return n;
    }
    
    /**
     * Feeds the file to UniversalDetector in blocks of up to 4096 bytes until the detector reports
     * done or the file ends; returns null when the file is missing or cannot be read.
     */
    public static String getEncoding(String path) {
        try {
            byte[] buf = new byte[4096];
            FileInputStream fis;
            try {
                fis = new FileInputStream(path);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            UniversalDetector detector = new UniversalDetector(null);
            
            int nread;
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
              detector.handleData(buf, 0, nread);
            }
            fis.close();
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();
            // When nothing is detected, for instance for pure ASCII text, WINDOWS-1252 is
            // reported.
            if (encoding == null) encoding = "WINDOWS-1252";
            detector.reset();
            return encoding;
        } catch (IOException ex) {
            Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } 
    }
    
    public static XML getSettings() {
        return getSettings("settings.xml");
    }
    
    /**
     * A missing file gives an empty "settings" element rather than null.
     */
    public static XML getSettings(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return new XML("settings");
        }
        byte[] b = Files.readFile(f);
        String text = new String(b);
        // Text starting with '<' is treated as plain markup; any other content is first passed
        // through XYZ.decode and then parsed.
        if (text.trim().startsWith("<")) {
            return parseXML(text);
        }
        XYZ xyz = new XYZ(); //decode
        b = xyz.decode(b); 
        text = new String(b);
        return parseXML(text);
    }

    /**
     * Returns null when the file does not exist; the text is read through Files.getEncodedTextFile
     * and the parsed tree goes through identify() before it is returned.
     */
    public static XML readXML(String file) {
        File f = new File(file);
        if (!f.exists()) return null;
        String text = Files.getEncodedTextFile(file);
        XML xml = parseXML(text);
        xml.identify();
        return xml;
    }

    /**
     * Starts from a placeholder node tagged "???"; the first element found takes over that node's
     * tag instead of becoming its child.
     */
    public static XML parseXML(String text) {
        XML xml = new XML("???");
        parseXML(text,xml,0,0,null);
        return xml;
    }

    /**
     * Parses from offset p into parent and returns where parsing should go on: just after the '<'
     * of a closing tag, or the text length at the end. The recursion per child element is what
     * nests the elements.
     */
    public static int parseXML(String text,XML parent,int p,int level,String encode) {
        while (p < text.length()) {
            p = text.indexOf("<",p);
            if (p < 0) return text.length();
            // A closing tag ends this level; the caller's next search for '<' starts after it, so
            // the name in a closing tag is never checked.
            if (text.substring(p,p+2).equals("</")) {
                p = p + 1;
                return p;
            }
            int pn = p + 1;
            if (text.charAt(pn) == '?') {
                // Attributes of the <?xml ...?> declaration are stored as values on the current
                // parent; other processing instructions are skipped.
                if (text.substring(p,p+5).equals("<?xml")) {
                    int bod = p + 5;
                    int eod = text.indexOf("?>",p);
                    String content = text.substring(bod,eod);
                    Token[] t = Texts.getTokens(content);
                    for (int i = 0; i < t.length; i++) {
                        if (t[i].is("=")) {
                            String prop = Texts.stripQuotes(t[i-1].text);
                            String value = Texts.fromXML(Texts.stripQuotes(t[i+1].text));
                            parent.setValue(prop,value);
                        }
                    }
                    p = eod + 2;
                } else p = text.indexOf("?>",p);
                continue;
            }
            if (text.charAt(pn) == '!') {
                if (text.substring(p,p+4).equals("<!--")) {
                    int bod = p + 4;
                    int eod = text.indexOf("-->",p);
                    // Every comment at this level is appended to a "COMMENTS" value, each after a
                    // newline.
                    String comments = parent.getValue("COMMENTS","")+"\n"+text.substring(bod,eod);
                    parent.setValue("COMMENTS",comments);
                    p = eod;
                } else if (text.substring(p,p+9).equals("<![CDATA[")) {
                    int bod = p + 9;
                    int eod = text.indexOf("]]>",p);
                    String cdata = text.substring(bod,eod);
                    parent.setValue("CDATA",cdata);
                    p = eod;
                } else p = text.indexOf(">",p);
                continue;
            }
            while (text.charAt(pn) > ' ' && text.charAt(pn) != '>' && text.charAt(pn) != '/') pn = pn + 1;
            // The tag name runs from after '<' to the first blank, '>' or '/'.
            String tag = text.substring(p+1,pn);
            char ctl = text.charAt(pn);
            XML xml = parent;
            if (parent.is("???")) xml.tag = tag;
            else {
                xml = parent.newChild(tag);
                xml.parent = parent;
            }
            xml.d = p;
            int pza = text.indexOf(">",pn);
            int pz = text.indexOf("/>",pn);
            // When the first "/>" sits just before the first '>', pza is moved back onto '/' so
            // the attribute text leaves out the slash, and pz equal to pza marks a self-closing
            // element.
            if (pz == pza - 1) pza = pza - 1;
            if (ctl <= ' ') {
                // Attributes are read only when a blank follows the tag name; colon tokens become
                // dots and the text is tokenized again before pairs are read.
                Token[] t = Texts.getTokens(text.substring(pn,pza));
                for (int i = 0; i < t.length; i++) if (t[i].is(":")) t[i].text = ".";
                t = Texts.getTokens(Texts.reset(t));
                for (int i = 0; i < t.length; i++) {
                    // Each '=' token takes the token before it as the name and the token after it
                    // as the value, with quotes removed and entities decoded.
                    if (t[i].is("=")) {
                        String prop = Texts.stripQuotes(t[i-1].text);
                        String value = Texts.fromXML(Texts.stripQuotes(t[i+1].text));
                        byte[] b = value.getBytes();
                        // With an encoding given, the value's bytes in the platform charset are
                        // decoded again with that encoding; if that fails the value is kept as
                        // read.
                        if (encode == null) xml.setValue(prop,value);
                        else {
                            try {
                                xml.setValue(prop,new String(b,encode));
                            } catch (Exception e) {
                                xml.setValue(prop,value);
                            }
                        }
                    }
                }
            }

            // A self-closing element has no text or children, so parsing goes on at the same
            // level.
            if (pz == pza) {
                p = pz;
                continue;
            }
            // Text between the end of the start tag and the next '<' becomes the element's "value"
            // unless it is blank.
            int next = text.indexOf("<",pza);
            String value = text.substring(pza+1,next);
            if (!value.trim().equals("")) xml.setValue("value",value);
            p = parseXML(text,xml,next,level+1,encode);
        }
        return text.length();
    }
    
    /**
     * Returns a new array with the bytes in reverse order, e.g. {1, 2, 3} gives {3, 2, 1}.
     */
    public static byte[] compose(byte[] b) {
        byte[] c = new byte[b.length];
        int n = 0;
        for (int i = b.length-1; i >= 0; i--) c[n++] = b[i];
        return c;
    }
    
    /**
     * Sorts s in place between indices min and max inclusive with a partition-and-recurse scheme
     * based on the element at min, and returns the same array.
     */
    public static String[] sortString(String[] s,int min, int max) {
        int izq = min;
        int der = max;
        int pivote = min;
        while (true) {
            while (s[izq].compareTo(s[pivote]) < 0 && izq < max) izq++;
            while (s[pivote].compareTo(s[der]) < 0 && der > min) der--;
            if (izq <= der) {
              String c = s[izq];
              s[izq] = s[der];
              s[der] = c;
              izq++;
              der--;
            }
            if (izq > der) {
              if (min < der) sortString(s,min,der);
              if (izq < max) sortString(s,izq,max);
              return s;
            }
        }
    }   

    /**
     * Null gives an empty array and arrays of zero or one element come back unchanged.
     */
    public static String[] sortString(String[] s) {
        if (s == null) return new String[0];
        if (s.length <= 1) return s;
        return sortString(s,0,s.length-1);
    }
   
    static class aRoman {
        char symbol;
        int value;
        public aRoman (char symbol, int value) {
            this.symbol = symbol;
            this.value = value;
        }
    }    
    
    /**
     * Ordered from the largest value down; toRoman depends on this order to pair a symbol with the
     * smaller ones that can be subtracted from it.
     */
    public static aRoman[] roman = {new aRoman('M',1000),new aRoman('D',500),new aRoman('C',100),new aRoman('L',50),new aRoman('X',10),new aRoman('V',5),new aRoman('I',1)};
    
    /**
     * Reads from right to left: a symbol at least as large as the largest seen so far is added, a
     * smaller one is subtracted, so "XIV" gives 5, then 5 - 1 = 4, then 4 + 10 = 14. Characters
     * that are not Roman symbols are ignored.
     */
    public static long romanToLong(String s) {
        long tot = 0;
        long max = 0;
        char[] ch = s.toUpperCase().toCharArray();
        for (int p = ch.length-1; p >= 0; p--) {
            for (int i = 0; i < roman.length; i++) {
                if (roman[i].symbol == ch[p]) {
                    // The assignment inside the sum also raises max to this symbol's value.
                    if (roman[i].value >= max) tot = tot + (max = roman[i].value); 
                    else tot = tot - roman[i].value;
                }
            }
        }
        return tot;
    }

    /**
     * Each pass takes the first symbol whose value fits n and checks whether a subtractive pair
     * before it fits too; gives an empty string for zero or negative n.
     */
    public static String toRoman(long n) {
        String s = "";
        while (n > 0) {
            for (int i = 0; i < roman.length; i++) {
                if (roman[i].value <= n) {
                    // subtractive pair such as IV, IX, XL, XC, CD, CM
                    int shift = i+i%2;
                    // shift is the next smaller power-of-ten symbol: for i = 5 (V) it is 6 (I), so
                    // 9 tests X - I = 9 and writes "IX"; for i = 6 (I) it stays 6, so 4 tests V -
                    // I = 4 and writes "IV".
                    if (i > 0 && shift < roman.length && roman[i-1].value-roman[shift].value <= n) {
                        s = s+roman[shift].symbol+roman[i-1].symbol;
                        n = n-roman[i-1].value+roman[shift].value;
                        // Resetting i to -1 makes the for loop restart the scan at the largest
                        // symbol for the remaining n.
                        i = -1;
                    } else {
                        s = s+roman[i].symbol;
                        n = n - roman[i].value;
                        i = -1;
                    }
                }
            }
        }
        return s;
    }
    
    /**
     * Only the types "date" and "number" are formatted; a null value gives an empty string, and a
     * missing or empty format returns the value unchanged.
     */
    public static String format(String type, String format, String value) {
        if (value == null) return "";
        if (format == null) return value;
        if (format.equals("")) return value;
        if (type.equals("date")) {
            Date date = Date.getDate(value);
            if (date == null) return "";
            return date.format(format);
        }
        if (type.equals("number")) {
            return numberFormat(value,format);
        }
        return value;
    }

    /**
     * Empty or null input gives an empty string; a decimal comma in the value is turned into a dot
     * before parsing.
     */
    public static String numberFormat(String sv, String fmt) {
        if (sv == null || sv.equals("")) return "";                    
        sv = sv.replace(",", ".");
        Double d = Double.parseDouble(sv);
        return numberFormat(d,fmt);
    }    
        
    /**
     * Swaps ',' and '.' in the pattern using ';' as a temporary character, because two direct
     * replacements would turn every separator into the same one; any ';' already in the pattern
     * ends up as '.'.
     */
    public static String numberFormat(double v,String fmt) {                     
        fmt = replace(fmt,",",";");
        fmt = replace(fmt,".",",");
        fmt = replace(fmt,";",".");
        DecimalFormat df = new DecimalFormat(fmt);
        return df.format(v);
    }
}
