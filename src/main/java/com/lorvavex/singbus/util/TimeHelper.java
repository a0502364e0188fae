/*
 * Keeps a corrected clock by storing an offset between phone time and either an SNTP server or a
 * caller-supplied reference time, and adds that offset to the phone time on each read.
 * calibrateTime measures the SNTP offset, and asyncCalibrateTime runs it as a TaskHelper task and
 * then calls back. setReferenceTime records a fallback offset. getCurrentTime prefers the SNTP
 * offset whenever it is calibrated. The remaining methods turn times into relative-age text or
 * into hhmm integers.
 */
package com.lorvavex.singbus.util;

import android.content.Context;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Configurations;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class TimeHelper {

    /**
     * Milliseconds to add to phone time to match the server; volatile because calibrateTime may
     * run inside a task while getCurrentTime reads these values elsewhere.
     */
    private static volatile long sntpTimeAdjustment;
    private static volatile boolean sntpTimeCalibrated;

    /**
     * Offset from setReferenceTime, used by getCurrentTime only while no SNTP offset is
     * calibrated.
     */
    private static long referenceTimeAdjustment;
    private static boolean referenceTimeCalibrated;

    /**
     * Queries one randomly chosen server and returns its time, or uncorrected phone time if the
     * request fails; the stored offsets are left untouched.
     */
    public static Date getSNTPCurrentTime(Context context) {

        String sntpServer = getSntpServer();
        SntpClient sntpClient = new SntpClient();

        if(sntpClient.requestTime(sntpServer, Configurations.getSocketTimeout())) {
            Date ntpTime = new Date(sntpClient.getNtpTime());
            Logger.debug("#: NTP time: %s", ntpTime.toString());
            return ntpTime;
        } else {
            Logger.debug("#: NTP time out, using phone time: %s", new Date().toString());
            return new Date();
        }
    }

    /**
     * calibrateTime runs as the task body, then onReady, if given, runs from afterRun.
     */
    public static void asyncCalibrateTime(Context context, boolean bForce, Runnable onReady) {
        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run() {
                calibrateTime(context, bForce);
            }

            @Override
            public void afterRun() {
                if(onReady != null) {
                    onReady.run();
                }
            }
        });
    }

    private static String getSntpServer() {
        String sntpServer;
        try {
            // Picks one entry at random from the semicolon-separated list, e.g. "a;b" yields a or
            // b; any exception while reading or splitting falls back to the fixed pool host.
            String[] servers = Configurations.getSntpServers().split(";");
            Random random = new Random();
            int index = random.nextInt(servers.length);
            sntpServer = servers[index];
            Logger.debug("#: sntp server: %s", sntpServer);
        } catch (Exception e) {
            sntpServer = "sg.pool.ntp.org";
            Logger.error("#: fail to retrieve sntp server: %s", e.getMessage());
        }
        return sntpServer;
    }

    public static void setReferenceTime(Date referenceTime) {
        if(referenceTime != null) {
            // Reference minus phone time, e.g. a reference of 10:00:05 read at phone time 10:00:00
            // gives +5000 ms; a null reference leaves the previous offset in place.
            referenceTimeAdjustment = referenceTime.getTime() - new Date().getTime();
            referenceTimeCalibrated = true;
            Logger.debug("#: calibration based on reference time: %d (sntp: %d)", referenceTimeAdjustment, sntpTimeAdjustment);
        }
    }

    public static void calibrateTime(Context context, boolean bForce) {
        try {
            if(bForce) {
                Logger.debug("#: force recalibration initiated.");
                // Clearing the flag forces a new request; without force, an offset already
                // calibrated is reused and no network call is made.
                sntpTimeCalibrated = false;
            }

            if(!sntpTimeCalibrated) {
                String sntpServer = getSntpServer();
                SntpClient sntpClient = new SntpClient();
                Logger.debug("#: requesting server: %s", sntpServer);
                if(sntpClient.requestTime(sntpServer, Configurations.getSocketTimeout())) {
                    // Server time minus phone time at the moment of the reply, so adding it to
                    // later phone readings gives server-aligned time.
                    sntpTimeAdjustment = sntpClient.getNtpTime() - new Date().getTime();
                    sntpTimeCalibrated = true;
                    Logger.debug("#: adjustment: %d", sntpTimeAdjustment);
                } else {
                    // The flag stays false, so getCurrentTime uses the reference offset if one
                    // exists, and the next call tries again.
                    sntpTimeAdjustment = 0;
                    Logger.error("#: cannot contact SNTP '%s', skip adjustment", sntpServer);
                }
            }
        } catch (Exception e) {
            // Any failure is only tracked; the flag keeps whatever value it had when the exception
            // was thrown.
            Analytics.trackException(e);
        }
    }

    public static Date getCurrentTime() {
        long adjustment = 0;
        if(sntpTimeCalibrated) {
            adjustment = sntpTimeAdjustment;
        } else if(referenceTimeCalibrated) {
            adjustment = referenceTimeAdjustment;
        }

        return new Date(new Date().getTime() + adjustment);
    }

    /**
     * Each unit is the floor of total elapsed time, months counted as 30 days and years as 365,
     * and the largest non-zero unit wins: 90 minutes gives 1 hour, and 40 days gives 1 month
     * before weeks are checked. Dates in the future give a negative difference and fall through to
     * "just now".
     */
    public static String formatTimeSince(Context context, Date dt) {
        long diff = getCurrentTime().getTime() - dt.getTime();
        long minutes = diff / 1000 / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long weeks = days / 7;
        long months = days / 30;
        long years = days / 365;

        if(years > 0) {
            return String.format(context.getString(R.string.msg_n_yr_ago), years);
        } else if(months > 0) {
            return String.format(context.getString(R.string.msg_n_mth_ago), months);
        } else if(weeks > 0) {
            return String.format(context.getString(R.string.msg_n_wk_ago), weeks);
        } else if(days > 0) {
            return String.format(context.getString(R.string.msg_n_day_ago), days);
        } else if(hours > 0) {
            return String.format(context.getString(R.string.msg_n_hr_ago), hours);
        } else if(minutes > 0) {
            return String.format(context.getString(R.string.msg_n_min_ago), minutes);
        } else {
            return context.getString(R.string.msg_just_now);
        }
    }

    public static int getTimeAsInteger(Date dt) {
        int time = -1;

        try {
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            // Hours times 100 plus minutes in the default time zone, e.g. 09:07 gives 907; if the
            // Calendar calls throw, the -1 below is returned.
            return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);

        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Parses the 12-hour "hh:mma" form with English AM/PM markers, so "02:05PM" gives 1405; unparseable
     * text gives -1.
     */
    public static int parseTimeAsInteger(String arrivalTime) {
        int time = -1;
        SimpleDateFormat sdf = null;
        Date dt = null;

        try {
            sdf = new SimpleDateFormat("hh:mma", Locale.ENGLISH);
            dt = sdf.parse(arrivalTime);
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            // The parsed date carries only a time of day, and parsing and reading both use the
            // default time zone, so the hour comes back as written; 12:30AM gives 30.
            time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
        } catch (Exception e) {
        }

        return time;
    }
}
