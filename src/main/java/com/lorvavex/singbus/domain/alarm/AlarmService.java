/*
 * Runs a started Android service that watches bus arrivals for one or more schedules and keeps the
 * user informed through notifications. Intents arrive in onStartCommand and are dispatched by
 * action prefix to monitor, cancelMonitor, cancelAllMonitors or checkSchedule. A valid new
 * schedule gets a BusArrivalMonitor in the shared monitors list, which every method locks on
 * before changing it. The first monitor puts the service in the foreground with a summary
 * notification and takes a partial wake lock. When the list empties through cancellation or a
 * finished monitor, the service leaves the foreground, stops itself and releases the lock.
 * Outcomes of setting or checking a schedule go back to the app by local broadcast.
 */
package com.lorvavex.singbus.domain.alarm;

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
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that keeps running and checking the {@link BusArrivalMonitor}s.
 */
public class AlarmService extends Service {

    /**
     * These four action strings are matched in onStartCommand with startsWith, so notification
     * buttons can append a suffix to make their intents distinct and still be routed to the same
     * handler.
     */
    public static final String ACTION_MONITOR = "com.lorvavex.singbus.intent.action.MONITOR";
    public static final String ACTION_CANCEL_MONITOR = "com.lorvavex.singbus.intent.action.CANCEL_MONITOR";
    public static final String ACTION_CANCEL_ALL = "com.lorvavex.singbus.intent.action.CANCEL_ALL";
    public static final String ACTION_CHECK_SCHEDULE = "com.lorvavex.singbus.intent.action.CHECK_SCHEDULE";
    /**
     * One channel carries the service summary, the per-schedule "alert set" notifications and the
     * final arrival or failure alerts.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.lorvavex.singbus.notification.BUS_ALERT";
    /**
     * A string resource ID, resolved with getString each time the channel is ensured; it is also
     * used as the channel description.
     */
    public static final int NOTIFICATION_CHANNEL_NAME_RESOURCE_ID = R.string.title_bus_arrival_alert;
    /**
     * Tag given to the wake lock when it is created, so it can be identified in system power
     * diagnostics.
     */
    private static final String WAKELOCK_NAME = "SingBUSApp::AlarmServiceWakeLock";
    /**
     * Id of the foreground summary notification, also appended to the cancel-all action so that
     * button's intent has its own action string.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * Static, so a single wake lock is shared by every instance of the service in the process;
     * null means none is held.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Active monitors, one per accepted schedule; each read or change of the list in this class is
     * made inside synchronized (monitors), since monitor callbacks may change it.
     */
    private final List<BusArrivalMonitor> monitors = new ArrayList<BusArrivalMonitor>();

    /**
     * Creates the service
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Processes the intent received
     *
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null intent or action is ignored, and the method still returns START_NOT_STICKY,
            // so the service is never restarted with no work.
            if (intent != null && intent.getAction() != null) {
                Logger.debug("#: processing action %s..", intent.getAction());
                // Prefix matching lets an action such as ACTION_CANCEL_MONITOR followed by a
                // notification id reach the right branch; none of the four constants is a prefix
                // of another, so the order of the checks does not change the outcome.
                if (intent.getAction().startsWith(ACTION_MONITOR)) {
                    monitor(populateSchedule(intent));

                } else if (intent.getAction().startsWith(ACTION_CANCEL_MONITOR)) {
                    cancelMonitor(populateSchedule(intent));

                } else if (intent.getAction().startsWith(ACTION_CANCEL_ALL)) {
                    cancelAllMonitors();

                } else if (intent.getAction().startsWith(ACTION_CHECK_SCHEDULE)) {
                    checkSchedule(populateSchedule(intent));
                }
            }

        } catch (Exception exception) {
            // Any exception from a handler is only reported to analytics, so one bad intent does
            // not crash the service.
            Analytics.trackException(exception);
        }

        // do not restart automatically
        return START_NOT_STICKY;
    }

    /**
     * Destroys the service
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        try {
            Logger.debug("#: destroying service..");

            // Monitors are stopped under the same lock their callbacks use to remove themselves,
            // so the list is not changed during the loop.
            synchronized (monitors) {

                // stop each monitor
                for (BusArrivalMonitor monitor : monitors) {
                    monitor.stopMonitoring();
                }
            }

            // The wake lock is static and would otherwise stay held after the service is gone.
            releaseWakeLock();
        } catch (Exception exception) {
            Analytics.trackException(exception);
        } finally {
            // Runs in finally so the framework's own teardown still happens when stopping a
            // monitor or releasing the lock throws.
            super.onDestroy();
        }
    }

    /**
     * Always return null since this is not bindable to any component
     *
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the Schedule class from a given Intent
     *
     * @param intent Intent where properties are set
     * @return Schedule
     */
    private Schedule populateSchedule(Intent intent) {
        Schedule schedule = new Schedule();

        schedule.setBusStopId(intent.getStringExtra("busStopId"));
        schedule.setServiceNumber(intent.getStringExtra("serviceNumber"));
        schedule.setDirection(intent.getStringExtra("direction"));
        // Missing visit or minutes fall back to 1; a checkSchedule intent carries no minutes, so
        // its Schedule always has minutes 1, which checkSchedule never reads.
        schedule.setVisit(intent.getIntExtra("visit", 1));
        schedule.setMinutes(intent.getIntExtra("minutes", 1));

        return schedule;
    }

    /**
     * Generates the Service notification
     */
    private Notification generateServiceNotification() {
        // FLAG_IMMUTABLE is only passed from Android M upward, where the flag exists; below that
        // the flags are 0.
        PendingIntent viewAlertsIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, SingBusActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Intent cancelIntent = new Intent(this, AlarmService.class);
        // The id suffix gives the cancel-all button an action string of its own; onStartCommand
        // still routes it through the ACTION_CANCEL_ALL prefix.
        cancelIntent.setAction(ACTION_CANCEL_ALL + NOTIFICATION_ID);
        PendingIntent cancelPendingIntent = PendingIntent.getService(
                this,
                0,
                cancelIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = getText(R.string.app_name).toString();
        // The plural string is chosen only when more than one monitor runs: with 3 monitors
        // msg_monitoring_n_buses is formatted with 3, while 1 or 0 monitors use
        // msg_monitoring_n_bus.
        String contentText = String.format(
                getText(monitors.size() > 1 ? R.string.msg_monitoring_n_buses : R.string.msg_monitoring_n_bus).toString(),
                monitors.size());

        // The channel must exist before a notification is posted to it from Android O upward, so
        // it is ensured each time a notification is built.
        ensureNotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));

        // Ongoing and not auto-cancelled, so the user cannot swipe the summary away while monitors
        // run; it leaves only through stopForeground or the cancel-all button.
        NotificationCompat.Builder serviceNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.singbus_white)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(viewAlertsIntent)
                .addAction(R.mipmap.close, getText(R.string.action_cancel_all_alerts), cancelPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);

        // Both branches set the same high priority, which governs how loudly the notification
        // shows on devices without channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            serviceNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            serviceNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        return serviceNotificationBuilder.build();
    }

    /**
     * Ensures that the given notification channel is created at system-level,
     * if it doesn't have one yet.
     */
    private void ensureNotificationChannel(String notificationChannelId, String notificationChannelName) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels only exist from Android O upward; on older devices, and when the manager is
        // unavailable, this method does nothing.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creation is skipped once the channel exists, so changing the settings below has no
            // effect on devices that already created it.
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {

                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                notificationChannelId,
                                notificationChannelName,
                                NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                // Configure the notification channel
                notificationChannel.setDescription(notificationChannelName);
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
                // Creates the channel with high importance, lights, vibration and the default
                // notification sound.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Gets the {@link android.app.NotificationManager}
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Updates the service's notification with a new count of monitors
     */
    private void refreshServiceNotification() {
        Logger.debug("#: refreshing service notification..");
        NotificationManager notificationManager = getNotificationManager();

        if (notificationManager != null) {
            // Posting under NOTIFICATION_ID replaces the foreground notification in place,
            // updating the monitor count it shows.
            notificationManager.notify(NOTIFICATION_ID, generateServiceNotification());
        }
    }

    /**
     * Starts a new monitor for a specific schedule
     *
     * @param schedule Schedule to monitor for
     */
    public void monitor(Schedule schedule) {
        Logger.debugTrace("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d, minutes: %d",
                schedule.getBusStopId(),
                schedule.getServiceNumber(),
                schedule.getDirection(),
                schedule.getVisit(),
                schedule.getMinutes());

        // Kept so the lambdas below refer to the service explicitly when they build intents,
        // notifications and broadcasts.
        final AlarmService service = this;

        // build the Bus Arrival Monitor
        final BusArrivalMonitor monitor = new BusArrivalMonitor(
                this,
                schedule,
                (monitorToCancel, result, failedAccessServicesOrErrorMessage) -> {

                    // Called once a monitor finishes; a result of 0 or more is read as minutes to
                    // arrival, a negative result as failure, with the third argument only used for
                    // analytics.
                    Logger.debugTrace("#: end monitoring: result: %d", result);

                    // Notification changes and removal from the list happen under the lock, so a
                    // concurrent cancel or new monitor sees a consistent list and count.
                    synchronized (monitors) {

                        NotificationManager notificationManager = getNotificationManager();

                        // clear the alert
                        notificationManager.cancel(monitorToCancel.getNotificationId());

                        // build an intent to launch the app when the notification is clicked
                        Intent onClickIntent = new Intent(service, SingBusActivity.class);
                        // The bus stop id in the action makes each stop's PendingIntent distinct;
                        // with the same request code 0 and no update flag, an equal intent would
                        // reuse an existing PendingIntent with its old busStopId extra.
                        onClickIntent.setAction("com.lorvavex.singbus.intent.action.VIEW_BUS_ARRIVAL" + monitorToCancel.getSchedule().getBusStopId());
                        onClickIntent.putExtra("busStopId", monitorToCancel.getSchedule().getBusStopId());
                        PendingIntent onClickPendingIntent = PendingIntent.getActivity(
                                service,
                                0,
                                onClickIntent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

                        NotificationCompat.Builder builder;
                        Notification notification;

                        String ticker;
                        String contentTitle;
                        String contentText;

                        // Example: result 5 picks msg_bus_b_arr_n_mins and formats it with the
                        // service number and 5; result 1 or 0 picks the singular
                        // msg_bus_b_arr_n_min.
                        if (result >= 0) {

                            ticker = String.format(
                                    service.getText(result > 1 ? R.string.msg_bus_b_arr_n_mins : R.string.msg_bus_b_arr_n_min).toString(),
                                    monitorToCancel.getSchedule().getServiceNumber(),
                                    result);
                            contentTitle = String.format(
                                    service.getText(R.string.msg_bus_b_arr).toString(),
                                    monitorToCancel.getSchedule().getServiceNumber());
                            contentText = String.format(
                                    service.getText(result > 1 ? R.string.msg_bus_arr_at_s_in_n_mins : R.string.msg_bus_arr_at_s_in_n_min).toString(),
                                    monitorToCancel.getSchedule().getBusStopId(),
                                    result);

                            ensureNotificationChannel(
                                    NOTIFICATION_CHANNEL_ID,
                                    getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));

                            // alert success
                            builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.singbus_white)
                                    .setTicker(ticker)
                                    .setContentTitle(contentTitle)
                                    .setContentText(contentText)
                                    .setContentIntent(onClickPendingIntent)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setAutoCancel(true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            } else {
                                builder.setPriority(Notification.PRIORITY_HIGH);
                            }

                            // The alert reuses the monitor's notification id, so it takes the
                            // place of the "alert set" notification cancelled above.
                            notification = builder.build();

                            // The flags are added to the built notification so the alert uses the
                            // default sound and vibration.
                            notification.defaults |= Notification.DEFAULT_SOUND;
                            notification.defaults |= Notification.DEFAULT_VIBRATE;

                            Logger.debugTrace("#: notifying success: %s", contentText);
                            notificationManager.notify(monitorToCancel.getNotificationId(), notification);

                            // Counted in analytics only after the success alert is posted.
                            Analytics.trackViewAlertEvent("Alert Success");
                        } else {

                            // Failure path: the alert names the bus and stop, and the sub text
                            // gives the reason as insufficient information.
                            String contentTitleBase = service.getText(R.string.msg_sorry).toString();

                            String tickerBase = String.format(
                                    service.getText(R.string.msg_unable_to_monitor_bus_b_at_stop_s).toString(),
                                    monitorToCancel.getSchedule().getServiceNumber(),
                                    monitorToCancel.getSchedule().getBusStopId());
                            String subText = service.getText(R.string.msg_due_to_insufficient_info).toString();

                            ensureNotificationChannel(
                                    NOTIFICATION_CHANNEL_ID,
                                    getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));

                            builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.singbus_white)
                                    .setTicker(tickerBase)
                                    .setContentTitle(contentTitleBase)
                                    .setContentText(tickerBase)
                                    .setSubText(subText)
                                    .setContentIntent(onClickPendingIntent)
                                    .setAutoCancel(true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            } else {
                                builder.setPriority(Notification.PRIORITY_HIGH);
                            }

                            // This builder sets no defaults, so sound and vibration come only from
                            // these flags.
                            notification = builder.build();
                            notification.defaults |= Notification.DEFAULT_SOUND;
                            notification.defaults |= Notification.DEFAULT_VIBRATE;

                            // play sound + vibrate
                            notificationManager.notify(monitorToCancel.getNotificationId(), notification);

                            Logger.debugTrace("#: notifying failure: %s", tickerBase);
                            // The failure detail from the monitor goes only to analytics, not into
                            // the notification text.
                            Analytics.trackViewAlertEvent("Alert Failed", failedAccessServicesOrErrorMessage);
                        }

                        Logger.debugTrace("#: removing monitoring: notification id: %d",
                                monitorToCancel.getNotificationId());
                        // Removed after notifying, so the summary count refreshed below no longer
                        // includes this monitor.
                        monitors.remove(monitorToCancel);

                        // The last finished monitor shuts everything down: stopForeground(true)
                        // also removes the summary notification, stopSelf ends the service and the
                        // wake lock is released; otherwise only the count is updated.
                        if (monitors.isEmpty()) {
                            // no more services to monitor
                            stopForeground(true);
                            stopSelf();
                            releaseWakeLock();
                        } else {
                            // update notification
                            refreshServiceNotification();
                        }
                    }
                });

        // check & prepare the monitor
        monitor.checkAndPrepare(checkedSchedule -> {

            // Minutes of -1 marks a schedule that could not be checked; then no monitor is added
            // and only the broadcast and analytics below run.
            if (checkedSchedule.getMinutes() != -1) {
                // schedule is valid

                boolean isStarting = false;
                synchronized (monitors) {
                    // add to list of monitored schedules
                    monitors.add(monitor);

                    // True only on the change from zero to one monitor, so foreground start and
                    // wake lock happen once per run of the service.
                    isStarting = monitors.size() == 1;
                }

                // The wake lock is taken before going foreground so the CPU keeps running for
                // monitoring while the screen is off.
                if (isStarting) {
                    // keep the CPU awake while monitoring
                    acquireWakeLock(getApplicationContext());

                    // start service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android Q upward a foreground service type is passed with the
                        // notification; older versions use the two-argument call.
                        service.startForeground(
                                NOTIFICATION_ID,
                                generateServiceNotification(),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        service.startForeground(NOTIFICATION_ID, generateServiceNotification());
                    }
                } else {
                    // update notification
                    refreshServiceNotification();
                }

                // build an intent to launch the app when the notification is clicked
                Intent onClickIntent = new Intent(service, SingBusActivity.class);
                onClickIntent.setAction("com.lorvavex.singbus.intent.action.VIEW_BUS_ARRIVAL" + checkedSchedule.getBusStopId());
                onClickIntent.putExtra("busStopId", checkedSchedule.getBusStopId());
                PendingIntent onClickPendingIntent = PendingIntent.getActivity(
                        service,
                        0,
                        onClickIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

                // build Intent for cancel button
                Intent alertCancelIntent = new Intent(service, AlarmService.class);
                // Every cancel button uses request code 0 with FLAG_UPDATE_CURRENT, so without the
                // notification id suffix a newer button would overwrite the extras of an older one
                // and cancel the wrong schedule.
                alertCancelIntent.setAction(ACTION_CANCEL_MONITOR + monitor.getNotificationId());
                alertCancelIntent.putExtra("busStopId", checkedSchedule.getBusStopId());
                alertCancelIntent.putExtra("serviceNumber", checkedSchedule.getServiceNumber());
                alertCancelIntent.putExtra("direction", checkedSchedule.getDirection());
                alertCancelIntent.putExtra("visit", checkedSchedule.getVisit());
                // Minutes are not put in the cancel intent; cancelMonitor matches without them.
                PendingIntent alertCancelPendingIntent = PendingIntent.getService(
                        service,
                        0,
                        alertCancelIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                // notification
                Logger.debug("#: sending notification: id: %s", monitor.getNotificationId());

                String ticker = String.format(
                        service.getText(R.string.msg_alert_set_for_bus_b_at_stop_s).toString(),
                        checkedSchedule.getServiceNumber(),
                        checkedSchedule.getBusStopId());
                String contentTitle = String.format(
                        service.getText(R.string.msg_alert_for_bus_b).toString(),
                        checkedSchedule.getServiceNumber());
                // Formatted with the bus stop id and the checked minutes.
                String contentText = String.format(
                        service.getText(R.string.msg_bus_stop_s_n_min_ber_arr).toString(),
                        checkedSchedule.getBusStopId(),
                        checkedSchedule.getMinutes());

                ensureNotificationChannel(NOTIFICATION_CHANNEL_ID,
                        getString(NOTIFICATION_CHANNEL_NAME_RESOURCE_ID));

                // Ongoing with its own cancel action, and kept until the monitor ends and its
                // callback replaces it with the result.
                NotificationCompat.Builder alertRegisteredNotificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.alarm_shadow)
                        .setTicker(ticker)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(onClickPendingIntent)
                        .addAction(R.mipmap.close, service.getText(R.string.action_cancel_alert), alertCancelPendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alertRegisteredNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                } else {
                    alertRegisteredNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                }

                Notification alertRegisteredNotification = alertRegisteredNotificationBuilder.build();

                // Posted under the monitor's own id, which the finish callback later cancels and
                // reuses for the result alert.
                getNotificationManager().notify(monitor.getNotificationId(), alertRegisteredNotification);

                // start the monitor
                monitor.startMonitoring();
            }

            // send a broadcast intent to notify a change in schedule
            Intent outputIntent = new Intent();
            // Sent for both accepted and rejected schedules; a rejected one carries minutes -1 and
            // the check's message.
            outputIntent.setAction(ACTION_MONITOR);
            outputIntent.putExtra("busStopId", checkedSchedule.getBusStopId());
            outputIntent.putExtra("serviceNumber", checkedSchedule.getServiceNumber());
            outputIntent.putExtra("direction", checkedSchedule.getDirection());
            outputIntent.putExtra("visit", checkedSchedule.getVisit());
            outputIntent.putExtra("minutes", checkedSchedule.getMinutes());
            outputIntent.putExtra("message", checkedSchedule.getMessage());

            // A local broadcast stays inside the app; AlarmManager's receiver listens for
            // ACTION_MONITOR and hands a Schedule built from these extras to its listener.
            LocalBroadcastManager.getInstance(service).sendBroadcast(outputIntent);

            Analytics.trackViewAlertEvent(
                    "Set Alert",
                    checkedSchedule.getMinutes() != -1 ? "Success" : "Failed");
        });
    }

    /**
     * Stops monitoring for a specific schedule provided
     *
     * @param schedule Schedule to stop monitoring
     */
    public void cancelMonitor(Schedule schedule) {
        Logger.debug("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d",
                schedule.getBusStopId(),
                schedule.getServiceNumber(),
                schedule.getDirection(),
                schedule.getVisit());

        // locate the matching scheduled service
        BusArrivalMonitor matchingMonitor = null;

        // Search, removal and the stop decision share one lock, so a finishing monitor cannot
        // remove itself between these steps.
        synchronized (monitors) {

            for (BusArrivalMonitor monitor : monitors) {
                Schedule monitorSchedule = monitor.getSchedule();
                // Minutes are left out of the match, so a cancel intent from the notification
                // button, which carries none, still finds its monitor; only the first match is
                // cancelled.
                if (monitorSchedule.getBusStopId().equals(schedule.getBusStopId()) &&
                        monitorSchedule.getServiceNumber().equals(schedule.getServiceNumber()) &&
                        monitorSchedule.getDirection().equals(schedule.getDirection()) &&
                        monitorSchedule.getVisit() == schedule.getVisit()) {
                    matchingMonitor = monitor;
                    break;
                }
            }

            // stop and clear the matching monitor
            if (matchingMonitor != null) {
                Logger.debug("#: cancelling monitor..");
                // Stopped before removal so the monitor ends its own work as well as leaving the
                // list.
                matchingMonitor.stopMonitoring();

                // clear the alert
                getNotificationManager().cancel(matchingMonitor.getNotificationId());

                monitors.remove(matchingMonitor);

                Analytics.trackViewAlertEvent("Clear Alert");
            } else {
                Logger.warn("#: schedule not found");
            }

            // Runs whether or not a match was found, so a cancel for an unknown schedule with
            // nothing monitored still stops the service, and releaseWakeLock then logs that no
            // lock was held.
            if (monitors.isEmpty()) {
                // no more services to monitor
                stopForeground(true);
                stopSelf();
                releaseWakeLock();
            } else {
                // update notification
                refreshServiceNotification();
            }
        }
    }

    /**
     * Stops monitoring for all schedules being monitored
     */
    public void cancelAllMonitors() {
        Logger.debug("#: invoked");

        NotificationManager notificationManager = getNotificationManager();

        synchronized (monitors) {
            // Each monitor is stopped and its own notification removed; the summary notification
            // goes with stopForeground below.
            for (BusArrivalMonitor monitor : monitors) {
                // stop each monitor
                monitor.stopMonitoring();

                // clear the alert
                notificationManager.cancel(monitor.getNotificationId());
            }

            // Cleared after the loop, since removing items while iterating the list would throw.
            monitors.clear();
        }

        Analytics.trackViewAlertEvent("Clear All Alerts");

        // Shutdown happens unconditionally, even if the list was already empty.
        stopForeground(true);
        stopSelf();
        releaseWakeLock();
    }

    /**
     * Checks the status of an existing scheduled provided
     *
     * @param schedule Schedule to check
     */
    public void checkSchedule(Schedule schedule) {
        Logger.debug("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d",
                schedule.getBusStopId(),
                schedule.getServiceNumber(),
                schedule.getDirection(),
                schedule.getVisit());

        // locate the matching scheduled service
        synchronized (monitors) {
            for (BusArrivalMonitor monitor : monitors) {
                Schedule monitorSchedule = monitor.getSchedule();
                // Same matching rule as cancelMonitor: stop, service number, direction and visit,
                // with minutes ignored.
                if (monitorSchedule.getBusStopId().equals(schedule.getBusStopId()) &&
                        monitorSchedule.getServiceNumber().equals(schedule.getServiceNumber()) &&
                        monitorSchedule.getDirection().equals(schedule.getDirection()) &&
                        monitorSchedule.getVisit() == schedule.getVisit()) {
                    Logger.debug("#: schedule found");

                    // send a broadcast intent to notify a change in schedule
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(ACTION_CHECK_SCHEDULE);
                    outputIntent.putExtra("busStopId", monitorSchedule.getBusStopId());
                    outputIntent.putExtra("serviceNumber", monitorSchedule.getServiceNumber());
                    outputIntent.putExtra("direction", monitorSchedule.getDirection());
                    outputIntent.putExtra("visit", monitorSchedule.getVisit());
                    // Reports the minutes stored on the live monitor, not those in the request.
                    outputIntent.putExtra("minutes", monitorSchedule.getMinutes());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
                    // Returning here leaves the synchronized block, which releases the lock, and
                    // skips the not-found broadcast.
                    return;
                }
            }
        }

        Logger.debug("#: schedule not found");

        // send a broadcast intent to notify a change in schedule
        Intent outputIntent = new Intent();
        outputIntent.setAction(ACTION_CHECK_SCHEDULE);
        outputIntent.putExtra("busStopId", schedule.getBusStopId());
        outputIntent.putExtra("serviceNumber", schedule.getServiceNumber());
        outputIntent.putExtra("direction", schedule.getDirection());
        outputIntent.putExtra("visit", schedule.getVisit());
        // Minutes -1 tells the receiver the schedule is not being monitored, the same value used
        // when a new schedule is rejected.
        outputIntent.putExtra("minutes", -1);

        LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
    }

    /**
     * Acquires a wakelock for the Service Context
     */
    private static void acquireWakeLock(Context context) {
        try {
            Logger.debugTrace("#: acquiring wake lock..");

            // A lock that is already held is left as it is and only logged, so repeated calls
            // never stack acquisitions.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps only the CPU running; the screen and keyboard may
                // still turn off.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_NAME);
                // Acquired with no timeout, so it stays held until releaseWakeLock is called.
                wakeLock.acquire();

                Logger.debugTrace("#: wake lock acquired");
            } else {
                Logger.error("#: wake lock already acquired.");
            }
        } catch (Exception exception) {
            Logger.error(exception);
        }
    }

    /**
     * Releases the wakelock from the Service Context
     */
    private static void releaseWakeLock() {
        try {
            Logger.debugTrace("#: releasing wake lock..");

            if (wakeLock != null) {
                wakeLock.release();

                Logger.debugTrace("#: wake lock released");

                // Cleared so the next acquireWakeLock creates and acquires a new lock instead of
                // logging that one is held.
                wakeLock = null;
            } else {
                // Reached when the service stops with no lock held, for example after a cancel
                // while nothing was monitored.
                Logger.error("#: wake lock not acquired.");
            }
        } catch (Exception exception) {
            Logger.error(exception);
        }
    }

}
