/*
 * Drives timed refreshes of bus arrival data for one activity. resume posts a first run 200 ms
 * later on a Handler, then starts repeats on a TimerClock at an interval read from the
 * refresh-frequency preference. Each repeat is moved onto the UI thread. pause cancels both the
 * pending first run and the timer, and isActive reports whether the timer is running. While the
 * timer runs, a further resume call is ignored, so callers pair each resume with a pause.
 */
package com.lorvavex.singbus.domain.models;

import android.app.Activity;
import android.os.Handler;

import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimerClock;

import java.util.TimerTask;

public class BusTimingRefreshModel {
    private final Activity activity;
    private final TimerClock timer;
    private Handler handler;

    public BusTimingRefreshModel(Activity activity) {
        this.activity = activity;
        this.timer = new TimerClock();
    }

    public boolean isActive(){
        return timer.isRunning();
    }

    public void resume(final Runnable runnable){
        resume(runnable, runnable);
    }

    /**
     * Either runnable may be null. A null first runnable skips the instant run. A null second
     * runnable skips scheduling, so the timer stays stopped and isActive stays false.
     */
    public void resume(final Runnable runnable, final Runnable onSubsequentRun) {
        try {
            // Blocks a second schedule, which would otherwise double every refresh.
            if (timer.isRunning()) {
                Logger.warn("#: nested call detected, ignored");
                return;
            }

            long milliseconds;
            // "low" and any unknown value fall to the 30 s default. For example, "medium" gives 20
            // * 1000 = 20000 ms.
            switch (Preferences.getBusArrivalRefreshFrequency(activity)) {
                case "high":
                    // Every 10 seconds
                    milliseconds = 10 * 1000;
                    break;
                case "medium":
                    // Every 20 seconds
                    milliseconds = 20 * 1000;
                    break;
                case "low":
                default:
                    // Every 30 seconds
                    milliseconds = 30 * 1000;
                    break;
            }

            Logger.debug("#: scheduled auto refresh at interval of %ds", milliseconds / 1000);


            if (runnable != null) {
                // Do the first instant refresh
                handler = new Handler();
                handler.postDelayed(() -> {
                    try {
                        Logger.debug("#: triggering first refresh..");
                        runnable.run();
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }, 200);
            }


            if (onSubsequentRun != null) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick is posted to the UI thread so the callback can touch views.
                        // Failures are reported to analytics and do not stop the timer.
                        activity.runOnUiThread(() -> {
                            try {
                                Logger.debug("#: triggering refresh..");
                                onSubsequentRun.run();
                            } catch (Exception e) {
                                Analytics.trackException(e);
                            }
                        });
                    }
                }, milliseconds, 0, milliseconds);
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public void pause(){
        if (handler != null) {
            // A null token removes every pending post on this handler, including a first run that
            // has not fired yet.
            handler.removeCallbacksAndMessages(null);
        }
        if (timer.isRunning()) {
            timer.cancel();
            Logger.debug("#: auto refresh paused");
        }
    }
}
