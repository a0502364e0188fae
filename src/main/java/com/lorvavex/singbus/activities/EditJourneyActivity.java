/*
 * Lets the user build or change a journey: a name, a list of bus stops with chosen services per
 * stop, and a schedule. The journey is loaded by the id in the "journey" extra or created empty.
 * The same Journey object is handed to the list adapter, so stops added from the bus stop picker
 * show up after notifyDataSetChanged. The bus stop picker and the schedule screen are started for
 * a result, and their answers are merged in onActivityResult under the two request codes. Nothing
 * is stored until Save passes the checks in saveJourney; Delete removes the stored journey after
 * confirmation, and both report RESULT_OK to the caller.
 */
package com.lorvavex.singbus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.JourneyEditListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.AdHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.ToastHelper;

/*
 * 
 * This activity is used to create or edit a journey (excluding schedule)
 * 
 * */

public class EditJourneyActivity
                extends AppCompatActivity
{
        /**
         * Request codes passed to startActivityForResult; onActivityResult switches on them to
         * tell a picked bus stop from a returned schedule.
         */
        private final int           SELECT_BUS_STOP = 1;
        private final int           SET_SCHEDULE = 2;

        /**
         * Uptime in ms of the last accepted click on the add-stop or schedule button. Both
         * handlers read and write it, so one debounce window covers the pair.
         */
        private long                lastClickTime;

        /**
         * Built over the same Journey object held in journey, so changing that object and then
         * calling notifyDataSetChanged is how the list gets refreshed.
         */
        private JourneyEditListAdapter
		                    adapter;
        
        /**
         * Working journey edited in memory by this screen; it is written out only through
         * saveJourney.
         */
        private Journey 	    journey;


	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
                /*
                 * Basic initialisation
                 */

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_journey);

                lastClickTime = 0;

                // A missing or empty "journey" extra means a new journey; the same test later
                // hides the Delete button.
                String journeyId = getIntent().getStringExtra("journey");
                if (journeyId != null && !journeyId.isEmpty()) {
                        this.journey = Journey.getJourney(this, journeyId);
		}
                else {
                        // Journey doesn't exist yet. Create a new object
                        this.journey = new Journey();
		}

                /*
                 * Setup UI event callbacks
                 */

		// Close button
		ImageButton closeNfo = findViewById(R.id.close_button);
		// Closing here finishes without setResult, so the caller sees RESULT_CANCELED and no edits
		// are stored.
		closeNfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Add bus stop button
		Button addBusStopButton = findViewById(R.id.add_bus_stop);
		Button setScheduleButton = findViewById(R.id.set_schedule);

                addBusStopButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Ignores taps within 1000 ms of the last accepted one so a double
                                // tap doesn't open two screens. Example: with a tap accepted at
                                // 5000 ms, a tap on either button at 5600 ms returns early and one
                                // at 6100 ms goes through.
                                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                }
                                lastClickTime = SystemClock.elapsedRealtime();

                                Intent selectBusStopIntent = new Intent(EditJourneyActivity.this, SelectBusStopActivity.class);
                                // The pick comes back to onActivityResult under SELECT_BUS_STOP,
                                // with the stop id in "bus_stop_id".
                                startActivityForResult(selectBusStopIntent, SELECT_BUS_STOP);
                        }
                });

                // Set schedule button
                setScheduleButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                                        return;
                                }
                                lastClickTime = SystemClock.elapsedRealtime();

                                // Pass the current schedule to the schedule screen
                                Intent scheduleIntent = new Intent(EditJourneyActivity.this, EditJourneyScheduleActivity.class);
                                // The schedule travels as the JSON string that
                                // EditJourneyScheduleActivity parses from the "schedule" extra;
                                // its reply comes back under SET_SCHEDULE.
                                scheduleIntent.putExtra("schedule", journey != null ? journey.getSchedule() : null);
                                startActivityForResult(scheduleIntent, SET_SCHEDULE);
                        }
                });

                // Populate the list via adapter
                ListView listView = findViewById(R.id.journey);
                adapter = new JourneyEditListAdapter(this, journey);
                listView.setAdapter(adapter);

                // Journey name field
                final EditText journeyName = findViewById(R.id.journey_name);
                journeyName.setText(this.journey.getName());
                // Puts the cursor at the end of the existing name so typing appends to it.
                journeyName.setSelection(journeyName.getText().length());
                journeyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                                // Hides the soft keyboard once the name field loses focus;
                                // getSystemService may return null, hence the check.
                                if (!hasFocus) {
                                        InputMethodManager inputManager = (InputMethodManager)EditJourneyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (inputManager != null) {
                                                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        }
                                }
                        }
                });

                // Save / Cancel / Delete buttons
                final Button saveButton = findViewById(R.id.save_button);
                final Button cancelButton = findViewById(R.id.cancel_button);
                final Button deleteButton = findViewById(R.id.delete_button);

                saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The name is trimmed before the checks, so a name of only spaces
                                // becomes empty and saveJourney rejects it.
                                journey.setName(journeyName.getText().toString().trim());
                                // On success the caller gets RESULT_OK plus the journey id in
                                // "journey". On failure saveJourney has already shown a toast and
                                // the screen stays open with the edits intact.
                                if (saveJourney(journey)) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("journey", journey.getId());
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                }
                        }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                finish();
                        }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                promptDelete();
                        }
                });

                // Don't show delete button when this is a new journey
                if (journeyId == null || journeyId.isEmpty()) {
                        // A journey not yet stored has nothing to delete.
                        deleteButton.setVisibility(View.GONE);
                }

                /*
                 * Ad banner
                 */

                try {
                        // An ad failure is logged and swallowed so the editor still opens.
                        RelativeLayout adBannerContainer = findViewById(R.id.banner_container);
                        AdHelper.addAd(this, adBannerContainer);
                }
                catch(Exception ex) {
                        Logger.error(ex);
                }

                Analytics.trackScreenView(this, "Journeys/Edit Journey");
        }

        /**
         * Checks the name, then that there is at least one bus stop, then that each stop has at
         * least one service, stopping at the first failure with a toast and returning false. Only
         * when all pass does Journey.updateJourney store the journey, and true is returned.
         */
        private boolean saveJourney(Journey journey) {
                // Validate: Name is required
                if (journey.getName().isEmpty()) {
                        ToastHelper.toast(this, R.string.msg_journey_name_prompt, Toast.LENGTH_LONG);
                        return false;
                }
                // Validate: Bus stops required
                if (journey.getBusStops().size() == 0) {
                        ToastHelper.toast(this, R.string.msg_journey_missing_bus_stop_prompt, Toast.LENGTH_LONG);
                        return false;
                }
                // Validate: Bus services to be selected for each bus stop
                for (String busStopId : journey.getBusStops()) {
                        BusStop busStop = DataMall.getBusStop(this, busStopId);
                        // Stops that DataMall can't resolve are skipped, so they never block
                        // saving; the lookup is only needed for the title shown in the message.
                        if (busStop == null)
                                continue;
                        if (journey.getBusServices(busStopId).size() == 0) {
                                // The stop's title fills the format placeholder in the prompt
                                // string.
                                String message = String.format(getString(R.string.msg_journey_select_service_prompt), busStop.getTitle());
                                ToastHelper.toast(this, message, Toast.LENGTH_LONG);
                                return false;
                        }
                }

                // Save the journey
                Journey.updateJourney(this, journey);
                return true;
        }

        private void deleteJourney(String journeyId) {
                Journey.deleteJourney(this, journeyId);
        }

        private void promptDelete() {
                // Only Yes deletes. It then calls persistToGoogleDrive and returns RESULT_OK with
                // no data so the caller can refresh. No leaves the journey untouched.
                new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.title_delete_journey))
                                .setMessage(getString(R.string.msg_delete_journey_prompt))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                        deleteJourney(journey.getId());
                                                        Preferences.persistToGoogleDrive(EditJourneyActivity.this);
                                                        setResult(Activity.RESULT_OK, null);
                                                        finish();
                                                }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
        }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                switch (requestCode) {
                case SELECT_BUS_STOP:
                        if (resultCode == Activity.RESULT_OK) {
                                // The picker's reply carries the stop id under "bus_stop_id"; the
                                // id stored in the journey is the one reported by DataMall's
                                // BusStop.
                                String busStopId = data.getStringExtra("bus_stop_id");
                                Logger.debug("#: bus stop selected: %s", busStopId);
                                BusStop busStop = DataMall.getBusStop(this, busStopId);

                                // A stop already in the journey is not added twice; the user gets
                                // a toast instead and the list is left alone.
                                if (!journey.getBusStops().contains(busStop.getBusStopId())) {
                                        journey.addBusStop(busStop.getBusStopId());
                                        adapter.notifyDataSetChanged();
                                }
                                else
                                        ToastHelper.toast(this, R.string.msg_bus_stop_already_added, Toast.LENGTH_LONG);
                        }
                        break;
                case SET_SCHEDULE:
                        if (resultCode == Activity.RESULT_OK) {
                                String schedule = data.getStringExtra("schedule");
                                // Replaces the schedule in memory only; it is stored together with
                                // the rest when Save succeeds.
                                journey.setSchedule(schedule);
                                Logger.debug("#: schedule: %s", schedule);
                        }
                        break;
                }
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up navigation behaves like Close: no result is set, and returning true marks the event
		// as handled.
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
