/*
 * Classifies the device's primary locale as Chinese or Traditional Chinese. getCurrentLocale takes
 * the first configured locale on Android N and later, and the single legacy locale on earlier
 * versions. Both checks build on it and return false if any exception occurs.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {

    public static boolean isLocaleTraditionalChinese(Context context) {
        boolean result = false;
        try {
            Locale locale = getCurrentLocale(context);
            if (locale.getLanguage().equals("zh"))
            {
                // The Hant script tag is checked first; otherwise the region decides, so zh_TW,
                // zh_HK and zh_MO count as Traditional while zh_CN does not.
                if (locale.toString().contains("Hant"))
                    result = true;
                else
                {
                    String country = locale.getCountry();
                    if (country.equals("TW") || country.equals("HK") || country.equals("MO"))
                        result = true;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public static boolean isLocaleChinese(Context context) {
        boolean result = false;
        try {
            Locale locale = getCurrentLocale(context);
            if (locale.getLanguage().equals("zh"))
            {
                result = true;
            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public static Locale getCurrentLocale(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }
}
