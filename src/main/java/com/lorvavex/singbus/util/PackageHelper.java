package com.lorvavex.singbus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.dialogs.DownloadAppDialog;
import com.lorvavex.singbus.domain.preference.Preferences;

import java.util.Locale;

/**
 * Opens other apps: companion apps, the store, mail, maps, and the maker's app launch settings.
 */
public final class PackageHelper {

    /**
     * Starts the installed app, or offers it for download when it is not installed.
     */
    public static void openPackage(Activity activity, String packageName, int imageResourceId, int titleResourceId, int messageResourceId) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            new DownloadAppDialog(activity, imageResourceId, titleResourceId, messageResourceId,
                    () -> openStore(activity, packageName)).show();
        }
    }

    /**
     * Opens this app's page in the store.
     */
    public static void openStore(Activity activity) {
        openStore(activity, activity.getPackageName());
    }

    /**
     * The market scheme opens the store app; without one the store's web page is opened instead.
     */
    private static void openStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Lets the user pick a mail app, titled chooserTitle, with the mail filled in.
     */
    public static void sendEmail(Activity activity, String to, String subject, String message, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Throws ActivityNotFoundException when no app shows street view.
     */
    public static void openStreetView(Context context, float latitude, float longitude) {
        Uri uri = Uri.parse(String.format(Locale.US, "google.streetview:cbll=%f,%f", latitude, longitude));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens directions to the location in a maps app, or in the browser when there is none.
     */
    public static void openDirectionToLocation(Context context, float latitude, float longitude) {
        Uri uri = Uri.parse(String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%f,%f", latitude, longitude));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Huawei's app launch manager stops background work of apps it manages automatically, which
     * silences alerts and journey tracking. On Huawei devices this asks the user, until they opt
     * out, to turn that off for this app.
     */
    public static void ensureProtectedApp(Context context) {
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) && !Preferences.isHideTurnOffAutoManageAppLaunchNotice(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.title_turn_off_auto_manage_app_launch))
                    .setMessage(context.getString(R.string.msg_turn_off_auto_manage_app_launch))
                    .setPositiveButton(context.getString(R.string.label_settings), (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
                        }
                    })
                    .setNeutralButton(context.getString(R.string.action_do_not_show_again), (dialog, which) ->
                            Preferences.setHideTurnOffAutoManageAppLaunchNotice(context, true))
                    .setNegativeButton(context.getString(R.string.label_close), (dialog, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
