/*
 * Plays the alarm sound and pulses vibration on a background thread for about twelve seconds,
 * unless stopped sooner. start first stops any earlier run, then launches a worker thread. stop
 * clears the shared volatile flag and joins that thread. The worker checks the flag once per
 * one-second step and releases the MediaPlayer before it ends. Sound plays only when the ringer is
 * in normal mode; vibration runs whenever the device has a vibrator.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;

public final class AlarmHelper {
    /**
     * Number of one-second vibrate-and-sleep steps, so a full run lasts about 12 seconds.
     */
    private static final int ALARM_DURATION = 12;
    /**
     * Created and released by the worker thread.
     */
    private static MediaPlayer alarm;
    private static Thread thread;
    /**
     * volatile so the worker sees the write from stop without locking.
     */
    private static volatile boolean playing;

    /**
     * start playing alarm ringtone and vibrate for a while
     * @param context current context for access system resources
     */
    public static void start(Context context) {
        try {
            // Joins any live earlier worker first, so its player is released before a new run
            // begins.
            stop();
            thread = new Thread(() -> {
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Silent and vibrate ringer modes skip the sound, but the vibration loop below
                    // still runs.
                    if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        alarm = MediaPlayer.create(context, R.raw.alarm);
                        alarm.setVolume(1.0f, 1.0f);
                        alarm.setLooping(true);
                        alarm.start();
                    }
                    for (int i = 0; i < ALARM_DURATION; i++) {
                        try {
                            // Checked once per step, so a stop request takes effect after at most
                            // about one second.
                            if (!playing) {
                                break;
                            }
                            if (vibrator != null && vibrator.hasVibrator()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    //noinspection deprecation
                                    vibrator.vibrate(1000);
                                }
                            }
                            // The sleep paces the loop at one vibration per second; an interrupt
                            // only shortens that step.
                            try {Thread.sleep(1000);} catch(InterruptedException ignored) {}
                        } catch (Exception ex) {
                            Analytics.trackException(ex);
                            break;
                        }
                    }
                    if (alarm != null) {
                        alarm.stop();
                        alarm.release();
                        alarm = null;
                    }
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            });
            // Set before thread.start so the worker's first check sees true.
            playing = true;
            thread.start();
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * stop playing alarm ringtone and stop vibrating, call this after start method to prevent
     * vibrating from occurring for too long.
     */
    public static void stop() {
        try {
            // Only a live thread is joined. After a run ends on its own, the old reference stays
            // until the next start replaces it.
            if (thread != null && thread.isAlive()) {
                playing = false;
                // Blocks the caller until the worker has stopped and released the player, up to
                // about a second.
                try {thread.join();} catch(InterruptedException ignored) {}
                thread = null;
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

}
