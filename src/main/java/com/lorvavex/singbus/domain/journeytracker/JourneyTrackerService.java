/*
 * Runs an Android service that follows a bus journey toward a destination stop and wakes the rider
 * on arrival. Start intents drive it: ACTION_TRACK builds a JourneyTrackerInfo from the intent and
 * hands it to monitor. On first use monitor creates a JourneyTracker, takes a partial wake lock
 * and goes foreground with an ongoing notification; on later calls it refreshes the tracker and
 * notification in place. When the tracker fires its callback, the same notification id switches to
 * a wake-up alert and an alarm starts. Cancel actions tear all this down and stop the service, and
 * the current journey state can be broadcast locally on request.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.util.AlarmHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NotificationHelper;

public class JourneyTrackerService extends Service {
    public static final String NOTIFICATION_CHANNEL_ID = "com.lorvavex.singbus.notification.JOURNEY_TRACKING";
    public static final int NOTIFICATION_CHANNEL_NAME_RESOURCE_ID = R.string.title_journey_tracking;
    private static final int NOTIFICATION_ID = 201;
    private static final String WAKELOCK_NAME = "SingBUSApp::JourneyTrackerServiceWakeLock";
    /**
     * Static, so a single lock is shared by every instance of the service; null means no lock is
     * currently held.
     */
    private static PowerManager.WakeLock wakeLock;
    public static final String ACTION_TRACK = "com.lorvavex.singbus.intent.action.TRACK";
    public static final String ACTION_CANCEL_TRACK = "com.lorvavex.singbus.intent.action.CANCEL_TRACK";
    public static final String ACTION_CANCEL_TRACK_AND_FEEDBACK = "com.lorvavex.singbus.intent.action.ACTION_CANCEL_TRACK_AND_FEEDBACK";
    public static final String ACTION_GET_TRACK_INFO = "com.lorvavex.singbus.intent.action.ACTION_GET_TRACK_INFO";
    /**
     * Null until the first ACTION_TRACK and again after cancelMonitor; monitor uses this to choose
     * between creating a tracker and refreshing the existing one.
     */
    private JourneyTracker tracker;
    /**
     * Both notification builders read the destination from this field, not from monitor's
     * parameter, so it must be assigned before they run, as ACTION_TRACK does.
     */
    private JourneyTrackerInfo journeyTrackerInfo;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service through start intents and receive
        // state through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug("#: creating..");
        super.onCreate();
        journeyTrackerInfo = null;
        tracker = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without an action is only logged; none of the branches below run
        // for it.
        Logger.debug("#: processing action %s..", intent == null ? "(null)" : intent.getAction());

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_TRACK)) {
                // The field is replaced before monitor runs so any notification built during
                // monitor shows the new destination.
                journeyTrackerInfo = JourneyTrackerManager.populateJourneyTrackerInfo(intent);
                monitor(journeyTrackerInfo);
            } else if (intent.getAction().equals(ACTION_CANCEL_TRACK)) {
                // Stops the tracker and alarm first, then removes the notification, stops the
                // service and finally releases the wake lock.
                cancelMonitor();
                cancelNotification();
                Logger.debug("#: stopping service..");
                // remove foreground notification
                stopSelf();
                releaseWakeLock();
            } else if (intent.getAction().equals(ACTION_CANCEL_TRACK_AND_FEEDBACK)) {
                cancelMonitor();
                if (journeyTrackerInfo != null) {
                    // cancelMonitor has already set tracker to null, so the broadcast that follows
                    // carries a null concludedBusStopId and alert false.
                    journeyTrackerInfo.setAlert(false);
                    getTrackerInfo();
                }
                cancelNotification();
                Logger.debug("#: stopping service..");
                // remove foreground notification
                stopSelf();
                releaseWakeLock();
            } else if (intent.getAction().equals(ACTION_GET_TRACK_INFO)) {
                getTrackerInfo();
            }
        }

        // START_NOT_STICKY means that if the process is killed the service is not recreated until
        // a new start intent arrives, so tracking is not resumed automatically.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.debug("#: destroying service..");
        super.onDestroy();
    }

    /**
     * Generate notification during journey while tracker not triggered yet.
     *
     * @return {@link Notification} instance.
     */
    private Notification generateServiceNotification() {
        Logger.debug("#: %s", journeyTrackerInfo);
        // PendingIntent to main activity
        final Intent intent = new Intent(this, SingBusActivity.class);
        intent.setAction("com.lorvavex.singbus.intent.action.TRACK_JOURNEY");
        // FLAG_IMMUTABLE is applied only on API 23 and later, where the constant exists.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // PendingIntent to this service to cancel journey tracking
        final Intent cancelIntent = new Intent(this, JourneyTrackerService.class);
        cancelIntent.setAction("com.lorvavex.singbus.intent.action.ACTION_CANCEL_TRACK_AND_FEEDBACK");
        // Uses request code 0, like the alert's service PendingIntent, but the intent actions
        // differ, so the system keeps them as separate pending intents.
        final PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // Get destination bus stop name
        final BusStop busStop = DataMall.getBusStop(getApplicationContext(), journeyTrackerInfo.getDestinationBusStopId());
        // An unknown stop id falls back to an empty name, so the formatted message is still built.
        final String busStopName = busStop != null ? busStop.getTitle() : "";

        final String contentTitle = getText(R.string.app_name).toString();
        final String contentText = String.format(getString(R.string.msg_monitoring_journey), busStopName);
        // The channel must exist before posting on Android O and later, otherwise the notification
        // is not shown.
        ensureNotificationChannel(NOTIFICATION_CHANNEL_ID, getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, JourneyTrackerService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.singbus_white)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .addAction(R.mipmap.close, getString(R.string.action_cancel_monitoring), cancelPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);

        // Both branches set high priority; priority only affects versions before O, after which
        // the channel's importance governs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return builder.build();
    }


    /**
     * Generate notification during alarm alert
     *
     * @return {@link Notification} instance.
     */
    private Notification generateAlertNotification() {
        Logger.debug("#: generate alert notification..");
        final BusStop busStop = DataMall.getBusStop(getApplicationContext(), journeyTrackerInfo.getDestinationBusStopId());
        final String busStopName = busStop != null ? busStop.getTitle() : "";

        final String contentText = String.format(getString(R.string.msg_you_are_arriving_n), busStopName);
        final String contentTitle = getString(R.string.msg_wake_up);

        // The alert's tap target and its dismiss button share this CANCEL_TRACK intent, so either
        // one stops the alarm, clears the notification and stops the service.
        final Intent cancelIntent = new Intent(this, JourneyTrackerService.class);
        cancelIntent.setAction("com.lorvavex.singbus.intent.action.CANCEL_TRACK");
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, cancelIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        ensureNotificationChannel(NOTIFICATION_CHANNEL_ID, getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.singbus_white)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .addAction(R.mipmap.close, getString(R.string.action_dismiss), pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return builder.build();
    }


    /**
     * On Android O and later, creates the channel once with high importance, lights, vibration and
     * the default notification sound. If the channel already exists, re-creating it changes only
     * user-visible text such as the name. Before O it does nothing.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void ensureNotificationChannel(String channelId, String notificationChannelName) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setDescription(notificationChannelName);
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationChannel.setName(notificationChannelName);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the current foreground notification in place
     * instead of adding a second one.
     */
    private void refreshServiceNotification() {
        Logger.debug("#: refreshing service notification..");
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, generateServiceNotification());
        }
    }

    /**
     * Creates the tracker and enters the foreground on the first call; later calls stop the
     * running tracker and swap in the new info. Both paths end in startMonitoring.
     */
    public void monitor(JourneyTrackerInfo journeyTrackerInfo) {
        Logger.debug("#: serviceNumbers: %s, direction: %s, visit: %d, destinationBusStopId: %s", journeyTrackerInfo.getServiceNumber(), journeyTrackerInfo.getDirection(), journeyTrackerInfo.getVisit(), journeyTrackerInfo.getDestinationBusStopId());
        if (tracker == null) {
            // Alert callback: swaps the ongoing notification for the alert (same id), schedules
            // the tracker to stop 200 ms later, starts the alarm and records an analytics event.
            tracker = new JourneyTracker(this, journeyTrackerInfo, () -> {
                final NotificationManager notificationManager = getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, generateAlertNotification());
                }
                // stop the tracker again shortly after the alert is raised
                new Handler().postDelayed(() -> {
                    // The tracker is checked again because a cancel within the 200 ms delay sets
                    // it to null. The no-argument Handler binds to the calling thread's Looper, so
                    // the callback must run on a thread that has one.
                    if (tracker != null) {
                        tracker.stopMonitoring();
                    }
                }, 200);
                AlarmHelper.start(this);
                Analytics.trackJourneyTrackerAlertEvent();
            });
            Logger.debug("#: starting foreground notification");
            // The wake lock is taken before going foreground so the CPU keeps running while the
            // screen is off during tracking.
            acquireWakeLock(getApplicationContext());

            // From Android Q the foreground service type is passed as location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, generateServiceNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, generateServiceNotification());
            }
        } else {
            Logger.debug("#: refresh journey info and notification");
            tracker.stopMonitoring(); // stop monitoring before refreshing tracker info and notification.
            // update tracker info
            tracker.setJourneyTrackerInfo(journeyTrackerInfo);
            refreshServiceNotification();
        }
        // Reached from both branches, so monitoring restarts whether the tracker is new or was
        // just refreshed.
        tracker.startMonitoring();
    }

    /**
     * The service and alert notifications share NOTIFICATION_ID, so this removes whichever one is
     * showing.
     */
    public void cancelNotification() {
        Logger.debug("#: cancelling notitification..");
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Discarding the tracker makes the next ACTION_TRACK build a fresh one and call
     * startForeground again. The alarm is stopped even when no tracker exists.
     */
    public void cancelMonitor() {
        Logger.debug("#: cancelling monitoring..");

        if (tracker != null) {
            tracker.stopMonitoring();
            tracker = null;
        }
        AlarmHelper.stop();
    }

    /**
     * Replies on the local broadcast bus using the same action as the request. When no journey
     * info is set, the intent carries no extras at all, so receivers must handle missing keys.
     */
    public void getTrackerInfo() {
        Logger.debug("#: broadcasting tracker info..");
        Intent intent = new Intent();

        intent.setAction(ACTION_GET_TRACK_INFO);

        if (journeyTrackerInfo != null) {
            intent.putExtra("serviceNumber", journeyTrackerInfo.getServiceNumber());
            intent.putExtra("direction", journeyTrackerInfo.getDirection());
            intent.putExtra("visit", journeyTrackerInfo.getVisit());
            intent.putExtra("destinationBusStopId", journeyTrackerInfo.getDestinationBusStopId());
            intent.putExtra("concludedBusStopId", tracker != null ? tracker.getConcludedBusStopId() : null);
            // Reports whether the tracker is still monitoring, not the info object's own alert
            // flag; it is false once the tracker is null.
            intent.putExtra("alert", tracker != null && tracker.isMonitoring());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Returns true only when notifications for the tracking channel are enabled; otherwise it
     * shows the permission rationale first and returns false.
     */
    public static boolean checkNotificationsEnabled(Context context) {
        if (!NotificationHelper.areNotificationsEnabled(context, JourneyTrackerService.NOTIFICATION_CHANNEL_ID)) {
            NotificationHelper.showRequestPermissionRationale(context);
            return false;
        }
        return true;
    }

    /**
     * Acquires a partial wake lock with no timeout, so it is held until releaseWakeLock. A second
     * call logs an error and keeps the existing lock. Exceptions are logged and swallowed, so
     * tracking goes on without a lock.
     */
    private static void acquireWakeLock(Context context) {
        try {
            Logger.debugTrace("#: acquiring wake lock..");
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_NAME);
                wakeLock.acquire();
                Logger.debugTrace("#: wake lock acquired");
            } else {
                Logger.error("#: wake lock already acquired.");
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Nulling the field after release lets the next acquireWakeLock create a new lock; calling
     * this when no lock is held only logs.
     */
    private static void releaseWakeLock() {
        try {
            Logger.debugTrace("#: releasing wake lock if acquired..");
            if (wakeLock != null) {
                wakeLock.release();
                Logger.debugTrace("#: wake lock released");
                wakeLock = null;
            } else {
                Logger.debug("#: wake lock not acquired.");
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
