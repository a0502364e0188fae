/*
 * Makes sure the app can post notifications: it asks for the runtime permission where required,
 * creates or renames the notification channel, checks whether the app and channel are enabled, and
 * sends the user to system settings through a dialog when they are not. checkNotificationEnabled
 * drives the flow, calling ensureNotificationChannel, then areNotificationsEnabled, and falling
 * back to showRequestPermissionRationale, whose Settings button leads to openNoticationSettings.
 * Most branches depend on the SDK level, with 26 for channels and 33 for the permission as the
 * dividing points.
 */
package com.lorvavex.singbus.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;

// notification utility
public class NotificationHelper {

    /**
     * On API 26 and above, creates the channel with high importance, lights, vibration, a green
     * light and the default notification sound if it does not exist; if it exists, only the name
     * is refreshed from the string resource notificationChannelName, since submitting an existing
     * channel again updates its name while keeping the user's other settings. Below API 26 nothing
     * happens, and any exception is tracked rather than thrown.
     */
    public static void ensureNotificationChannel(Context context, String notificationChannelId, int notificationChannelName) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
                String channelName = context.getString(notificationChannelName);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.setDescription(channelName);
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                } else {
                    notificationChannel.setName(channelName);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        } catch (Exception e) { Analytics.trackException(e); }
    }

    /**
     * Returns false if notifications are off for the whole app; on API 26 and above it also
     * returns false for an empty channel id and when the channel's importance is IMPORTANCE_NONE.
     * A channel that cannot be found, older devices and any exception all give true, so the caller
     * does not prompt in those cases.
     */
    public static boolean areNotificationsEnabled(Context context, String notificationChannelId) {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                if (!TextUtils.isEmpty(notificationChannelId)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
                    if (notificationChannel == null) { // channel not retrievable, assume enabled
                        Logger.error("#: fail to get notification channel: %s", notificationChannelId);
                        return true;
                    }
                    return (notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                }
                return false;
            }
            return true;
        } catch (Exception e) { Analytics.trackException(e); }
        return true;
    }

    // caller request notification permission and ensure notification channel
    public static boolean checkNotificationEnabled(Activity activity, ActivityResultLauncher<String> launcher, String channelId, int channelName) {
        // The POST_NOTIFICATIONS runtime permission exists from API 33; on older versions this
        // check is skipped and control goes straight to the channel branch.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug("#: notification permission denied ..");
            // True after the user has denied the permission once without choosing not to be asked
            // again; then the dialog explains the need instead of requesting again.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // reason request permission
                Logger.debug("#: showing request permission rationale ..");
                showRequestPermissionRationale(activity);
            } else {
                // request permission directly
                Logger.debug("#: requesting notification permission ..");
                // The outcome arrives asynchronously in the caller's launcher callback, so this
                // call returns false without waiting for it.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            return false;
        } else {
            // ensure notification channel
            Logger.debug("#: notification permission granted, ensuring notification channel ..");
            // Done before checking enablement so that the channel looked up by
            // areNotificationsEnabled exists.
            NotificationHelper.ensureNotificationChannel(activity, channelId, channelName);
            // prompt user to enable notification
            if (!areNotificationsEnabled(activity, channelId)) {
                Logger.debug("#: notification channel no permission granted, showing notification settings ..");
                // The same dialog is reused here even though permission is granted, pointing the
                // user to the settings screen where app or channel notifications were turned off.
                showRequestPermissionRationale(activity);
                return false;
            }
        }
        // Reached only when permission is granted or not needed and notifications are enabled for
        // the app and channel.
        return true;
    }

    // prompt settings to turn on notification
    public static void showRequestPermissionRationale(Context context) {
        // Needs a context that can host a dialog, such as the Activity passed to
        // checkNotificationEnabled; Close only dismisses, while Settings opens the app's
        // notification settings.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.msg_oops))
                .setMessage(context.getString(R.string.msg_prompt_enable_notification))
                .setPositiveButton(context.getString(R.string.label_close), (dialog, which) -> {})
                .setNeutralButton(context.getString(R.string.label_settings), (dialog, which) -> {
                    openNoticationSettings(context);
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // open app setings menu to enable notification
    public static void openNoticationSettings(Context context) {
        Intent intent = new Intent();
        // From API 26 the package name goes in Settings.EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // For API 21 to 25 the same action receives the package name and uid as the plain
            // extras "app_package" and "app_uid".
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            // Before API 21 the app's details screen is opened instead, addressed by a package:
            // URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }
}
