/*
 * Picks the current festive season from the holiday table in the bus info database and dresses UI
 * elements to match. getSeason looks up today's month and day, maps the holiday description to one
 * of the SEASON_ codes, and falls back to two fixed month/day checks for days that are not public
 * holidays. The decorate methods and the credit builder call getSeason again each time, so each
 * call runs a fresh database query.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.DBHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.TimeHelper;

import java.util.Calendar;
import java.util.Map;

public final class Season {
    /**
     * Codes that getSeason returns; SEASON_NONE, zero, means no seasonal styling.
     */
    public static final int SEASON_NONE = 0;
    public static final int SEASON_CHRISTMAS = 1;
    public static final int SEASON_LUNAR_NEW_YEAR = 2;
    public static final int SEASON_HARI_RAYA = 3;
    public static final int SEASON_DEEPAVALI = 4;
    public static final int SEASON_NATIONAL_DAY = 5;
    public static final int SEASON_VESAK = 6;
    public static final int SEASON_VALENTINE = 7;

    public static boolean isSeason(Context context) {
        return getSeason(context) != SEASON_NONE;
    }

    public static void decoratePanels(Context context, View anchorView, View trafficView) {
    }

    /**
     * Sets the pressed or normal panel background, whatever the season.
     */
    public static void decorateInnerPanel(Context context, View innerPanel, boolean pressed) {
        innerPanel.setBackgroundResource(pressed ? R.drawable.selectable_panel_pressed : R.drawable.selectable_panel_normal);
    }


    /**
     * Returns SEASON_NONE when the query fails or when the holiday name is not one handled in the
     * switch.
     */
    public static int getSeason(Context context) {
        int month, day;

        try {
            String holiday = null;

            Calendar cal = Calendar.getInstance();
            cal.setTime(TimeHelper.getCurrentTime());
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so one is added to match the month numbers in the
            // holiday table.
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);

            SQLiteDatabase sqliteDatabase = DBHelper.getBusInfoDatabase(context);
            // Rows with a null year are taken as holidays every year; rows with a year only match
            // that year.
            Cursor cursor = sqliteDatabase.rawQuery("select description from holiday where month=? and day=? and " +
                    "(year=? or year is null)", new String[]{String.valueOf(month),
                    String.valueOf(day), String.valueOf(year)});
            // Only the first matching row is used.
            if (cursor.moveToNext()) {
                holiday = cursor.getString(0);
            }
            cursor.close();

            // When a holiday row is found the method returns from the switch, so the non-holiday
            // checks below run only on days with no holiday row.
            if (holiday != null) {
                switch (holiday) {
                    case "Chinese Lunar New Year 1st Day":
                    case "Chinese Lunar New Year 2nd Day":
                        return SEASON_LUNAR_NEW_YEAR;
                    case "Christmas":
                        return SEASON_CHRISTMAS;
                    case "Hari Raya Puasa":
                    case "Hari Raya Haji":
                        return SEASON_HARI_RAYA;
                    case "Deepavali":
                        return SEASON_DEEPAVALI;
                    case "National Day":
                        return SEASON_NATIONAL_DAY;
                    case "Vesak Day":
                        return SEASON_VESAK;
                    default:
                        return SEASON_NONE;
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
            return SEASON_NONE;
        }

        // days that are not public holidays
        if (month == 2 && day == 14) {
            return SEASON_VALENTINE;
        }
        if (month == 12 && day == 24) {
            return SEASON_CHRISTMAS;
        }

        return SEASON_NONE;
    }

    /**
     * Sets a seasonal background on the button and, for some seasons, its size in dp; with no
     * season the button is left unchanged.
     */
    public static void decorateMoreButton(Context context, ImageButton button) {
        switch (Season.getSeason(context)) {
            case Season.SEASON_VALENTINE:
                button.setBackgroundResource(R.drawable.button_more_valentine);
                break;

            case Season.SEASON_VESAK:
                button.setBackgroundResource(R.drawable.button_more_vesak);
                break;

            case Season.SEASON_CHRISTMAS:
                ViewGroup.LayoutParams layoutParams1 = button.getLayoutParams();
                layoutParams1.width = MetricHelper.dipToPixel(context, 67);
                layoutParams1.height = MetricHelper.dipToPixel(context, 77);
                button.setLayoutParams(layoutParams1);

                button.setBackgroundResource(R.drawable.button_more_xmas);
                break;

            case Season.SEASON_HARI_RAYA:
                // The cast needs the button to sit in a RelativeLayout; the Christmas case only
                // resizes and needs no cast.
                ViewGroup.LayoutParams layoutParams2 = button.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams2).setMargins(0, 0, MetricHelper.dipToPixel(context, 1), MetricHelper.dipToPixel(context, 5));
                layoutParams2.width = MetricHelper.dipToPixel(context, 75);
                layoutParams2.height = MetricHelper.dipToPixel(context, 86);
                button.setLayoutParams(layoutParams2);

                button.setBackgroundResource(R.drawable.button_more_hari_raya);
                break;

            case Season.SEASON_LUNAR_NEW_YEAR:
                ViewGroup.LayoutParams layoutParams3 = button.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams3).setMargins(0, 0, MetricHelper.dipToPixel(context,
                        1), MetricHelper.dipToPixel(context, 5));
                layoutParams3.width = MetricHelper.dipToPixel(context, 58);
                layoutParams3.height = MetricHelper.dipToPixel(context, 58);
                button.setLayoutParams(layoutParams3);

                button.setBackgroundResource(R.drawable.button_more_cny);
                break;

            case Season.SEASON_DEEPAVALI:
                ViewGroup.LayoutParams layoutParams4 = button.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams4).setMargins(0, 0, MetricHelper.dipToPixel(context, 3), MetricHelper.dipToPixel(context, 5));
                layoutParams4.width = MetricHelper.dipToPixel(context, 95);
                layoutParams4.height = MetricHelper.dipToPixel(context, 70);
                button.setLayoutParams(layoutParams4);

                button.setBackgroundResource(R.drawable.button_more_deepavali);
                break;

            case Season.SEASON_NATIONAL_DAY:
                button.setBackgroundResource(R.mipmap.more_national_day);
                break;
        }
    }

    /**
     * Fills credits with link keys mapped to actions that open a web page through ACTION_VIEW, and
     * returns the credit text string for the season; seasons without credits return "" and add
     * nothing.
     */
    public static String getSeasonResourceCreditContent(Context context, Map<String, Runnable> credits) {
        switch (Season.getSeason(context)) {
            case SEASON_NONE:
            case SEASON_NATIONAL_DAY:
            case SEASON_VESAK:
            case SEASON_VALENTINE:
                return "";

            case SEASON_CHRISTMAS:
                credits.put("#freepik", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com"))));
                credits.put("#freepik_xmas", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com/free-vector/santa-claus-hats-pack_759300.htm"))));
                return context.getString(R.string.season_resource_credit_xmas);

            case SEASON_LUNAR_NEW_YEAR:
                credits.put("#freepik", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com"))));
                credits.put("#freepik_xmas", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com/free-photos-vectors/new-year"))));
                return context.getString(R.string.season_resource_credit_cny);

            case SEASON_HARI_RAYA:
                credits.put("#wiki", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://commons.wikimedia.org/wiki/File:Drawing_of_a_ketupat_-_02.jpg"))));
                return context.getString(R.string.season_resource_credit_hari_raya);

            case SEASON_DEEPAVALI:
                credits.put("#freepik", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com"))));
                credits.put("#freepik_deepavali", () -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.freepik.com/free-photos-vectors/background"))));
                return context.getString(R.string.season_resource_credit_deepavali);
        }

        // Reached only for a code the switch does not handle.
        return "";
    }
}
