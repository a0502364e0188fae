/*
 * Holds preferences as a key-to-string map, parsed from and exported to text with one "key:value"
 * per line. setStringIfExists and fetchStringIfExists move single keys between this map and the
 * app's Preferences.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;

import com.lorvavex.singbus.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ExternalPreferences {
    private final Map<String, String> preferences;

    public ExternalPreferences(String data) {
        preferences = new HashMap<>();

        // Splits on both LF and CRLF line endings.
        String[] lines = data.split("\\r?\\n");

        Logger.debug("#: total lines: %d", lines.length);
        for (String line : lines) {
            // Splits at the first colon only. For example, "a: b:c" gives key "a" and value "b:c".
            // Lines without a colon are dropped, both parts are trimmed, and a repeated key keeps
            // its last value.
            int pos = line.indexOf(":");
            if (pos != -1) {
                String key = line.substring(0, pos);
                pos += 1;
                String value;
                if (line.length() > pos) {
                    value = line.substring(pos);
                } else {
                    value = "";
                }
                Logger.debug("#: import [%s]=[%s]", key.trim(), value.trim());
                preferences.put(key.trim(), value.trim());
            }
        }
    }

    public String export() {
        StringBuilder result = new StringBuilder();
        // Line order follows HashMap iteration, not the order of the input text.
        for (String key : preferences.keySet()) {
            String value = preferences.get(key);
            result.append(key).append(":").append(value).append("\n");
        }

        return result.toString();
    }


    public long getLong(String key, long defaultValue) {
        // An absent key parses the default. A stored value that is not a whole number throws
        // NumberFormatException.
        return Long.parseLong(getString(key, String.valueOf(defaultValue)));
    }

    public void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue){
        if (preferences.containsKey(key)) {
            return preferences.get(key);
        }

        return defaultValue;
    }

    public void setString(String key, String value){
        preferences.put(key, value);
    }

    /**
     * Copies the key into local Preferences only when it is present here. Otherwise the local
     * value is left as it is.
     */
    public void setStringIfExists(Context context, String key) {
        if (preferences.containsKey(key)) {
            Preferences.setString(context, key, getString(key, ""));
        }
    }

    public void fetchStringIfExists(Context context, String key) {
        // A null here means the key is absent locally, so any value already in the map is kept.
        String value = Preferences.getString(context, key, null);
        if (value != null){
            this.setString(key, value);
        }
    }
}
