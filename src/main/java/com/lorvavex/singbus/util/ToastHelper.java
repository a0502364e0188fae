/*
 * Shows toasts in a custom layout and keeps at most one toast from this helper on screen: each new
 * toast cancels the previous one, tracked in the static lastToast, before it is shown.
 */
package com.lorvavex.singbus.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavex.singbus.R;

public final class ToastHelper {

    /**
     * The last toast shown through this class; cancelAllToast cancels it and clears the field.
     */
    private static Toast lastToast;

    public static void toast(Activity activity, int messageId, int length) {
        String message = activity.getString(messageId);
        toast(activity, message, length);
    }

    public static void toast(Activity activity, String message, int length) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            View layout = inflater.inflate(R.layout.toast_message,
                    (ViewGroup) activity.findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(message);

            // The earlier toast is cancelled first so that a new message replaces it instead of
            // queueing behind it.
            cancelAllToast();
            Context appContext = activity.getApplicationContext();
            Toast toastbox = new Toast(appContext);
            // length goes straight to setDuration, so callers pass Toast.LENGTH_SHORT or
            // Toast.LENGTH_LONG.
            toastbox.setDuration(length);
            toastbox.setView(layout);
            toastbox.show();
            lastToast = toastbox;
        } catch (Exception ex) {
            // Any failure here is only logged and no new toast is shown; if cancelAllToast has
            // already run, the previous toast is gone as well.
            Logger.error(ex);
        }
    }

    public static void cancelAllToast() {
        try {
            if (lastToast != null) {
                Logger.debug("#: cancelling previous toast..");
                lastToast.cancel();
                lastToast = null;
            }
        } catch (Exception e) {
            Logger.error("#: fail to cancel previous toast");
        }
    }
}
