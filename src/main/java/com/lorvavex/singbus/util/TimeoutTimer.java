/*
 * Extends java.util.Timer with a one-shot timeout that sets a flag and then runs an optional task.
 * Exceptions from the task or from cancelling are reported to analytics instead of being thrown.
 */
package com.lorvavex.singbus.util;

import com.lorvavex.singbus.domain.Analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer implementation that support check on timeout
 */
public final class TimeoutTimer extends Timer {
    private boolean timeout;

    /**
     * Each call adds another one-shot task to the same timer and clears the flag; the flag becomes
     * true as soon as any still-scheduled timeout fires.
     */
    public void setTimeout(long timeout, final Runnable task) {
        super.schedule(new TimerTask() {
            @Override
            public void run() {
                TimeoutTimer.this.timeout = true;
                if(task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
            }
        }, timeout);
        this.timeout = false;
    }

    public boolean isTimeout() {
        return timeout;
    }

    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }
}
