/*
 * Reads typed values from org.json objects and returns null or a caller's default instead of
 * throwing when a key is absent or holds the wrong type. Dates are parsed with two static
 * formatters fixed at a +8 hour offset from GMT, and all callers share them.
 */
package com.lorvavex.singbus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class JSONHelper {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static {
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
            datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
        } catch (Exception ignore) { }
    }

    /**
     * Appends optionalTime only when the value has no colon, then picks the formatter by whether a
     * colon is present now. A yyyy-MM-dd value with optionalTime in HH:mm form therefore parses as
     * a datetime. SimpleDateFormat.parse needs only the leading text to match, and any failure
     * returns null.
     */
    public static Date getDate(JSONObject json, String key, String optionalTime) {
        if (!json.has(key)) {
            return null;
        }
        try {
            String date = json.getString(key);
            if (date == null) {
                return null;
            }
            if (optionalTime != null && !date.contains(":")) {
                date += " " + optionalTime;
            }
            if (date.contains(":")) {  // yyyy-MM-dd HH:mm
                return datetimeFormat.parse(date);
            } else {
                return dateFormat.parse(date);  // yyyy-MM-dd
            }
        } catch (Exception ignore) { }
        return null;
    }

    public static String getString(JSONObject json, String key) {
        if (json.has(key)) {
            try {
                return json.getString(key);
            } catch (Exception ex) { }
        }
        return null;
    }

    /**
     * A missing key or a value that getBoolean cannot read as a boolean both give defaultValue.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json.has(key)) {
            try {
                return json.getBoolean(key);
            } catch (Exception ex) { }
        }
        return defaultValue;
    }

}
