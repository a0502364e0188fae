/*
 * Watches one bus service at one stop and tells a listener when a bus is due within the schedule's
 * lead time. checkAndPrepare fetches arrivals once and picks which of up to three estimated buses
 * to track. It stores thresholdTime, expectedTime and counterModulo, then writes a message or
 * minutes of -1 into the Schedule. startMonitoring hands this Runnable to a TimerClock, and run()
 * lets only every counterModulo-th tick through. Each tick that passes fetches arrivals again and
 * either ends monitoring through OnBusArrivalEndMonitoring or retunes counterModulo. If
 * checkAndPrepare never ran, thresholdTime and expectedTime stay null, so neither the threshold
 * filter nor the expiry check applies.
 */
package com.lorvavex.singbus.domain.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.arrival.BusArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.util.TimerClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusArrivalMonitor implements Runnable {

    /**
     * Shared across instances: each constructor takes the current value and then increments it, so
     * the first monitor gets 102 and the second 103.
     */
    private static int nextNotificationId = 102;

    private Context context;
    private TimerClock clock;
    private Schedule schedule;
    private OnBusArrivalEndMonitoring onBusArrivalEndMonitoring;
    /**
     * Counts ticks since construction or since the last checkAndPrepare; run() fetches only when
     * it is a multiple of counterModulo.
     */
    private int counter;
    /**
     * Fetch every 1st, 2nd or 3rd tick, chosen from how close the tracked bus is to the schedule's
     * minutes.
     */
    private int counterModulo;
    /**
     * Arrivals earlier than this are skipped by the second pass of monitor() and by the
     * counterModulo retuning in run(); null means no bus is skipped.
     */
    private Date thresholdTime;
    /**
     * Estimated arrival of the tracked bus; run() uses it to give up once the service has vanished
     * from the feed for too long.
     */
    private Date expectedTime;
    private final int notificationId;

    /**
     * Minutes past expectedTime, with no matching feed entry, before monitoring ends as expired.
     */
    private static final int MINUTES_EXPIRY_THRESHOLD = 15;
    /**
     * If arrival minutes minus schedule minutes is at most 2, every tick fetches; at most 5, every
     * 2nd tick; otherwise every 3rd. Example: schedule 5, bus in 9 gives a gap of 4, so modulo 2.
     */
    private static final int MINUTES_NEAR_THRESHOLD = 2;
    private static final int MINUTES_FAR_THRESHOLD = 5;

    public int getNotificationId() {
        return notificationId;
    }

    public interface OnBusArrivalEndMonitoring {
        /**
         * Called after the clock is cancelled: minutes is -1 with a reason when no bus qualified,
         * or the bus's arrival minutes (never below 0) with a null reason on a hit.
         */
        void onEndMonitoring(BusArrivalMonitor sender, int minutes, String reason);
    }

    public BusArrivalMonitor(Context context, Schedule schedule, OnBusArrivalEndMonitoring listener) {
        this.context = context;
        clock = new TimerClock();
        this.schedule = schedule;
        this.onBusArrivalEndMonitoring = listener;
        notificationId = nextNotificationId;
        // Starts slow (every 3rd tick) until checkAndPrepare or run() retunes it.
        counterModulo = 3;
        counter = 0;
        nextNotificationId++;

    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * With counterModulo still at 3 and counter at 0, the first two ticks return early and the
     * first fetch happens on the third; after checkAndPrepare set it to 1, the first tick fetches.
     */
    public void startMonitoring() {
        // A very fast first trigger!
        clock.schedule(this, 0, 0, 10000L);

        schedule.setSkipReadings(0);
    }

    public void stopMonitoring() {
        Logger.debug("#: clock cancelled for service %s stop %s", schedule.getServiceNumber(), schedule.getBusStopId());
        clock.cancel();
    }

    @Override
    public void run() {

        try {
            Logger.debugTrace("#: triggered: %s %s %d %d", schedule.getBusStopId(),schedule.getServiceNumber() ,counter, counterModulo);

            // Tick gate: with modulo 2, counter values 1 and 3 return here, and 2 and 4 go on to
            // fetch.
            counter++;
            if (counter % counterModulo != 0) {
                return;
            }

            Logger.debugTrace("#: monitoring %s %s Tt: %s..", schedule.getBusStopId(), schedule.getServiceNumber(), thresholdTime);

            final BusArrivalMonitor monitor = this;

            // The fetch is started from the main thread by posting to its Looper, so the callback
            // work below runs after run() has returned.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = () -> DataMall.asyncGetBusArrivalInfo(context, schedule.getBusStopId(), schedule.getServiceNumber(), info -> {

                Logger.debugTrace("#: receiving data..");

                // Check for my bus.

                BusServiceArrivalInfo myArrivalInfo = null;

                if (!info.hasError()) {
                    for (BusServiceArrivalInfo item : info.getArrivalInfo()) {

                        Logger.debugTrace("#: checking %s:%s %s:%s %d:%d",
                                item.getBusService().getServiceNumber(),
                                schedule.getServiceNumber(),
                                item.getDirection(),
                                schedule.getDirection(),
                                item.getVisit(),
                                schedule.getVisit());

                        // A feed entry matches on equal service number and equal visit; a null
                        // direction in the feed matches any scheduled direction. The first match
                        // wins.
                        if (item.getBusService().getServiceNumber().equals(schedule.getServiceNumber()) &&
                                (item.getDirection() == null || item.getDirection().equals(schedule.getDirection())) &&
                                item.getVisit() == schedule.getVisit()) {
                            myArrivalInfo = item;
                            break;
                        }
                    }
                }

                if (myArrivalInfo != null) {

                    // Any status other than "In Operation" or "Not In Operation" on a matched
                    // entry does nothing, and the next tick tries again.
                    if ("In Operation".equals(myArrivalInfo.getStatus())) {

                        // An in operation bus for this bus number.

                        List<BusArrivalInfo> arrivalTimes = new ArrayList<>(3);

                        // Only buses with an estimate are collected, kept in feed order: next,
                        // subsequent, third.
                        if (myArrivalInfo.getNextBus().getArrivalTime() != null) {
                            arrivalTimes.add(myArrivalInfo.getNextBus());
                        }
                        if (myArrivalInfo.getSubsequentBus().getArrivalTime() != null) {
                            arrivalTimes.add(myArrivalInfo.getSubsequentBus());
                        }

                        if (myArrivalInfo.getThirdBus().getArrivalTime() != null) {
                            arrivalTimes.add(myArrivalInfo.getThirdBus());
                        }

                        // The service runs but has no estimates left, so monitoring ends with -1
                        // and "No Bus".
                        if (arrivalTimes.isEmpty()) {

                            // No more arrivals

                            clock.cancel();
                            Logger.debugTrace("#: no more bus to monitor!");

                            if (onBusArrivalEndMonitoring != null) {
                                onBusArrivalEndMonitoring.onEndMonitoring(monitor, -1, "No Bus");
                            }

                        } else {

                            // Monitor

                            int minutes = monitor(arrivalTimes, info.getReferenceTime());
                            // Negative means no bus qualified yet. The rate is retuned from the
                            // first bus not before thresholdTime; if every bus is earlier,
                            // counterModulo stays as it was.
                            if (minutes < 0) {

                                // Adjust counter modulo.
                                BusArrivalInfo nextArrivalInfo = null;
                                for (BusArrivalInfo item : arrivalTimes) {
                                    if (thresholdTime != null && item.getArrivalTime().getTime() < thresholdTime.getTime()) {
                                        continue;
                                    }

                                    nextArrivalInfo = item;
                                    break;
                                }

                                if (nextArrivalInfo != null) {
                                    if ((nextArrivalInfo.getArrivalTimeInMinutes() - schedule.getMinutes()) <= MINUTES_NEAR_THRESHOLD) {
                                        counterModulo = 1;
                                    } else if ((nextArrivalInfo.getArrivalTimeInMinutes() - schedule.getMinutes()) <= MINUTES_FAR_THRESHOLD) {
                                        counterModulo = 2;
                                    } else {
                                        counterModulo = 3;
                                    }

                                    Logger.debugTrace("#: setting counter modulo to %d", counterModulo);
                                }

                            } else {

                                // A bus qualified, so monitoring ends and its minutes are reported
                                // with no reason.
                                clock.cancel();

                                if (onBusArrivalEndMonitoring != null) {
                                    onBusArrivalEndMonitoring.onEndMonitoring(monitor, minutes, null);
                                }
                            }
                        }

                    } else if ("Not In Operation".equals(myArrivalInfo.getStatus())) {
                        // Not operating anymore.
                        clock.cancel();

                        if (onBusArrivalEndMonitoring != null) {
                            onBusArrivalEndMonitoring.onEndMonitoring(monitor, -1, "Not in Operation");
                        }
                    }

                } else {

                    // Check expiry (if the expected time is too early, stop monitor)

                    if (expectedTime != null && expectedTime.getTime() + (MINUTES_EXPIRY_THRESHOLD * 60000) < TimeHelper.getCurrentTime().getTime()) {
                        clock.cancel();

                        if (onBusArrivalEndMonitoring != null) {
                            onBusArrivalEndMonitoring.onEndMonitoring(monitor, -1, "Invalid Status Expired");
                        }
                    }

                }
            });
            mainHandler.post(myRunnable);

        } catch (Exception e) {
            // This only covers the gate and the post; exceptions inside the posted callback happen
            // later, outside this try.
            Analytics.trackException(e);
        }

    }

    /**
     * Fetches once and prepares the tracking state, then calls the listener exactly once per path
     * unless an exception occurs, in which case it is only tracked. Failure paths set minutes to
     * -1 and a message. Success keeps minutes and sets a message only when an earlier bus is being
     * skipped.
     */
    public void checkAndPrepare(final OnCheckScheduleReadyListener listener) {

        DataMall.asyncGetBusArrivalInfo(context, schedule.getBusStopId(), schedule.getServiceNumber(), info -> {
                    try {
                        // Check for my bus.

                        BusServiceArrivalInfo myArrivalInfo = null;

                        if (!info.hasError()) {
                            for (BusServiceArrivalInfo item : info.getArrivalInfo()) {

                                Logger.debug("#: checking %s:%s %s:%s %d:%d",
                                        item.getBusService().getServiceNumber(),
                                        schedule.getServiceNumber(),
                                        item.getDirection(),
                                        schedule.getDirection(),
                                        item.getVisit(),
                                        schedule.getVisit());

                                if (item.getBusService().getServiceNumber().equals(schedule.getServiceNumber()) &&
                                        (item.getDirection() == null || item.getDirection().equals(schedule.getDirection())) &&
                                        item.getVisit() == schedule.getVisit()) {
                                    myArrivalInfo = item;
                                    break;
                                }
                            }
                        }

                        if (myArrivalInfo != null) {

                            // Both non-operating statuses end preparation here, but they use
                            // different messages.
                            if ("Not In Operation".equals(myArrivalInfo.getStatus())) {
                                Logger.debug("#: bus is not in operation");
                                schedule.setMessage(context.getText(R.string.msg_bus_not_in_operation).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;

                            } else if (!"In Operation".equals(myArrivalInfo.getStatus())) {

                                Logger.debug("#: bus is not in operation");
                                schedule.setMessage(context.getText(R.string.msg_no_est_timing_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }

                            // Without an estimate for the next bus there is nothing to compare
                            // against, even if later buses have one.
                            if (myArrivalInfo.getNextBus().getArrivalTime() == null) {

                                Logger.debug("#: bus does not have estimation for first reading");
                                schedule.setMessage(context.getText(R.string.msg_no_est_timing_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;

                            }

                            // Allow scheduled timing + 30 secs.
                            long scheduledTiming = info.getReferenceTime().getTime() + (schedule.getMinutes() * 60000L) + 30000L;

                            // Determine threshold time.

                            BusArrivalInfo thresholdTimeArrivalInfo;

                            // The first bus arriving at or after scheduledTiming is tracked. If it
                            // is the next bus there is no earlier bus to skip, so thresholdTime is
                            // null. Otherwise the threshold is the midpoint between the tracked
                            // bus and the one before it.
                            if (myArrivalInfo.getNextBus().getArrivalTime().getTime() >= scheduledTiming) {
                                thresholdTimeArrivalInfo = myArrivalInfo.getNextBus();
                                thresholdTime = null;

                            } else if (myArrivalInfo.getSubsequentBus().getArrivalTime() != null &&
                                    myArrivalInfo.getSubsequentBus().getArrivalTime().getTime() >= scheduledTiming) {

                                thresholdTimeArrivalInfo = myArrivalInfo.getSubsequentBus();
                                thresholdTime = getThresholdTime(myArrivalInfo.getNextBus().getArrivalTime(), myArrivalInfo.getSubsequentBus().getArrivalTime());

                            } else if (myArrivalInfo.getThirdBus().getArrivalTime() != null &&
                                    myArrivalInfo.getThirdBus().getArrivalTime().getTime() >= scheduledTiming) {

                                thresholdTimeArrivalInfo = myArrivalInfo.getThirdBus();

                                if (myArrivalInfo.getSubsequentBus().getArrivalTime() != null) {

                                    // Use 2nd and 3rd bus.
                                    thresholdTime = getThresholdTime(myArrivalInfo.getSubsequentBus().getArrivalTime(), myArrivalInfo.getThirdBus().getArrivalTime());

                                } else {
                                    // Use first and 3rd
                                    thresholdTime = getThresholdTime(myArrivalInfo.getNextBus().getArrivalTime(), myArrivalInfo.getThirdBus().getArrivalTime());
                                }

                            } else {

                                Logger.debug("#: all timings had passed scheduled timing");
                                schedule.setMessage(context.getText(R.string.msg_insufficient_data_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }

                            // Clamps the midpoint so it is never later than scheduledTiming.
                            // Example: minutes 5, next bus at +3 min, subsequent at +11 min: the
                            // midpoint is +7, min(5.5, 7) gives +5.5, so the +3 bus is ignored.
                            if (thresholdTime != null) {
                                // Use the earliest time for check (maybe threshold time by calculation)
                                thresholdTime = new Date(Math.min(scheduledTiming, thresholdTime.getTime()));
                            }

                            expectedTime = thresholdTimeArrivalInfo.getArrivalTime();

                            // Same banding as in run(), but based on the tracked bus rather than
                            // the first bus past the threshold.
                            if ((thresholdTimeArrivalInfo.getArrivalTimeInMinutes() - schedule.getMinutes()) <= MINUTES_NEAR_THRESHOLD) {
                                counterModulo = 1;
                            } else if ((thresholdTimeArrivalInfo.getArrivalTimeInMinutes() - schedule.getMinutes()) <= MINUTES_FAR_THRESHOLD) {
                                counterModulo = 2;
                            } else {
                                counterModulo = 3;
                            }

                            // Resets the gate so the new modulo counts from the first tick after
                            // preparation.
                            counter = 0;

                            if (thresholdTime != null) {

                                // Picks the singular or plural text by minutes > 1 and formats
                                // minutes into it.
                                String message = schedule.getMinutes() > 1 ?
                                        context.getText(R.string.msg_next_bus_arr_earlier_than_n_mins).toString() :
                                        context.getText(R.string.msg_next_bus_arr_earlier_than_n_min).toString();
                                schedule.setMessage(String.format(message, schedule.getMinutes()));
                            }

                            listener.onCheckScheduleReady(schedule);

                        } else {

                            // A fetch error or no matching entry both end here.
                            Logger.debug("#: fail to read data");
                            schedule.setMessage(context.getText(R.string.msg_insufficient_data_for_monitoring).toString());
                            schedule.setMinutes(-1);
                            listener.onCheckScheduleReady(schedule);
                        }

                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
        );
    }


    /**
     * Midpoint of two times, with integer division dropping any odd millisecond. Example: t1 at 0
     * and t2 at 8 minutes give 4 minutes.
     */
    private static Date getThresholdTime(Date t1, Date t2) {
        return new Date(t1.getTime() + (t2.getTime() - t1.getTime()) / 2);

    }

    /**
     * Returns the arrival minutes (clamped to 0) of the first qualifying bus, or -1. sb only
     * builds the log text.
     */
    private int monitor(List<BusArrivalInfo> arrivalTimes, Date referenceTime) {

        StringBuilder sb = new StringBuilder();
        for (BusArrivalInfo info : arrivalTimes) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(info.getArrivalTimeInMinutes());
            sb.append("min");
        }

        for (BusArrivalInfo info : arrivalTimes) {

            // First pass ("blunt"): any bus estimated inside [reference + minutes, reference +
            // minutes + 30 s] qualifies, even one before thresholdTime.
            if (info.getArrivalTime().getTime() >= referenceTime.getTime() + (schedule.getMinutes() * 60000L) &&
                    info.getArrivalTime().getTime() <= referenceTime.getTime() + (schedule.getMinutes() * 60000L) + 30000L) {
                Logger.debug("#: checking bus %s timing: %d against [%s] (blunt check) arriving in %d minutes!", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString(), info.getArrivalTimeInMinutes());
                return Math.max(info.getArrivalTimeInMinutes(), 0);
            }
        }


        // Second pass: the first bus not before thresholdTime that arrives no later than the
        // window's end qualifies, however early it is. Example: minutes 5 and a bus at +4 min
        // returns 4 unless it is below the threshold.
        for (BusArrivalInfo info : arrivalTimes) {
            if (thresholdTime != null && info.getArrivalTime().getTime() < thresholdTime.getTime()) {
                sb.append(" FailThreshold");
                continue;
            }

            if (info.getArrivalTime().getTime() <= referenceTime.getTime() + (schedule.getMinutes() * 60000L) + 30000L) {
                Logger.debug("#: checking bus %s timing: %d against [%s] arriving in %d minutes!", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString(), info.getArrivalTimeInMinutes());
                return Math.max(info.getArrivalTimeInMinutes(), 0);
            }

            sb.append(" TimeNotReach");
        }

        Logger.debug("#: checking bus %s timing: %d against [%s], not arriving yet..", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString());

        return -1;
    }

}
