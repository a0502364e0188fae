package com.lorvavex.singbus.domain.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;

/**
 * All requests to the {@link AlarmService} to monitor or cancel alerts, or check schedules,
 * need to pass through this manager.
 * <p>
 * All the other activities that use the alarms indirectly, through this
 * AlarmManager class, must register to its Broadcast Receiver for the different ACTIONs
 * that the AlarmService Broadcasts.
 */
public class AlarmManager {

    /**
     * One shared listener for every caller. Each call to monitor or checkSchedule replaces it, so
     * only the most recent caller is told about the next broadcast, whichever action that
     * broadcast carries.
     */
    private static OnCheckScheduleReadyListener onCheckScheduleReadyListener = null;

    /**
     * Set by registerReceiver and cleared by unregisterReceiver. Null means no receiver is
     * registered through this class.
     */
    private static AlarmServiceReceiver alarmServiceReceiver = null;

    /**
     * Starts monitoring the Bus Arrival for a specified bus service and stop
     *
     * @param context                      Application context
     * @param schedule                     Schedule to be monitored
     * @param onCheckScheduleReadyListener Listener to be informed when the schedule can be monitored
     */
    public static void monitor(
            final Context context,
            Schedule schedule,
            final OnCheckScheduleReadyListener onCheckScheduleReadyListener) {
        try {
            // The listener is stored before the service is started so that it is already in place
            // when the ACTION_MONITOR reply is broadcast.
            AlarmManager.onCheckScheduleReadyListener = onCheckScheduleReadyListener;

            // launch the service
            Intent intent = new Intent(context, AlarmService.class);
            intent.setAction(AlarmService.ACTION_MONITOR);
            // These extra keys must match the ones read by AlarmService.populateSchedule, or the
            // service sees null strings and the default value 1.
            intent.putExtra("busStopId", schedule.getBusStopId());
            intent.putExtra("serviceNumber", schedule.getServiceNumber());
            intent.putExtra("direction", schedule.getDirection());
            intent.putExtra("visit", schedule.getVisit());
            intent.putExtra("minutes", schedule.getMinutes());

            Logger.debug("AlarmManager: starting service ..");
            context.startService(intent);
        } catch (Exception exception) {
            // Failures are only reported to analytics. The caller gets no signal, and the listener
            // set above stays in place.
            Analytics.trackException(exception);
        }
    }

    /**
     * Stops monitoring the Bus Arrival for a specified bus service and stop
     *
     * @param context  Application context
     * @param schedule Schedule to be removed
     */
    public static void cancelMonitor(Context context, Schedule schedule) {
        try {
            // launch the service
            Intent intent = new Intent(context, AlarmService.class);
            intent.setAction(AlarmService.ACTION_CANCEL_MONITOR);
            intent.putExtra("busStopId", schedule.getBusStopId());
            intent.putExtra("serviceNumber", schedule.getServiceNumber());
            intent.putExtra("direction", schedule.getDirection());
            // The service ignores minutes when it looks for the monitor to cancel. It matches only
            // on stop, service number, direction and visit.
            intent.putExtra("visit", schedule.getVisit());
            intent.putExtra("minutes", schedule.getMinutes());

            context.startService(intent);
        } catch (Exception exception) {
            Analytics.trackException(exception);
        }
    }

    /**
     * Checks the status of an existing schedule
     *
     * @param context                      Application context
     * @param schedule                     Schedule to be checked
     * @param onCheckScheduleReadyListener Listener to be informed
     */
    public static void checkSchedule(
            final Context context,
            final Schedule schedule,
            final OnCheckScheduleReadyListener onCheckScheduleReadyListener) {
        try {
            AlarmManager.onCheckScheduleReadyListener = onCheckScheduleReadyListener;

            // launch the service
            Intent intent = new Intent(context, AlarmService.class);
            intent.setAction(AlarmService.ACTION_CHECK_SCHEDULE);
            intent.putExtra("busStopId", schedule.getBusStopId());
            intent.putExtra("serviceNumber", schedule.getServiceNumber());
            intent.putExtra("direction", schedule.getDirection());
            // No minutes extra is sent here. The reply carries the monitored minutes, or -1 when
            // no matching monitor exists.
            intent.putExtra("visit", schedule.getVisit());

            context.startService(intent);
        } catch (Exception exception) {
            Analytics.trackException(exception);
        }
    }

    /**
     * Registers to all broadcasts from the AlarmService
     *
     * @param context Activity context
     */
    public static void registerReceiver(Activity context) {
        try {
            alarmServiceReceiver = new AlarmServiceReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // Only MONITOR and CHECK_SCHEDULE replies are relayed. The service never broadcasts
            // back for cancel actions.
            intentFilter.addAction(AlarmService.ACTION_MONITOR);
            intentFilter.addAction(AlarmService.ACTION_CHECK_SCHEDULE);

            // Local broadcasts are delivered only within this app's process.
            LocalBroadcastManager.getInstance(context).registerReceiver(alarmServiceReceiver, intentFilter);
        } catch (Exception exception) {
            Analytics.trackException(exception);
        }
    }

    /**
     * Unregisters from any broadcasts from the AlarmService
     *
     * @param context Context of the caller
     */
    public static void unregisterReceiver(Activity context) {
        try {
            if (alarmServiceReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(alarmServiceReceiver);
                // Cleared so that a second unregister call does nothing.
                alarmServiceReceiver = null;
            }
        } catch (Exception exception) {
            Analytics.trackException(exception);
        }
    }

    /**
     * Builds the Schedule class from a given Intent
     *
     * @param intent Intent where properties are set
     * @return Schedule
     */
    private static Schedule populateSchedule(Intent intent) {
        Schedule schedule = new Schedule();

        schedule.setBusStopId(intent.getStringExtra("busStopId"));
        schedule.setServiceNumber(intent.getStringExtra("serviceNumber"));
        schedule.setDirection(intent.getStringExtra("direction"));
        // Visit and minutes fall back to 1 when the extra is absent. Message is null on
        // CHECK_SCHEDULE replies because the service adds it only to MONITOR replies.
        schedule.setVisit(intent.getIntExtra("visit", 1));
        schedule.setMinutes(intent.getIntExtra("minutes", 1));
        schedule.setMessage(intent.getStringExtra("message"));

        return schedule;
    }

    /**
     * Receives all the broadcast information from the {@link AlarmService} and relays
     * the schedule status to the interested UI activities.
     */
    public static class AlarmServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            try {

                if (onCheckScheduleReadyListener != null) {
                    onCheckScheduleReadyListener.onCheckScheduleReady(populateSchedule(intent));
                }
            } catch (Exception exception) {
                Analytics.trackException(exception);
            }
        }
    }
}
