package com.lorvavex.singbus.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows short messages in a snackbar, either under a given view or over the activity's content.
 */
public final class SnackbarHelper {

    public static void show(Activity activity, int messageId) {
        show(activity, activity.getString(messageId));
    }

    public static void show(Activity activity, String message) {
        show(activity.findViewById(android.R.id.content), message);
    }

    public static void show(View view, int messageId) {
        show(view, view.getContext().getString(messageId));
    }

    public static void show(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}
