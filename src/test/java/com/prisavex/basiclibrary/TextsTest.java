/*
 * Tests the Texts helpers for tokens, splitting, case, accents, Roman numerals, number and date
 * formatting, XML escaping and settings files, and the Date and Invocator behaviour they depend
 * on. Each test feeds literal input to static methods and compares the results; only the settings
 * test writes files, into the temporary folder.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Text tools, and the Date and Invocator rules they rest on.
 */
public class TextsTest extends TestSupport {

    @Test
    public void tokensWordsLinesAndSplit() {
        Token[] t = Texts.getTokens("select a,b from t where x >= -5 and s = 'it is'");
        assertEquals("select", t[0].text());
        // Counting select, a, the comma, b, from, t, where and x as 0 to 7 puts >= at 8, so a
        // comma is its own token and -5 stays a single token after it.
        assertEquals(">=", t[8].text());
        assertEquals("-5", t[9].text());
        assertEquals("'it is'", t[t.length - 1].text());
        assertArrayEquals(new String[]{"one", "two"}, Texts.words("  one two "));
        assertArrayEquals(new String[]{"a", "b c"}, Texts.lines("a\nb c"));
        // Pieces keep the spaces around the separator.
        assertArrayEquals(new String[]{"a ", " b"}, Texts.split("a ; b", ";"));
        // A leading separator yields no empty first piece.
        assertArrayEquals(new String[]{" a ", " b"}, Texts.split("; a ; b", ";"));
    }

    @Test
    public void replaceInitCapSmashAndRoman() {
        assertEquals("x-y-z", Texts.replace("x.y.z", ".", "-"));
        assertEquals("Hello World", Texts.initCap("hELLO wORLD"));
        // Accents are stripped and the text is lower-cased.
        assertEquals("cancion nino", Texts.smash("Canción Niño"));
        // M 1000 + CM 900 + XC 90 + IV 4 gives 1994.
        assertEquals("MCMXCIV", Texts.toRoman(1994));
        assertEquals(1994, Texts.romanToLong("MCMXCIV"));
        assertEquals("XLIX", Texts.toRoman(49));
    }

    @Test
    public void formatsNumbersAndDates() {
        // the pattern is written with ',' for decimals and '.' for thousands
        String expected = new java.text.DecimalFormat("#,##0.00").format(1234.5);
        // The expected text comes from DecimalFormat in the default locale, so the check holds
        // whichever separators that locale uses.
        assertEquals(expected, Texts.numberFormat(1234.5, "#.##0,00"));
        assertEquals(expected, Texts.format("number", "#.##0,00", "1234,5"));
        assertEquals("10/12/2026", Texts.format("date", "dd/MM/yyyy", "2026-12-10 08:30:00"));
        // An unreadable date gives an empty string, not an exception.
        assertEquals("", Texts.format("date", "dd/MM/yyyy", "not a date"));
        assertEquals("<a & \"b\">", Texts.fromXML(Texts.toXML("<a & \"b\">")));
        assertEquals("it&#39;s", Texts.toXML("it's"));
    }

    @Test
    public void settingsPlainOrEncoded() throws Exception {
        String plain = file("plain.xml", "<settings port=\"4444\"/>").getPath();
        assertEquals(4444, Texts.getSettings(plain).getInteger("port"));
        String encoded = tmp.getRoot() + "/encoded.xml";
        // getSettings reads a file written through XYZ's encode as well as a plain one.
        Files.writeFile(encoded, new XYZ().encode("<settings port=\"5555\"/>".getBytes()));
        assertEquals(5555, Texts.getSettings(encoded).getInteger("port"));
        // A missing file still gives an empty settings element.
        assertEquals("settings", Texts.getSettings(tmp.getRoot() + "/none.xml").getTag());
    }

    @Test
    public void dateReadsWhatItWrites() {
        Date date = Date.getDate("2026-12-10 08:30:05");
        assertEquals("2026-12-10 08:30:05", date.toString());
        assertEquals(date, Date.getDate(date.toString()));
        // A date alone reads as midnight.
        assertEquals("2026-12-10 00:00:00", Date.getDate("2026-12-10").toString());
        assertEquals(date.getTime(), date.getTimestamp().getTime());
        assertTrue(Date.getDate("2027-01-01").compare(date) > 0);
        // Only the dash form is read; other forms give null, as do blank and null input.
        assertNull(Date.getDate("10/12/2026"));
        assertNull(Date.getDate(" "));
        assertNull(Date.getDate(null));
    }

    /**
     * Overloads of call let the tests see which one Invocator picks from the argument types.
     */
    public static class Target {
        public String last;
        /**
         * Private, yet objectToXML still reports it.
         */
        private String kind = "target";
        public String call(String s) { return "string " + s; }
        public String call(Integer n) { return "number " + n; }
        public String call(String s, int n) { return s + n; }
        public void nothing() { last = "done"; }
        public String fail() { throw new IllegalStateException("boom"); }
    }

    @Test
    public void invocatorChoosesByArgumentTypes() {
        Target target = new Target();
        assertEquals("string a", Invocator.invoke(target, "call", "a"));
        assertEquals("number 3", Invocator.invoke(target, "call", 3));
        assertEquals("x7", Invocator.invoke(target, "call", "x", 7));
        // No call takes two strings, so invoke gives null.
        assertNull(Invocator.invoke(target, "call", "x", "y"));
        assertNull(Invocator.invoke(target, "missing"));
        // A void method returns null but still runs, as last shows.
        assertNull(Invocator.invoke(target, "nothing"));
        assertEquals("done", target.last);
        // The exception the method throws is turned into a null result.
        assertNull(Invocator.invoke(target, "fail"));
        assertEquals("target", Texts.objectToXML(target).getValue("kind"));
        assertNull(Texts.getClass("no.such.Class"));
    }
}
