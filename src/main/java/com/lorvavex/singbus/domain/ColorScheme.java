package com.lorvavex.singbus.domain;

import android.content.Context;

import com.lorvavex.singbus.domain.preference.Preferences;

/**
 * The Bus Plate Number Color Scheme.
 */
public class ColorScheme {
    /**
     * Cached scheme; null means it has not yet been loaded from preferences.
     */
    private static String colorScheme;

    /**
     * Set the Bus Plate Number Color Scheme.
     *
     * @param colorScheme - the Bus Plate Number Color Scheme
     */
    public static void setColorScheme(String colorScheme) {
        ColorScheme.colorScheme = colorScheme;
    }

    /**
     * Get the Bus Plate Number Color Scheme.
     *
     * @param context - the current context
     * @return the Bus Plate Number Color Scheme
     */
    public static String getColorScheme(Context context) {
        // Loaded lazily on first use; passing null to the setter makes the next call reload it.
        if (ColorScheme.colorScheme == null) {
            ColorScheme.colorScheme = Preferences.getBusPlateColorScheme(context);
        }

        return ColorScheme.colorScheme;
    }
}
