/*
 * Edits a journey schedule held as a JSON string: an optional list of days (Mon to Sun plus PH)
 * and an optional start and end time in hh:mma form. onCreate parses the incoming "schedule" extra
 * into the day flags and the two Date fields. It then wires switches, day buttons and time pickers
 * that change those fields directly. The OK handler reads the same fields back, validates them and
 * returns the rebuilt JSON under "schedule" with RESULT_OK; Cancel, Close and Up finish without
 * setting a result. The flag array, the view id array and the label array in the OK handler share
 * one index order, with Monday at 0 and public holiday at 7.
 */
package com.lorvavex.singbus.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.AdHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 
 * This activity is used to create the schedule portion of a journey
 * 
 * One or more days plus start/end time
 * 
 * */

public class EditJourneyScheduleActivity
                extends AppCompatActivity
{
        /**
         * True when the day list is part of the schedule. It is set from the presence of "days" in
         * the input and toggled by the day switch.
         */
        private boolean             dayScheduleEnabled;
        /**
         * One flag per day button: indices 0 to 6 are Monday to Sunday and 7 is public holiday.
         * The flags survive turning the day schedule off; they are simply left out of the JSON
         * then.
         */
        private boolean[]           daySchedule = new boolean[8];
        /**
         * True when the time range is part of the schedule; it starts true only when the input has
         * both time keys.
         */
        private boolean             timeScheduleEnabled;

        /**
         * Start and end of the time range. Only hour and minute are shown, but the OK handler
         * compares the full Date values.
         */
        private Date                startTime;
        private Date                endTime;


	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
                /*
                 * Basic initialisation
                 */

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_journey_schedule);

                // Twelve-hour clock with an AM/PM marker, fixed to Locale.US so the marker text
                // doesn't follow the device language; 23:59 formats as "11:59PM". The same
                // formatter parses the input and writes the output, so the two stay in step.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma", Locale.US);

                // Extract schedule details from the arguments (if any)
                String json = getIntent().getStringExtra("schedule");

                dayScheduleEnabled = false;
                timeScheduleEnabled = false;
                for (int i = 0; i < daySchedule.length; i++)
                        daySchedule[i] = false;

                // Start/end time defaults (0:00 - 23:59)
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                startTime = calendar.getTime();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                endTime = calendar.getTime();

                if (json != null) {
                        try {
                                JSONObject obj = new JSONObject(json);

                                // Check that we have valid days of the week
                                if (dayScheduleEnabled = obj.has("days")) {
                                        JSONArray array = obj.getJSONArray("days");
                                        for (int i = 0; i < array.length(); i++) {
                                                String day = array.getString(i);
                                                switch (day) {
                                                case "Mon": daySchedule[0] = true; break;
                                                case "Tue": daySchedule[1] = true; break;
                                                case "Wed": daySchedule[2] = true; break;
                                                case "Thu": daySchedule[3] = true; break;
                                                case "Fri": daySchedule[4] = true; break;
                                                case "Sat": daySchedule[5] = true; break;
                                                case "Sun": daySchedule[6] = true; break;
                                                case "PH":  daySchedule[7] = true; break;
                                                } // switch
                                        } // for
                                } // if

                                // Start/end times
                                timeScheduleEnabled = obj.has("startTime") && obj.has("endTime");
                                startTime = dateFormat.parse(obj.getString("startTime"));
                                endTime = dateFormat.parse(obj.getString("endTime"));
                        }
                        catch(Exception ex) {
                                // A schedule that fails to parse is only logged. The fields keep
                                // whatever values they held when the exception was thrown, and the
                                // screen still opens.
                                Logger.error(ex);
                        }
                }

                /*
                 * UI initialisation
                 */

		// Close button
		ImageButton closeNfo = findViewById(R.id.close_button);
		closeNfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                                finish();
			}
		});

                // OK / Cancel buttons
                final Button okButton = findViewById(R.id.ok_button);
                final Button cancelButton = findViewById(R.id.cancel_button);

                okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                Intent returnIntent = new Intent();

                                try {
                                        JSONObject obj = new JSONObject();

                                        // Days of the week
                                        if (dayScheduleEnabled) {
                                                // While the day schedule is on, at least one day
                                                // must be picked; otherwise a toast is shown and the
                                                // screen stays open with no result.
                                                boolean dayValid = false;
                                                JSONArray dayArray = new JSONArray();
                                                // These labels match the strings the parser in
                                                // onCreate accepts and are indexed like daySchedule,
                                                // so a returned schedule parses back to the same
                                                // flags.
                                                String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "PH"};
                                                for (int i = 0; i < daySchedule.length; i++) {
                                                        if (daySchedule[i]) {
                                                                dayValid = true;
                                                                dayArray.put(days[i]);
                                                        }
                                                } // for
                                                if (!dayValid) {
                                                        // No valid day of week selected
                                                        ToastHelper.toast(EditJourneyScheduleActivity.this, R.string.msg_select_a_day, Toast.LENGTH_LONG);
                                                        return;
                                                } // if
                                                obj.put("days", dayArray);
                                        } // if

                                        // Time range input sanity check
                                        if (timeScheduleEnabled) {
                                                // Equal times are rejected too. Example: 09:00AM to
                                                // 08:30AM, or 09:00AM to 09:00AM, shows the
                                                // incorrect-time toast and returns without a result.
                                                if (startTime.getTime() >= endTime.getTime()) {
                                                        ToastHelper.toast(EditJourneyScheduleActivity.this, R.string.msg_incorrect_time, Toast.LENGTH_LONG);
                                                        return;
                                                } // if
                                                obj.put("startTime", dateFormat.format(startTime));
                                                obj.put("endTime", dateFormat.format(endTime));
                                        } // if

                                        // Build the schedule JSON string
                                        String scheduleJSON = obj.toString();
                                        Logger.debug("EditJourneyScheduleActivity: returning schedule: %s", scheduleJSON);
                                        returnIntent.putExtra("schedule", scheduleJSON);
                                }
                                catch(Exception ex) {
                                        Logger.error(ex);
                                }

                                // Return to caller
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                        }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                finish();
                        }
                });

                // Day schedule toggle
                final Switch daySwitch = findViewById(R.id.day_switch);
                // The checked state is set before the listener is attached, so the listener
                // doesn't run for it; the block after the listener applies the starting visibility
                // instead.
                daySwitch.setChecked(dayScheduleEnabled);
                daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Hiding the day rows does not clear daySchedule; the OK handler
                                // just leaves days out while this is false.
                                dayScheduleEnabled = isChecked;

                                if (dayScheduleEnabled) {
                                        findViewById(R.id.day_schedule_1).setVisibility(View.VISIBLE);
                                        findViewById(R.id.day_schedule_2).setVisibility(View.VISIBLE);
                                }
                                else {
                                        findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
                                        findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
                                }
                        }
                });
                if (!dayScheduleEnabled) {
                        findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
                        findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
                }

                // Day selection buttons
                int[] ids = new int[]{R.id.monday, R.id.tuesday, R.id.wednesday,
                                      R.id.thursday, R.id.friday, R.id.saturday,
                                      R.id.sunday, R.id.public_holiday};

                // ids follow the same order as daySchedule, so the loop index maps each button to
                // its flag.
                for (int i = 0; i < ids.length; i++) {
                        final TextView dayView = findViewById(ids[i]);
                        // Copied into a final local because the anonymous listener can only
                        // capture effectively final values, and i keeps changing.
                        final int dayIndex = i;

                        dayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        try {
                                                // Each tap flips the flag and repaints the button:
                                                // white text on the bright red plate when picked,
                                                // grey text on the grey plate when not.
                                                daySchedule[dayIndex] = !daySchedule[dayIndex];

                                                if (daySchedule[dayIndex]) {
                                                        dayView.setTextColor(Color.parseColor("#ffffff"));
                                                        dayView.setBackgroundResource(R.drawable.bus_plate_bright_red);
                                                }
                                                else {
                                                        dayView.setTextColor(Color.parseColor("#888888"));
                                                        dayView.setBackgroundResource(R.drawable.bus_plate_gray);
                                                }
                                        }
                                        catch (Exception ex) {
                                                Analytics.trackException(ex);
                                        }
                                }
                        });

                        // Initial paint of day selection buttons
                        if (daySchedule[i]) {
                                // Initial paint from the parsed flags, with the same colours the
                                // click handler uses.
                                dayView.setTextColor(Color.parseColor("#ffffff"));
                                dayView.setBackgroundResource(R.drawable.bus_plate_bright_red);
                        }
                        else {
                                dayView.setTextColor(Color.parseColor("#888888"));
                                dayView.setBackgroundResource(R.drawable.bus_plate_gray);
                        }
                }

                // Time schedule toggle
                final Switch scheduleSwitch = findViewById(R.id.time_switch);
                // As with the day switch, the state is set before the listener exists, so the
                // block after it sets the starting visibility.
                scheduleSwitch.setChecked(timeScheduleEnabled);
                scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Turning the range off keeps the chosen times; OK just omits them
                                // while this is false.
                                timeScheduleEnabled = isChecked;

                                if (timeScheduleEnabled) {
                                        findViewById(R.id.time_schedule_1).setVisibility(View.VISIBLE);
                                        findViewById(R.id.time_schedule_2).setVisibility(View.VISIBLE);
                                }
                                else {
                                        findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
                                        findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
                                }
                        }
                });
                if (!timeScheduleEnabled) {
                        findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
                        findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
                }

                // Start and end time
                final TextView startTime = findViewById(R.id.start_time);
                // These TextViews shadow the Date fields of the same names, so the Date values are
                // reached through EditJourneyScheduleActivity.this.
                final TextView endTime = findViewById(R.id.end_time);

                startTime.setText(dateFormat.format(this.startTime));
                startTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                        final Calendar calendar = Calendar.getInstance();

                                        // The picker opens at the current start time's hour and
                                        // minute; the final false asks for the 12-hour picker,
                                        // matching the hh:mma display.
                                        calendar.setTime(EditJourneyScheduleActivity.this.startTime);
                                        TimePickerDialog dialog = new TimePickerDialog(EditJourneyScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                                        @Override
                                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                                final Calendar calendar = Calendar.getInstance();

                                                                // Keep the date of the current value so start/end stay comparable
                                                                calendar.setTime(EditJourneyScheduleActivity.this.startTime);
                                                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                                calendar.set(Calendar.MINUTE, minute);
                                                                // Only the field and the label change here; nothing
                                                                // goes back to the caller until OK.
                                                                EditJourneyScheduleActivity.this.startTime = calendar.getTime();

                                                                startTime.setText(dateFormat.format(EditJourneyScheduleActivity.this.startTime));
                                                        } // onTimeSet()
                                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                                        dialog.show();
                                }
                                catch(Exception ex) {
                                        Analytics.trackException(ex);
                                }
                        }
                });

                endTime.setText(dateFormat.format(this.endTime));
                endTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                        final Calendar calendar = Calendar.getInstance();

                                        // Same flow as the start picker, but it reads and writes
                                        // endTime.
                                        calendar.setTime(EditJourneyScheduleActivity.this.endTime);
                                        TimePickerDialog dialog = new TimePickerDialog(EditJourneyScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                                        @Override
                                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                                final Calendar calendar = Calendar.getInstance();
                                                                // Keep the date of the current value so start/end stay comparable
                                                                calendar.setTime(EditJourneyScheduleActivity.this.endTime);
                                                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                                calendar.set(Calendar.MINUTE, minute);
                                                                EditJourneyScheduleActivity.this.endTime = calendar.getTime();

                                                                endTime.setText(dateFormat.format(EditJourneyScheduleActivity.this.endTime));
                                                        } // onTimeSet()
                                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                                        dialog.show();
                                }
                                catch (Exception ex) {
                                        Analytics.trackException(ex);
                                }
                        }
                });

                /*
                 * Ad banner
                 */

                try {
                        RelativeLayout adBannerContainer = findViewById(R.id.banner_container);
                        // Ad failures are logged and don't stop the screen from opening.
                        AdHelper.addAd(this, adBannerContainer);
                }
                catch(Exception ex) {
                        Logger.error(ex);
                }

                Analytics.trackScreenView(this, "Journeys/Edit Journey Schedule");
        }

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up finishes without setResult, so, as with Cancel, the caller gets RESULT_CANCELED and
		// keeps its old schedule.
		finish();
		return true;
	}

        @Override
        public void onResume() {
                super.onResume();
        }

        @Override
        public void onPause() {
                super.onPause();
        }

        @Override
        public void onDestroy() {
		super.onDestroy();
        }
}
