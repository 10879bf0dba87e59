/*
 * Extends java.util.Date with one fixed text form, "yyyy-MM-dd HH:mm:ss", which toString writes
 * and getDate(String) tries first when reading text, plus conversions to SQL date and timestamp
 * values.
 */
package com.prisavex.basiclibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.sql.Timestamp;

public class Date extends java.util.Date {
    /**
     * Shared by toString and getDate(String), so changing it changes both the written form and the
     * first form accepted.
     */
    static String pattern = "yyyy-MM-dd HH:mm:ss";

    public Date() {
        super();
    }

    public Date(long millis) {
        super(millis);
    }

    public static Date getDate(long millis) {
        return new Date(millis);
    }

    // reads what toString writes, or a bare date
    public static Date getDate(String text) {
        if (text == null || text.trim().equals("")) return null;
        text = text.trim();
        // Full pattern first: a text with no time part fails it and then parses as midnight of
        // that day.
        String[] patterns = {pattern, "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them into the next year.
                sdf.setLenient(false);
                return new Date(sdf.parse(text).getTime());
            } catch (ParseException e) {
            }
        }
        // Reached when neither pattern matches, giving the same null as blank input.
        return null;
    }

    public int compare(Date other) {
        return compareTo(other);
    }

    /**
     * Uses the default locale and time zone on each call.
     */
    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(this);
    }

    public java.sql.Date getSqlDate() {
        return new java.sql.Date(getTime());
    }

    public Timestamp getTimestamp() {
        return new Timestamp(getTime());
    }

    public String toString() {
        return format(pattern);
    }
}
