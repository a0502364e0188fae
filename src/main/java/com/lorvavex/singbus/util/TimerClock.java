/*
 * Runs a repeating task on a java.util.Timer that can be stopped and restarted, remembering the
 * task, resume delay and period so resume can reschedule it. A cancelled Timer takes no new tasks,
 * so schedule and resume each build a fresh Timer while pause and cancel discard it. cancel also
 * forgets the task, so a later resume does nothing. State changes are made under one lock, and
 * exceptions from the task or the timer are reported to analytics rather than thrown.
 */
package com.lorvavex.singbus.util;

import com.lorvavex.singbus.domain.Analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer implementation that supports pause and resume.
 */
public final class TimerClock {

    /**
     * Kept from schedule for resume: after a resume the first run waits resumeDelay ms instead of
     * the original delay, then repeats every period ms.
     */
    private long resumeDelay, period;
    private Runnable task;
    private final Object lock = new Object();

    private Timer timer = null; // timer must be instantiate new before each use

    /**
     * Any running timer is cancelled first, so repeated calls never leave two timers firing. For
     * example, delay 0, resumeDelay 5000 and period 30000 run at once and then every 30 s; after
     * pause and resume, the next run comes 5 s later. A period of zero or less makes
     * Timer.schedule throw, and that exception is tracked rather than rethrown.
     */
    public void schedule(final Runnable task, long delay, long resumeDelay, long period) {
        try {
            synchronized (lock) {
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }

                this.task = task;
                this.resumeDelay = resumeDelay;
                this.period = period;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Exception e) {
                            Analytics.trackException(e);
                        }
                    }
                }, delay, period);
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public void cancel() {
        try {
            synchronized (lock) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                task = null;
                resumeDelay = 0;
                period = 0;
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Leaves task, resumeDelay and period in place so resume can restart with them.
     */
    public void pause() {
        try {
            synchronized (lock) {
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public boolean isRunning() {
        return timer != null;
    }

    public void resume() {
        try {
            synchronized (lock) {
                // Captured locally for the TimerTask; nothing is scheduled when a timer is already
                // running or after cancel has cleared the task.
                final Runnable task = this.task;
                if(timer == null && task != null) {
                    timer = new Timer();

                    Logger.debug("#: scheduling task: resume delay: %dms, period: %dms", resumeDelay, period);

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug("#: triggered, running task..");
                                task.run();
                            } catch (Exception e) {
                                Analytics.trackException(e);
                            }
                        }
                    }, resumeDelay, period);
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }
}
