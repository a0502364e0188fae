/*
 * Edits a journey schedule stored as JSON. The optional "days" array holds day codes, and the
 * optional "startTime" and "endTime" keys hold time strings. onCreate sets defaults, overlays
 * whatever the incoming JSON contains, then wires up the day and time switches, the eight day
 * chips and two time pickers. These all share state through the fields. OK checks the enabled
 * parts and sends the rebuilt JSON string to the listener. A switched-off part is left out of the
 * result entirely.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.SnackbarHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefineScheduleDialog extends Dialog {

    /**
     * Incoming schedule JSON, or null when the journey has none, in which case the defaults are
     * shown.
     */
    private final String schedule;
    private final OnJourneySchedulerUpdateListener listener;

    /**
     * Indexes 0 to 6 are Monday to Sunday and 7 is public holidays. The parse switch, the days
     * array written on OK and the dayId chip array all follow this order.
     */
    private final boolean[] daySchedule = new boolean[8];
    private boolean dayScheduleEnabled;
    private boolean timeScheduleEnabled;
    /**
     * Only the hour and minute of these Dates are used; they are always written and compared
     * through sdf.
     */
    private Date startTime;
    private Date endTime;

    public DefineScheduleDialog(Context context, String schedule, OnJourneySchedulerUpdateListener listener) {
        super(context);
        this.schedule = schedule;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_define_schedule);

        // A 12-hour pattern with English AM/PM markers, so stored times read back under any device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mma", Locale.US);

        // Defaults are both parts switched off, no days chosen, and a range of 00:00 to 23:59.
        dayScheduleEnabled = false;
        timeScheduleEnabled = false;
        for (int i = 0; i < 8; i++) {
            daySchedule[i] = false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        startTime = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        endTime = calendar.getTime();

        if (schedule != null) {
            try {
                JSONObject json = new JSONObject(schedule);
                // The key's presence alone switches the day part on, even when the array is empty.
                dayScheduleEnabled = json.has("days");
                if (dayScheduleEnabled) {
                    JSONArray array = json.getJSONArray("days");
                    for (int i = 0; i < array.length(); i++) {
                        // Codes that match no case are ignored.
                        switch (array.getString(i)) {
                            case "Mon":
                                daySchedule[0] = true;
                                break;
                            case "Tue":
                                daySchedule[1] = true;
                                break;
                            case "Wed":
                                daySchedule[2] = true;
                                break;
                            case "Thu":
                                daySchedule[3] = true;
                                break;
                            case "Fri":
                                daySchedule[4] = true;
                                break;
                            case "Sat":
                                daySchedule[5] = true;
                                break;
                            case "Sun":
                                daySchedule[6] = true;
                                break;
                            case "PH":
                                daySchedule[7] = true;
                                break;
                        }
                    }
                }
                // The time part is on only when both keys exist. A missing key makes getString
                // throw, which is caught; days parsed earlier remain but the default times stay.
                // For example, {"days":["Mon"]} selects Monday and keeps 00:00 to 23:59.
                timeScheduleEnabled = json.has("startTime") && json.has("endTime");
                startTime = sdf.parse(json.getString("startTime"));
                endTime = sdf.parse(json.getString("endTime"));
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener((v) -> dismiss());

        Button ok = findViewById(R.id.ok_button);
        Button cancel = findViewById(R.id.cancel_button);

        // Rebuilds the schedule from the current state. A validation failure shows a snackbar and
        // returns with the dialog still open. Any exception is logged and the dialog closes
        // without notifying the listener. For example, Monday and Friday from 7:30 to 9:00 give
        // {"days":["Mon","Fri"],"startTime":"07:30AM","endTime":"09:00AM"}.
        ok.setOnClickListener( (v) -> {
            try {
                JSONObject json = new JSONObject();
                // With both parts switched off the result is "{}".
                if (dayScheduleEnabled) {
                    boolean daySelected = false;
                    JSONArray array = new JSONArray();
                    String[] days = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "PH" };
                    for (int i = 0; i < 8; i++) {
                        if (daySchedule[i]) {
                            daySelected = true;
                            array.put(days[i]);
                        }
                    }
                    // Turning the day part on without choosing any day is rejected.
                    if (!daySelected) {
                        SnackbarHelper.show(v, R.string.msg_select_a_day);
                        return;
                    }
                    json.put("days", array);
                }
                if (timeScheduleEnabled) {
                    // The times of day are compared as stored (hours and minutes); start must be
                    // strictly before end, so equal times are rejected.
                    if (sdf.parse(sdf.format(startTime)).getTime() >= sdf.parse(sdf.format(endTime)).getTime()) {
                        SnackbarHelper.show(v, R.string.msg_incorrect_time);
                        return;
                    }
                    // Times are stored in the same "hh:mma" form they are parsed from, so a saved
                    // schedule reads back unchanged.
                    json.put("startTime", sdf.format(startTime));
                    json.put("endTime", sdf.format(endTime));
                }
                String s = json.toString();
                Logger.debug("#: returning schedule: %s", s);
                listener.onJourneyScheduleUpdate(s);
            } catch (Exception e) {
                Logger.error(e);
            }
            // Runs after the listener is called or after an exception was logged; the validation
            // returns above skip it.
            dismiss();
        });

        cancel.setOnClickListener((v -> dismiss()));

        SwitchCompat dayToggle = findViewById(R.id.day_switch);
        dayToggle.setChecked(dayScheduleEnabled);
        // Switching only changes the flag and the visibility. Day choices survive being switched
        // off, but OK leaves them out.
        dayToggle.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            dayScheduleEnabled = isChecked;
            if (isChecked) {
                findViewById(R.id.day_schedule_1).setVisibility(View.VISIBLE);
                findViewById(R.id.day_schedule_2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
                findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
            }
        });
        // The check-change listener fires only on later changes, so the starting visibility is set
        // here.
        if (!dayScheduleEnabled) {
            findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
            findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
        }

        int[] dayId = {
                R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday, R.id.public_holiday
        };
        for (int i = 0; i < 8; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int ii = i;
            TextView day = findViewById(dayId[i]);
            day.setOnClickListener( (v) -> {
                try {
                    // Flips the chip's day and restyles it: white on red means selected, gray on
                    // gray means not.
                    boolean selected = daySchedule[ii];
                    daySchedule[ii] = !selected;
                    if (!selected) {
                        day.setTextColor(Color.parseColor("#ffffff"));
                        day.setBackgroundResource(R.drawable.bus_plate_bright_red);
                    } else {
                        day.setTextColor(Color.parseColor("#888888"));
                        day.setBackgroundResource(R.drawable.bus_plate_gray);
                    }
                } catch (Exception e) {
                    Analytics.trackException(e);
                }
            });
            // Gives each chip its first style from the parsed or default selection.
            if (daySchedule[i]) {
                day.setTextColor(Color.parseColor("#ffffff"));
                day.setBackgroundResource(R.drawable.bus_plate_bright_red);
            } else {
                day.setTextColor(Color.parseColor("#888888"));
                day.setBackgroundResource(R.drawable.bus_plate_gray);
            }
        }

        SwitchCompat timeToggle = findViewById(R.id.time_switch);
        timeToggle.setChecked(timeScheduleEnabled);
        timeToggle.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            timeScheduleEnabled = isChecked;
            if (isChecked) {
                findViewById(R.id.time_schedule_1).setVisibility(View.VISIBLE);
                findViewById(R.id.time_schedule_2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
                findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
            }
        });
        if (!timeScheduleEnabled) {
            findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
            findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
        }

        TextView start = findViewById(R.id.start_time);
        TextView end = findViewById(R.id.end_time);
        start.setText(sdf.format(startTime));
        // Opens a 12-hour picker at the current start hour and minute. The chosen time goes onto a
        // fresh Calendar and keeps its seconds, but sdf drops everything except hour and minute
        // when the time is shown, compared or saved.
        start.setOnClickListener( (v) -> {
            try {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(startTime);
                TimePickerDialog picker = new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    startTime = c.getTime();
                    start.setText(sdf.format(startTime));
                }, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), false);
                picker.show();
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });
        end.setText(sdf.format(endTime));
        // Same flow as the start picker, but for endTime and its label.
        end.setOnClickListener( (v) -> {
            try {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(endTime);
                TimePickerDialog picker = new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    endTime = c.getTime();
                    end.setText(sdf.format(endTime));
                }, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), false);
                picker.show();
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });

    }

    /**
     * Sizes the window to full width and 450 dp high each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 450));
    }

    /**
     * Receives the schedule JSON built on OK; it is not called for cancel, close or a failed
     * check.
     */
    public interface OnJourneySchedulerUpdateListener {
        void onJourneyScheduleUpdate(String schedule);
    }

}
