/*
 * Parses a date string in three steps and then a pattern search: trim it, rewrite the trailing
 * zone into a numeric +hhmm offset, cut fractional seconds to three digits, and accept the first
 * pattern that consumes the whole string.
 */
package com.vellerio.saydmutawliyousefmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate), ISO 8601 (Atom) and plain yyyy-MM-dd.
 */
public final class DateParser {

    /**
     * The zone is first brought to +hhmm, so 'Z' reads it everywhere ('X' needs API 24). "yy"
     * reads a two-digit year in the current century window and a four-digit one as it is.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm Z",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd",
    };

    /**
     * Matches only a colon offset at the very end, such as the +05:30 in ...T10:00:00+05:30, which
     * becomes +0530.
     */
    private static final Pattern ZONE_WITH_COLON = Pattern.compile("([+-]\\d\\d):(\\d\\d)$");
    /**
     * Keeps the first three fraction digits, so .123456 becomes .123 and fits SSS.
     */
    private static final Pattern LONG_FRACTION = Pattern.compile("(\\.\\d{3})\\d+");

    private static final Map<String, String> ZONES = new HashMap<>();

    static {
        ZONES.put("Z", "+0000");
        ZONES.put("UT", "+0000");
        ZONES.put("UTC", "+0000");
        ZONES.put("GMT", "+0000");
        ZONES.put("EST", "-0500");
        ZONES.put("EDT", "-0400");
        ZONES.put("CST", "-0600");
        ZONES.put("CDT", "-0500");
        ZONES.put("MST", "-0700");
        ZONES.put("MDT", "-0600");
        ZONES.put("PST", "-0800");
        ZONES.put("PDT", "-0700");
    }

    /** Null for null, empty or unreadable text. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = normaliseZone(text.trim());
        if (s.length() == 0) {
            return null;
        }
        s = LONG_FRACTION.matcher(s).replaceFirst("$1");
        for (String pattern : PATTERNS) {
            // A fresh formatter and position for each attempt: SimpleDateFormat keeps mutable
            // state, and an index left over from one try would skew the next.
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(s, position);
            // A pattern that parses only a prefix is rejected, so text after a valid yyyy-MM-dd
            // makes the whole string fail instead of being dropped.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    /** "+hh:mm" becomes "+hhmm", and a zone name such as Z, GMT or PDT its offset. */
    private static String normaliseZone(String s) {
        Matcher m = ZONE_WITH_COLON.matcher(s);
        if (m.find()) {
            return s.substring(0, m.start()) + m.group(1) + m.group(2);
        }
        // Walks back over trailing letters to find a zone word; start > 0 needs text before it and
        // start < length needs at least one letter, so a bare word or a string ending in a digit
        // is left alone.
        int start = s.length();
        while (start > 0 && Character.isLetter(s.charAt(start - 1))) {
            start--;
        }
        if (start > 0 && start < s.length()) {
            String offset = ZONES.get(s.substring(start).toUpperCase(Locale.US));
            if (offset != null) {
                return s.substring(0, start) + offset;
            }
        }
        return s;
    }
}
