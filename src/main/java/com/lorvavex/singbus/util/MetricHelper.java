package com.lorvavex.singbus.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts between dip and pixels, and measures the window in dip.
 */
public final class MetricHelper {

    /**
     * Rounds to the nearest pixel, e.g. 10 dip at density 2.75 gives 28 px.
     */
    public static int dipToPixel(Context context, float dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int getWindowWidth(Activity activity) {
        DisplayMetrics outMetrics = getWindowMetrics(activity);
        return (int) (outMetrics.widthPixels / outMetrics.density);
    }

    public static int getWindowHeight(Activity activity) {
        DisplayMetrics outMetrics = getWindowMetrics(activity);
        return (int) (outMetrics.heightPixels / outMetrics.density);
    }

    private static DisplayMetrics getWindowMetrics(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }
}
