/*
 * Holds a bus service's frequency ranges and its first and last bus times for weekdays, Saturdays
 * and Sundays, all as strings, and turns them into display text. Static helpers read
 * four-character "HHmm" times as hours, minutes, Date objects or short 12-hour labels such as
 * "5:30am", and tidy "MM-MM" frequency ranges. overLastBusTiming picks today's last bus time from
 * the day of week on TimeHelper's clock and compares hours and minutes, treating 5am as the split
 * between a service day's evening and its after-midnight tail. getSummary merges the three day
 * types into as few labeled lines as their matching times allow, using string resources.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.text.TextUtils;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BusServiceInfo {

    private String amPeekFrequency;

    private String amOffPeekFrequency;

    private String pmPeekFrequency;

    private String pmOffPeekFrequency;

    /**
     * The six timing fields are read by getTimeHour, getTimeMinute and formatTimeForDisplay, which
     * only accept four-character strings; any other length shows as "-" or counts as no timing.
     */
    private String weekdayFirstBusTiming;

    private String weekdayLastBusTiming;

    private String saturdayFirstBusTiming;

    private String saturdayLastBusTiming;

    private String sundayFirstBusTiming;

    private String sundayLastBusTiming;


    /**
     * Converts "HHmm" to a 12-hour label and drops ":00" minutes: "0530" gives "5:30am", "1200"
     * gives "12pm", "0000" gives "12am", and "2400" gives "12am" because the hour is still 12
     * after subtracting 12 and so keeps the am suffix. Null or any length other than 4 gives "-".
     * A non-digit hour makes Integer.parseInt throw NumberFormatException, which nothing here
     * catches.
     */
    public static String formatTimeForDisplay(String timing) {
        if (timing == null || timing.length() != 4) {
            return "-";
        }

        String hourStr = timing.substring(0, 2);
        String minStr = timing.substring(2);

        if (hourStr.startsWith("0")) {
            hourStr = hourStr.substring(1);
        }

        int hour = Integer.parseInt(hourStr);

        String suffix = "am";

        if (hour >= 12) {
            hour = hour - 12;
            if (hour < 12) {
                suffix = "pm";
            }
        }
        if (hour == 0) {
            hour = 12;
        }

        if (minStr.equals("00")) {
            return hour + suffix;
        } else {
            return hour + ":" + minStr + suffix;
        }
    }

    /**
     * Returns null for null, empty, "-" or text the "HHmm" pattern cannot parse. Only the time of
     * day is set; the date part is the SimpleDateFormat default of 1 January 1970.
     */
    public static Date parseTime(String time) {
        Date timing = null;
        try {
            if (time != null && !time.isEmpty() && !time.equals("-")) {
                SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                timing = sdf.parse(time);
            }
        } catch (Exception ex) {
            // ignore
        }
        return timing;
    }

    /**
     * Returns the hour of an "HHmm" string, or -1 for null, empty or wrong-length input;
     * overLastBusTiming treats -1 as "no timing". Non-digit text throws NumberFormatException.
     */
    public static int getTimeHour(String time) {
        if (TextUtils.isEmpty(time) || time.length() != 4) {
            return -1;
        }
        String hourString = time.substring(0, 2);
        if (hourString.startsWith("0")) {
            hourString = hourString.substring(1);
        }
        return Integer.parseInt(hourString);
    }

    /**
     * Follows the same rules as getTimeHour but reads the last two characters: "0905" gives 5 and
     * "2330" gives 30.
     */
    public static int getTimeMinute(String time) {
        if (TextUtils.isEmpty(time) || time.length() != 4) {
            return -1;
        }
        String minString = time.substring(2);
        if (minString.startsWith("0")) {
            minString = minString.substring(1);
        }
        return Integer.parseInt(minString);
    }

    /**
     * Shortens a "MM-MM" range: "08-12" gives "8 - 12" and "10-10" gives just "10". Null or empty
     * gives "-", and a value of any other length is returned unchanged.
     */
    public static String formatFrequencyForDisplay(String frequency) {
        try {
            if (TextUtils.isEmpty(frequency)) {
                return "-";
            }

            if (frequency.length() == 5) {
                // A five-character value without '-' splits into a single part, so parts[1] throws
                // and the catch returns "-"; "12345" is one such value.
                String[] parts = frequency.split("-");
                String partOne = parts[0];
                String partTwo = parts[1];

                if (partOne.startsWith("0")) {
                    partOne = partOne.substring(1);
                }
                if (partTwo.startsWith("0")) {
                    partTwo = partTwo.substring(1);
                }

                if (partOne.equals(partTwo)) {
                    return partOne;
                } else {
                    return partOne + " - " + partTwo;
                }
            }
            return frequency;
        } catch (Exception ex) {
            return "-";
        }
    }


    /**
     * Reports whether the current time is past today's last bus. Calendar's MONDAY through FRIDAY
     * constants are consecutive, so one range check covers weekdays. Hours below 5 count as after
     * midnight of the same service day. An hour of exactly 5, whether now or for the bus, falls
     * through to the final branch and returns true.
     */
    public boolean overLastBusTiming() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeHelper.getCurrentTime());

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String lastBusTiming;
        if (day >= Calendar.MONDAY && day <= Calendar.FRIDAY) {
            lastBusTiming = getWeekdayLastBusTiming();
        } else if (day == Calendar.SATURDAY) {
            lastBusTiming = getSaturdayLastBusTiming();
        } else {
            lastBusTiming = getSundayLastBusTiming();
        }

        int busHour = getTimeHour(lastBusTiming);
        int busMinute = getTimeMinute(lastBusTiming);

        // no last bus timing
        if (busHour == -1 || busMinute == -1) {
            Logger.debug("overLastBusTiming(): no last bus timing, over timing: true");
            return true;
        }

        // hours after 5am and before 7pm count as over timing
        if (hour > 5 && hour < 19) {
            return true;
        }

        // Example: last bus "2330" at 23:45 has the same hour, so 45 > 30 gives true. Last bus
        // "0030" at 01:10 has both hours below 5 but different, so 1 > 0 gives true.
        if ((busHour < 5 && hour < 5) || (busHour > 5 && hour > 5)) {
            // bus/now both before midnite or both after midnite
            if (hour == busHour) {
                Logger.debug("#: timing same hour, check hour: over timing: %s", (minute > busMinute));
                return (minute > busMinute);
            } else {
                Logger.debug("#: timing same region, check hour: over timing: %s", (hour > busHour));
                return (hour > busHour);
            }
        } else if (busHour < 5 && hour > 5) {
            Logger.debug("#: bus timing is midnite, now is before midnite, over timing: false");
            return false;
        } else {
            Logger.debug("#: bus timing before midnite, now after midnite, over timing: true");
            return true;
        }
    }

    /**
     * Writes one line for each group of day types whose displayed first and last times are
     * identical. Weekday is checked against Saturday and Sunday first, then Saturday against
     * Sunday; satDone and sunDone stop a day from being printed twice. Example: weekday and
     * Saturday at "5:30am"/"11:30pm" with Sunday at "6am"/"11pm" give a Mon-Sat line and then a
     * Sun/PH line. A day whose first time shows as "-" gets no line, so data with every first time
     * missing returns an empty string.
     */
    public String getSummary(Context context) {
        String wkdayFirst = formatTimeForDisplay(getWeekdayFirstBusTiming());
        String wkdayLast = formatTimeForDisplay(getWeekdayLastBusTiming());
        String satFirst = formatTimeForDisplay(getSaturdayFirstBusTiming());
        String satLast = formatTimeForDisplay(getSaturdayLastBusTiming());
        String sunFirst = formatTimeForDisplay(getSundayFirstBusTiming());
        String sunLast = formatTimeForDisplay(getSundayLastBusTiming());

        boolean satDone = false;
        boolean sunDone = false;
        StringBuilder sb = new StringBuilder();

        // When weekday timings are missing, Saturday and Sunday are compared only with each other
        // below.
        if (!wkdayFirst.equals("-")) {
            if (wkdayFirst.equals(satFirst) && wkdayLast.equals(satLast)) {
                if (wkdayFirst.equals(sunFirst) && wkdayLast.equals(sunLast)) {
                    // everyday
                    sb.append(String.format(context.getString(R.string.label_everyday_timings), wkdayFirst, wkdayLast));
                    sb.append("\n");
                    sunDone = true;
                } else {
                    // mon-sat
                    sb.append(String.format(context.getString(R.string.label_mon_sat_timings), wkdayFirst, wkdayLast));
                    sb.append("\n");
                }
                satDone = true;
            } else {
                if (wkdayFirst.equals(sunFirst) && wkdayLast.equals(sunLast)) {
                    // weekdays + Sun/PH
                    sb.append(String.format(context.getString(R.string.label_weekdays_sun_ph_timings), wkdayFirst, wkdayLast));
                    sb.append("\n");
                    sunDone = true;
                } else {
                    // weekdays
                    sb.append(String.format(context.getString(R.string.label_weekdays_timings), wkdayFirst, wkdayLast));
                    sb.append("\n");
                }
            }
        }

        if (!satDone && !satFirst.equals("-")) {
            if (satFirst.equals(sunFirst) && satLast.equals(sunLast)) {
                // weekends
                sb.append(String.format(context.getString(R.string.label_weekend_timings), satFirst, satLast));
                sb.append("\n");
                sunDone = true;
            } else {
                // saturday
                sb.append(String.format(context.getString(R.string.label_sat_timings), satFirst, satLast));
                sb.append("\n");
            }
        }

        if (!sunDone && !sunFirst.equals("-")) {
            sb.append(String.format(context.getString(R.string.label_sun_ph_timings), sunFirst, sunLast));
            sb.append("\n");
        }

        // discard \n at the end
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }


    public String getAmPeekFrequency() {
        return amPeekFrequency;
    }

    public void setAmPeekFrequency(String amPeekFrequency) {
        this.amPeekFrequency = amPeekFrequency;
    }

    public String getAmOffPeekFrequency() {
        return amOffPeekFrequency;
    }

    public void setAmOffPeekFrequency(String amOffPeekFrequency) {
        this.amOffPeekFrequency = amOffPeekFrequency;
    }

    public String getPmPeekFrequency() {
        return pmPeekFrequency;
    }

    public void setPmPeekFrequency(String pmPeekFrequency) {
        this.pmPeekFrequency = pmPeekFrequency;
    }

    public String getPmOffPeekFrequency() {
        return pmOffPeekFrequency;
    }

    public void setPmOffPeekFrequency(String pmOffPeekFrequency) {
        this.pmOffPeekFrequency = pmOffPeekFrequency;
    }

    public String getWeekdayFirstBusTiming() {
        return weekdayFirstBusTiming;
    }

    public void setWeekdayFirstBusTiming(String weekdayFirstBusTiming) {
        this.weekdayFirstBusTiming = weekdayFirstBusTiming;
    }

    public String getWeekdayLastBusTiming() {
        return weekdayLastBusTiming;
    }

    public void setWeekdayLastBusTiming(String weekdayLastBusTiming) {
        this.weekdayLastBusTiming = weekdayLastBusTiming;
    }

    public String getSaturdayFirstBusTiming() {
        return saturdayFirstBusTiming;
    }

    public void setSaturdayFirstBusTiming(String saturdayFirstBusTiming) {
        this.saturdayFirstBusTiming = saturdayFirstBusTiming;
    }

    public String getSaturdayLastBusTiming() {
        return saturdayLastBusTiming;
    }

    public void setSaturdayLastBusTiming(String saturdayLastBusTiming) {
        this.saturdayLastBusTiming = saturdayLastBusTiming;
    }

    public String getSundayFirstBusTiming() {
        return sundayFirstBusTiming;
    }

    public void setSundayFirstBusTiming(String sundayFirstBusTiming) {
        this.sundayFirstBusTiming = sundayFirstBusTiming;
    }

    public String getSundayLastBusTiming() {
        return sundayLastBusTiming;
    }

    public void setSundayLastBusTiming(String sundayLastBusTiming) {
        this.sundayLastBusTiming = sundayLastBusTiming;
    }

}
