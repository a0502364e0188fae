/*
 * Builds and runs the app's settings screen, a single list of headers and editable rows, each row
 * bound to one stored preference through a listener pair. getPreference turns the stored value
 * into what the row shows: a boolean, a spinner index or an account. setPreference writes the
 * user's choice back, usually asks the PreferenceSynchronizer to push it to Google Drive and logs
 * an Analytics event. Which rows exist, and what each spinner index means, depend on whether
 * location tracking is on when the list is built. Turning tracking on or off therefore rebuilds
 * the whole list through recreateView. The activity's lifecycle and activity-result callbacks are
 * forwarded to the synchronizer.
 */
package com.lorvavex.singbus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.PreferenceListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.ColorScheme;
import com.lorvavex.singbus.domain.models.PreferenceSynchronizer;
import com.lorvavex.singbus.domain.preference.AccountPreferenceItem;
import com.lorvavex.singbus.domain.preference.CheckBoxPreferenceItem;
import com.lorvavex.singbus.domain.preference.FavorFavoritePreferenceItem;
import com.lorvavex.singbus.domain.preference.PreferenceHeader;
import com.lorvavex.singbus.domain.preference.PreferenceItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.domain.preference.SpinnerPreferenceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the preference list. The list is built once in onCreate and rebuilt in place
 * by recreateView.
 */
public class PreferencesActivity extends AppCompatActivity {
    /**
     * Assigned at the end of onCreate, after the list and adapter exist. Any listener that reaches
     * it through getPreferenceSynchronizer() must therefore run after onCreate has finished.
     */
    private PreferenceSynchronizer preferenceSynchronizer;
    /**
     * Request code the synchronizer receives at construction. onActivityResult routes results back
     * to the synchronizer only for this code.
     */
    public static final int REQUEST_CODE_SELECT_ACCOUNT = 1;

    /**
     * Forces the light theme, then skips restoring saved state. The toolbar becomes the action bar
     * with an up arrow, and the ListView gets an adapter over the items from createPreferences.
     * The synchronizer is created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) { //disable automatic view restore
        // Sets the default night mode to MODE_NIGHT_NO before super.onCreate, so this screen
        // always inflates with the day resources whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(null);
        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar appBar = getSupportActionBar();
        // Shows the home/up affordance. Its tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setDisplayShowHomeEnabled(true);
        ListView preferenceListView = (ListView) findViewById(R.id.pref_list);
        // The ListView is passed in, but the shown createPreferences body builds the items without
        // using it.
        List<PreferenceItem> preferences = createPreferences(preferenceListView);
        preferenceListView.setAdapter(new PreferenceListAdapter(PreferencesActivity.this, preferences));
        preferenceSynchronizer = new PreferenceSynchronizer(this, REQUEST_CODE_SELECT_ACCOUNT);
    }

    /**
     * Handles the toolbar up arrow by closing this screen with the same exit animation as the back
     * key. Every other menu item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, R.anim.slide_out_left); //enforce transition
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the superclass handle back, normally finishing the activity, then replaces the default
     * transition with the slide-out animation used by the up arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // An enter animation of 0 means none for the screen underneath, so only this screen
        // animates, sliding out to the left.
        overridePendingTransition(0, R.anim.slide_out_left);
    }

    /**
     * Calls super first, then tells the synchronizer the screen is pausing. Its onResume below is
     * the matching call.
     */
    @Override
    protected void onPause() {
        super.onPause();

        preferenceSynchronizer.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        preferenceSynchronizer.onResume();
    }

    /**
     * Forwards the result to the synchronizer only when it comes back for
     * REQUEST_CODE_SELECT_ACCOUNT. Results for any other request code reach only the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_ACCOUNT: {
                preferenceSynchronizer.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Used by every listener in createPreferences and by AccountPreferenceItem's listener. It
     * returns null until onCreate has assigned the field.
     */
    public PreferenceSynchronizer getPreferenceSynchronizer() {
        return preferenceSynchronizer;
    }

    /**
     * Builds the ordered rows: the order of add calls is the order on screen, with each
     * PreferenceHeader starting a section. For a spinner row the listener's index must match the
     * position in the String[] labels passed beside it. Rows and label lists that depend on
     * location tracking are chosen from the value stored at build time.
     */
    private List<PreferenceItem> createPreferences(final ListView preferenceListView) {
        // Stored as a final local so the anonymous listeners can pass the activity as a Context to
        // Preferences. Inside them, this would be the listener.
        final Activity activity = this;

        // A new list on every call. recreateView hands the fresh list to the existing adapter
        // rather than creating a new adapter.
        List<PreferenceItem> result = new ArrayList<>();

        result.add(new PreferenceHeader(this, getString(R.string.pref_general)));
        // The location tracking checkbox. It has its own description text and, unlike most rows,
        // logs no Analytics event.
        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_location_tracking),
                getString(R.string.pref_location_tracking_desc),
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.isLocationTrackingEnabled(activity);
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                // value is cast to Boolean, so a checkbox row must always deliver a Boolean.
                boolean isCheck = (Boolean)value;
                // The new value must be stored before recreateView runs, because createPreferences
                // reads it to decide which rows and labels to build.
                Preferences.setLocationTrackingEnabled(activity, isCheck);
                getPreferenceSynchronizer().syncToGoogleDrive();
                // Rebuilds the list because the stop-tracking spinner, FavorFavoritePreferenceItem
                // and the nearby-map checkbox appear only when tracking is on. The preload
                // spinner's labels and index mapping change too.
                recreateView();
            }
        }));

        result.add(new PreferenceHeader(this, getString(R.string.pref_when_app_starts)));
        // Startup screen spinner: index 0 arrival, 1 favorites, 2 journeys, 3 guide, matching the
        // label array order.
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_show_screen),
                false,
                new String[]{getString(R.string.pref_value_bus_arrival),
                        getString(R.string.pref_value_favorites),
                        getString(R.string.pref_value_journeys),
                        getString(R.string.pref_value_guide)},
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                // Turns the stored key into a spinner index. For example "journeys" gives 2, the
                // third label. Any key not listed, including "bus_arrival", falls to the default
                // index 0.
                switch (Preferences.getStartupScreen(activity)) {
                    case "bus_guide": {
                        return 3;
                    }
                    case "journeys": {
                        return 2;
                    }
                    case "favorites": {
                        return 1;
                    }
                    default: {
                        return 0;
                    }
                }
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                // The reverse mapping. Only indices 0 to 3 are handled, and any other value writes
                // nothing, syncs nothing and logs nothing. Each case stores the key, then syncs,
                // then logs.
                switch ((int)value) {
                    case 3: {
                        Preferences.setStartupScreen(activity, "bus_guide");
                        getPreferenceSynchronizer().syncToGoogleDrive();
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Guide");
                        break;
                    }
                    case 2: {
                        Preferences.setStartupScreen(activity, "journeys");
                        getPreferenceSynchronizer().syncToGoogleDrive();
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Journeys");
                        break;
                    }
                    case 1: {
                        Preferences.setStartupScreen(activity, "favorites");
                        getPreferenceSynchronizer().syncToGoogleDrive();
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Favorites");
                        break;
                    }
                    case 0: {
                        Preferences.setStartupScreen(activity, "bus_arrival");
                        getPreferenceSynchronizer().syncToGoogleDrive();
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Arrival");
                        break;
                    }
                }
            }
        }));

        result.add(new PreferenceHeader(this, getString(R.string.pref_look_and_feel)));
        // Bus plate colour scheme spinner. The extra null argument stands in the position where
        // other rows pass a description string.
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_bus_plate_color_scheme),
                null,
                false,
                new String[]{getString(R.string.pref_value_bus_plate_color_scheme_classic),
                        getString(R.string.pref_value_bus_plate_color_scheme_lush_green),
                        getString(R.string.pref_value_bus_plate_color_scheme_bright_red),
                        getString(R.string.pref_value_bus_plate_color_scheme_operator_color)},
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        // Case order differs from index order: "lush_green" is 1 and "bright_red"
                        // is 2, matching the second and third labels. Unknown keys, and "classic",
                        // give 0.
                        switch (Preferences.getBusPlateColorScheme(activity)) {
                            case "operator_color": {
                                return 3;
                            }
                            case "lush_green": {
                                return 1;
                            }
                            case "bright_red": {
                                return 2;
                            }
                            default: {
                                return 0;
                            }
                        }
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        // Each case applies the scheme through ColorScheme.setColorScheme as well
                        // as storing it. Picking index 2, for example, stores "bright_red", syncs,
                        // and switches the live scheme to "bright_red".
                        switch ((int)value) {
                            case 3: {
                                Preferences.setBusPlateColorScheme(activity, "operator_color");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                ColorScheme.setColorScheme("operator_color");
                                break;
                            }
                            case 2: {
                                Preferences.setBusPlateColorScheme(activity, "bright_red");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                ColorScheme.setColorScheme("bright_red");
                                break;
                            }
                            case 1: {
                                Preferences.setBusPlateColorScheme(activity, "lush_green");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                ColorScheme.setColorScheme("lush_green");
                                break;
                            }
                            case 0: {
                                Preferences.setBusPlateColorScheme(activity, "classic");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                ColorScheme.setColorScheme("classic");
                                break;
                            }
                        }
                    }
                }));

        result.add(new PreferenceHeader(this, getString(R.string.pref_selecting_bus_stop)));
        // The stop-tracking spinner and the favour-favourite row are added only while tracking is
        // on. Turning tracking on later adds them through recreateView.
        if (Preferences.isLocationTrackingEnabled(activity)) {
            result.add(new SpinnerPreferenceItem(this,
                    getString(R.string.pref_auto_select_nearest_bus_stop_for_me),
                    null,
                    true,
                    new String[]{getString(R.string.pref_value_manual),
                            getString(R.string.pref_value_pre_view),
                            getString(R.string.pref_value_continuous)},
                    new PreferenceItem.PreferenceListener() {
                        @Override
                        public Object getPreference() {
                            // Stored "manual" gives 0 and "per_view" gives 1. Every other value,
                            // "continuous" or an unknown or missing key, gives 2.
                            switch (Preferences.getBusStopTrackingMode(activity)) {
                                case "manual": {
                                    return 0;
                                }
                                case "per_view": {
                                    return 1;
                                }
                                default: {
                                    return 2;
                                }
                            }
                        }

                        @Override
                        public void setPreference(Object value, PreferenceItem sender) {
                            // Each handled choice writes one of three keys, syncs and logs under
                            // "Locate". Values outside 0 to 2 write nothing.
                            switch ((int)value) {
                                case 2: {
                                    Preferences.setBusStopTrackingMode(activity, "continuous");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Locate", "Continuous");
                                    break;
                                }
                                case 1: {
                                    Preferences.setBusStopTrackingMode(activity, "per_view");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Locate", "Per View");
                                    break;
                                }
                                case 0: {
                                    Preferences.setBusStopTrackingMode(activity, "manual");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Locate", "Manual");
                                    break;
                                }
                            }
                            // Runs after the switch for every value, even one the switch ignored.
                            // It sets result code 1 with no data for whichever activity started
                            // this screen.
                            setResult(1, null);
                        }
            }));

            result.add(new FavorFavoritePreferenceItem(this));
        }

        // The label list depends on tracking. With tracking on it is nearby, recent, favourite;
        // with it off the nearby option is dropped and the other two shift down one index. The
        // listener below repeats the same check so its indices keep matching these labels.
        String[] busStopOptions = Preferences.isLocationTrackingEnabled(activity) ? new String[] {getString(R.string.pref_value_select_nearby_bus_stop),
                getString(R.string.pref_value_select_recent_bus_stop),
                getString(R.string.pref_value_select_favorite_bus_stop)} :
                new String[] {getString(R.string.pref_value_select_recent_bus_stop),
                        getString(R.string.pref_value_select_favorite_bus_stop)};
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_when_selecting_bus_stop_manually),
                true,
                busStopOptions,
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        // Tracking is checked again each time the row reads its value, not
                        // captured at build time. Stored "favorite" shows as index 2 with tracking
                        // on, and as index 1 with it off.
                        if (Preferences.isLocationTrackingEnabled(activity)) {
                            switch (Preferences.getBusStopPreloadSelection(activity)) {
                                case "nearby": {
                                    return 0;
                                }
                                case "recent": {
                                    return 1;
                                }
                                case "favorite": {
                                    return 2;
                                }
                                default: {
                                    // With tracking on, an unknown key shows the nearby option at
                                    // index 0.
                                    return 0;
                                }
                            }
                        }
                        else {
                            switch (Preferences.getBusStopPreloadSelection(activity)) {
                                case "recent": {
                                    return 0;
                                }
                                case "favorite": {
                                    return 1;
                                }
                                default: {
                                    // With tracking off, a stored "nearby" or unknown key shows as
                                    // index 0, the recent option. The stored value itself stays
                                    // unchanged until the user makes a choice.
                                    return 0;
                                }
                            }
                        }
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        // Index meaning follows the same tracking check as the labels. Index 1
                        // stores "recent" with tracking on but "favorite" with it off.
                        if (Preferences.isLocationTrackingEnabled(activity)) {
                            switch ((int)value) {
                                case 0: {
                                    Preferences.setBusStopPreloadSelection(activity, "nearby");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Preload Stops", "Nearby");
                                    break;
                                }
                                case 1: {
                                    Preferences.setBusStopPreloadSelection(activity, "recent");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Preload Stops", "Recent");
                                    break;
                                }
                                case 2: {
                                    Preferences.setBusStopPreloadSelection(activity, "favorite");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Preload Stops", "Favorites");
                                    break;
                                }
                            }
                        }
                        else {
                            // Only indices 0 and 1 exist in the two-label list, so only those are
                            // handled here.
                            switch ((int)value) {
                                case 0: {
                                    Preferences.setBusStopPreloadSelection(activity, "recent");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Preload Stops", "Recent");
                                    break;
                                }
                                case 1: {
                                    Preferences.setBusStopPreloadSelection(activity, "favorite");
                                    getPreferenceSynchronizer().syncToGoogleDrive();
                                    Analytics.trackSetPreferenceEvent("Preload Stops", "Favorites");
                                    break;
                                }
                            }
                        }
                    }
                }));

        if (Preferences.isLocationTrackingEnabled(activity)) {
            result.add(new CheckBoxPreferenceItem(this,
                    getString(R.string.pref_show_nearby_bus_stop_map),
                    null,
                    new PreferenceItem.PreferenceListener() {
                @Override
                public Object getPreference() {
                    return Preferences.isShowNearbyBusStopMap(activity);
                }

                @Override
                public void setPreference(Object value, PreferenceItem sender) {
                    boolean isCheck = (Boolean)value;
                    Preferences.setShowNearbyBusStopMap(activity, isCheck);
                    getPreferenceSynchronizer().syncToGoogleDrive();
                    // The event value is "Yes" or "No" from the checkbox state. The other checkbox
                    // rows below use the same pattern.
                    Analytics.trackSetPreferenceEvent("Show Nearby Stop Map", isCheck ? "Yes" : "No");
                }
            }));
        }

        // Shown whether or not tracking is on. It stores, syncs and logs the choice to search bus
        // services in the arrival screen.
        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_bus_arr_search_bus_services),
                null,
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.isSearchBusServicesInBusArrival(activity);
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                boolean isCheck = (Boolean)value;
                Preferences.setSearchBusServicesInBusArrival(activity, isCheck);
                getPreferenceSynchronizer().syncToGoogleDrive();
                Analytics.trackSetPreferenceEvent("Search Bus Services in Arrival", isCheck ? "Yes" : "No");
            }
        }));

        result.add(new PreferenceHeader(this, getString(R.string.pref_displaying_bus_arr)));
        // The arrival-view spinner passes two nulls before the labels, so this constructor takes
        // one more argument than the other spinners.
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_show_arr_view),
                null,
                false,
                null,
                new String[]{getString(R.string.pref_value_arr_view_normal),
                        getString(R.string.pref_value_arr_view_queue),
                        getString(R.string.pref_value_arr_view_queue_if_filtered),
                        getString(R.string.pref_value_arr_view_previous)},
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        // "previous" gives 3, "queue" 1 and "smart" 2. The stored "list" written
                        // for index 0 has no case and reaches 0 through the default, like any
                        // unknown key.
                        switch (Preferences.getStartupBusArrivalView(activity)) {
                            case "previous": {
                                return 3;
                            }
                            case "queue": {
                                return 1;
                            }
                            case "smart": {
                                return 2;
                            }
                            default: {
                                return 0;
                            }
                        }
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        // Index 0 stores "list", a key that getPreference reads back only through
                        // its default case. Indices 2 and 3 store "smart" and "previous".
                        switch ((int)value) {
                            case 3: {
                                Preferences.setStartupBusArrivalView(activity, "previous");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Initial Arrival View", "Previous");
                                break;
                            }
                            case 2: {
                                Preferences.setStartupBusArrivalView(activity, "smart");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Initial Arrival View", "Smart");
                                break;
                            }
                            case 1: {
                                Preferences.setStartupBusArrivalView(activity, "queue");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Initial Arrival View", "Queue");
                                break;
                            }
                            case 0: {
                                Preferences.setStartupBusArrivalView(activity, "list");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Initial Arrival View", "List");
                                break;
                            }
                        }
                    }
                }));

        // Refresh rate spinner with a description. Index 0 is high, 1 medium, 2 low.
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_refresh_rate),
                getString(R.string.pref_refresh_rate_desc),
                false,
                new String[]{getString(R.string.pref_value_refresh_rate_high),
                        getString(R.string.pref_value_refresh_rate_medium),
                        getString(R.string.pref_value_refresh_rate_low)},
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        // Only "high" and "medium" are matched. "low" and any unknown or missing
                        // key show as index 2, low.
                        switch (Preferences.getBusArrivalRefreshFrequency(activity)) {
                            case "high": {
                                return 0;
                            }
                            case "medium": {
                                return 1;
                            }
                            default: {
                                return 2;
                            }
                        }
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        // Values outside 0 to 2 change nothing.
                        switch ((int)value) {
                            case 0: {
                                Preferences.setBusArrivalRefreshFrequency(activity, "high");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Refresh Rate", "High");
                                break;
                            }
                            case 1: {
                                Preferences.setBusArrivalRefreshFrequency(activity, "medium");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Refresh Rate", "Medium");
                                break;
                            }
                            case 2: {
                                Preferences.setBusArrivalRefreshFrequency(activity, "low");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Refresh Rate", "Low");
                                break;
                            }
                        }
                    }
                }));

        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_show_third_oncoming_bus),
                null,
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.isShowThirdBusInBusArrival(activity);
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                boolean isCheck = (Boolean)value;
                Preferences.setShowThirdBusInBusArrival(activity, isCheck);
                getPreferenceSynchronizer().syncToGoogleDrive();
                Analytics.trackSetPreferenceEvent("Show 3rd Bus", isCheck ? "Yes" : "No");
            }
        }));

        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_show_absolute_timings),
                null,
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.isShowAbsoluteTimings(activity);
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                boolean isCheck = (Boolean)value;
                Preferences.setShowAbsoluteTimings(activity, isCheck);
                getPreferenceSynchronizer().syncToGoogleDrive();
                Analytics.trackSetPreferenceEvent("Show Absolute Timings", isCheck ? "Yes" : "No");
            }
        }));

        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_denote_scheduled_timings),
                null,
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.isDenoteScheduledTimings(activity);
            }

            @Override
            public void setPreference(Object value, PreferenceItem sender) {
                boolean isCheck = (Boolean)value;
                Preferences.setDenoteScheduledTimings(activity, isCheck);
                getPreferenceSynchronizer().syncToGoogleDrive();
                Analytics.trackSetPreferenceEvent("Denote Scheduled Timings", isCheck ? "Yes" : "No");
            }
        }));

        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_switch_arrival_view_by_swipe),
                getString(R.string.pref_switch_arrival_view_by_swipe_desc),
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        return Preferences.isSwitchArrivalViewBySwipe(activity);
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        boolean isCheck = (Boolean)value;
                        Preferences.setSwitchArrivalViewBySwipe(activity, isCheck);
                        getPreferenceSynchronizer().syncToGoogleDrive();
                        Analytics.trackSetPreferenceEvent("Switch Arrival View by Swipe", isCheck ? "Yes" : "No");
                    }
                }));

        result.add(new PreferenceHeader(this, getString(R.string.pref_misc)));
        // Back button spinner: 0 navigate backward, 1 navigate home, 2 close app.
        result.add(new SpinnerPreferenceItem(this,
                getString(R.string.pref_back_button_pressed),
                null,
                true,
                new String[]{getString(R.string.pref_value_navigate_backward),
                        getString(R.string.pref_value_navigate_home),
                        getString(R.string.pref_value_close_app)},
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        // "navigate_backward" and any unknown key both give 0.
                        switch (Preferences.getBackButtonAction(activity)) {
                            case "navigate_backward": {
                                return 0;
                            }
                            case "navigate_home": {
                                return 1;
                            }
                            case "close_app": {
                                return 2;
                            }
                            default: {
                                return 0;
                            }
                        }
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        // Unlike the other spinners, this switch uses a default branch, so index 0
                        // and any unexpected value both store "navigate_backward". Picking 2
                        // stores "close_app" and logs "Exit App".
                        switch ((int)value) {
                            case 1: {
                                Preferences.setBackButtonAction(activity, "navigate_home");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Back Button", "Navigate Home");
                                break;
                            }
                            case 2: {
                                Preferences.setBackButtonAction(activity, "close_app");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Back Button", "Exit App");
                                break;
                            }
                            default: {
                                Preferences.setBackButtonAction(activity, "navigate_backward");
                                getPreferenceSynchronizer().syncToGoogleDrive();
                                Analytics.trackSetPreferenceEvent("Back Button", "Navigate Backward");
                                break;
                            }
                        }
                    }
                }));

        // Stores and syncs the short-trip setting but logs no Analytics event.
        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_show_short_trip_services),
                getString(R.string.pref_show_short_trip_services_desc),
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        return Preferences.isShowShortTripServices(activity);
                    }

                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        boolean isCheck = (Boolean)value;
                        Preferences.setShowShortTripServices(activity, isCheck);
                        getPreferenceSynchronizer().syncToGoogleDrive();
                    }
                }));

        result.add(new CheckBoxPreferenceItem(this,
                getString(R.string.pref_warn_power_optimization),
                getString(R.string.pref_warn_power_optimization_desc),
                new PreferenceItem.PreferenceListener() {
                    @Override
                    public Object getPreference() {
                        return Preferences.isWarnPowerOptimization(activity);
                    }

                    // Writes only the local preference. Unlike the other rows it does not call
                    // syncToGoogleDrive or log an event.
                    @Override
                    public void setPreference(Object value, PreferenceItem sender) {
                        boolean isCheck = (Boolean)value;
                        Preferences.setWarnPowerOptimization(activity, isCheck);
                    }
                }));

        // The account sync row is added only on API 26 (Android O) and later. On older versions
        // the list ends with the power-optimisation checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.add(new AccountPreferenceItem(this,
                    getString(R.string.pref_sync_pref),
                    new PreferenceItem.PreferenceListener() {
                        @Override
                        public Object getPreference() {
                            // The row shows the synchronizer's connected Google account, so it
                            // reads the synchronizer when asked rather than storing the account.
                            return getPreferenceSynchronizer().getConnectedGoogleAccount();
                        }

                        @Override
                        public void setPreference(Object value, PreferenceItem sender) {
                            // The value passed in is ignored: any setPreference call on this row
                            // clears the connected account.
                            getPreferenceSynchronizer().clearGoogleAccount();
                        }
                    }));
        }

        return result;
    }

    /**
     * Rebuilds every row with createPreferences and gives the new list to the existing adapter, so
     * rows that depend on location tracking appear or vanish. Any exception, for example a missing
     * list or adapter, is reported to Analytics instead of being thrown to the listener that
     * called this.
     */
    public void recreateView() {
        try {
            ListView preferenceListView = (ListView) findViewById(R.id.pref_list);
            // The cast works only if the list still holds the PreferenceListAdapter set in
            // onCreate.
            PreferenceListAdapter adapter = (PreferenceListAdapter)preferenceListView.getAdapter();
            adapter.setPreferenceItems(createPreferences(preferenceListView));
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Redraws the visible rows, which then read their listeners' values again, without rebuilding
     * the item list. Use recreateView instead when the set of rows must change. Exceptions go to
     * Analytics.
     */
    public void refresh() {
        try {
            ListView preferenceListView = (ListView) findViewById(R.id.pref_list);
            // Does nothing if the list view is not in the current layout.
            if (preferenceListView != null) {
                preferenceListView.invalidateViews();
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }
}
