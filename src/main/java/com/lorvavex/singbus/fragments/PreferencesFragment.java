/*
 * Builds and shows the settings screen: a ListView of preference rows with a basic tab and an
 * advanced tab. createPreferences builds the rows in display order. Each row gets a listener that
 * maps a stored value to what the row shows and writes the user's choice back, often also telling
 * another fragment of the activity or an analytics call. displayView switches the adapter between
 * the two tabs and restyles the tab buttons. onResume rebuilds the whole list when GPS and network
 * location stop or start being both available, because one row is added only in that case.
 */
package com.lorvavex.singbus.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.PreferenceListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.ColorScheme;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.preference.AccountPreferenceItem;
import com.lorvavex.singbus.domain.preference.CheckBoxPreferenceItem;
import com.lorvavex.singbus.domain.preference.FavorFavoritePreferenceItem;
import com.lorvavex.singbus.domain.preference.PreferenceHeader;
import com.lorvavex.singbus.domain.preference.PreferenceItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.domain.preference.SpinnerPreferenceItem;
import com.lorvavex.singbus.domain.preference.SpinnerSortFavoritesPreferenceItem;
import com.lorvavex.singbus.domain.preference.TogglePreferenceItem;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends AppFragment {

    /**
     * Tab ids taken by displayView. VIEW_CURRENT does not pick a tab: it asks displayView to
     * restyle whichever tab viewType already holds.
     */
    public static final int VIEW_CURRENT = 0;
    public static final int VIEW_BASIC = 1;
    public static final int VIEW_ADVANCED = 2;

    /**
     * Sentinel for "no tab shown yet". onCreate sets viewType to it so the first
     * displayView(VIEW_BASIC, ...) call is not stopped by the same-tab early return.
     */
    public static final int VIEW_NONE = -1;

    /**
     * Last tab id that displayView applied. The VIEW_CURRENT branch only reads it, so it never
     * holds VIEW_CURRENT.
     */
    private int viewType;
    /**
     * True until the first onResume. That resume comes right after onCreateView, which has just
     * built the list and taken the location snapshot, so the comparison is skipped then.
     */
    private boolean isFirstLoad;

    /**
     * Snapshot of location provider availability, taken when createPreferences last ran.
     * refreshViewIfLocationServiceChanged compares it with the live state to decide whether the
     * GPS row should appear or disappear.
     */
    private boolean isGPSLocationAvailable;
    private boolean isNetworkLocationAvailable;

    // fragment lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both start false. createPreferences overwrites them when onCreateView builds the list.
        isGPSLocationAvailable = false; // init as false
        isNetworkLocationAvailable = false; // init as false

        // Leaves viewType unmatched by any real tab id, so the first displayView call goes
        // through.
        viewType = VIEW_NONE;
        isFirstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        // Kept as a final local so the menu button's anonymous listener can call into the
        // activity.
        final SingBusActivity activity = (SingBusActivity) getActivity();

        final ListView preferenceList = view.findViewById(R.id.pref_list);
        // The ListView is passed in so that row listeners created inside createPreferences can
        // call invalidateViews on it after changing another row's enabled state.
        preferenceList.setAdapter(new PreferenceListAdapter(this, createPreferences(preferenceList)));

        // set actions for the menu button
        ImageButton menuButton = view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openNavigationMenu();
            }
        });

        // set actions for the tab button
        final View tabBasicView = view.findViewById(R.id.tab_basic);
        final View tabAdvancedView = view.findViewById(R.id.tab_advanced);
        // Inside the anonymous OnClickListener classes below, this means the listener, so the
        // fragment is captured under a separate name.
        final PreferencesFragment fragment = this;

        tabBasicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap passes true, so switching tabs by hand records a screen view.
                fragment.displayView(VIEW_BASIC, view, true);
            }
        });
        tabAdvancedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.displayView(VIEW_ADVANCED, view, true);
            }
        });

        // The inflated view is passed directly because getView() returns null until onCreateView
        // has returned. Passing false means opening the screen records no tab screen view.
        displayView(VIEW_BASIC, view, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows the list build in onCreateView, so there is nothing to compare
        // yet; later resumes check whether the user changed location settings while away.
        if (isFirstLoad) {
            isFirstLoad = false;
        }
        else {
            // Rebuilds the list only if the GPS and network providers changed between "both
            // available" and "not both".
            refreshViewIfLocationServiceChanged();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    // public methods
    public void displayView(int id, View view, boolean isTrackScreenView) {
        // Callers may pass null; the fragment's own view is then used. If the fragment has no view
        // yet, nothing is done.
        if (null == view) {
            view = getView();
            if (view == null)
                return;
        }

        // Tapping the tab that is already shown returns here, so there is no restyle and no
        // duplicate analytics event.
        if (viewType == id)
            return;

        // VIEW_CURRENT reuses the stored tab without changing it; any other id becomes the new
        // viewType. Any id other than VIEW_BASIC, including a reused viewType that is not
        // VIEW_BASIC, takes the advanced branch below.
        if (id == VIEW_CURRENT)
            id = viewType;
        else
            viewType = id;

        View tabBasicView = view.findViewById(R.id.tab_basic);
        View tabAdvancedView = view.findViewById(R.id.tab_advanced);
        ListView preferenceList = view.findViewById(R.id.pref_list);
        // The adapter set in onCreateView (or given new items by
        // refreshViewIfLocationServiceChanged) is reused; only its view selection changes here.
        PreferenceListAdapter adapter = (PreferenceListAdapter) preferenceList.getAdapter();

        // For the basic tab, the basic tab background is set to selected and the advanced one to
        // normal. The adapter is told false, and the list is invalidated so it redraws with that
        // selection.
        if (id == VIEW_BASIC) {
            tabBasicView.setBackgroundResource(R.drawable.background_tab_selected);
            tabAdvancedView.setBackgroundResource(R.drawable.background_tab);

            adapter.selectView(false);
            preferenceList.invalidate();

            // The screen name tells the basic tab apart from the advanced one in analytics.
            if (isTrackScreenView)
                Analytics.trackScreenView(getActivity(), "Preferences/Basic");
        }
        else {
            // Mirror of the basic branch: the selection backgrounds are swapped and the adapter is
            // told true.
            tabAdvancedView.setBackgroundResource(R.drawable.background_tab_selected);
            tabBasicView.setBackgroundResource(R.drawable.background_tab);

            adapter.selectView(true);
            preferenceList.invalidate();

            if (isTrackScreenView)
                Analytics.trackScreenView(getActivity(), "Preferences/Advanced");
        }
    }

    // private methods
    private List<PreferenceItem> createPreferences(final ListView preferenceList) {
        // The activity is captured once as a final local; nearly every listener closure below
        // reads and writes preferences through it.
        final SingBusActivity activity = (SingBusActivity) getActivity();
        final List<PreferenceItem> prefs = new ArrayList<>();

        // preferences for startup screen
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_when_app_starts), true));
        // Startup screen spinner. The label array order fixes the index mapping used by
        // getPreference and setPreference: 0 bus_arrival, 1 bus_guide, 2 favorites, 3 journeys, 4
        // previous. Reordering the labels means changing both switches.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_show_screen), true,
                false, new String[] {
                        activity.getString(R.string.pref_value_bus_arrival),
                        activity.getString(R.string.pref_value_bus_guide),
                        activity.getString(R.string.pref_value_favorites),
                        activity.getString(R.string.pref_value_journeys),
                        activity.getString(R.string.pref_value_previous)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                // The default when nothing is stored comes from Configurations rather than a
                // literal, unlike the other rows.
                String startupScreen = Preferences
                        .getString(activity, "pref_startup_screen", Configurations.getPrefStartupScreenDefaultValue());

                switch (startupScreen) {
                    case "bus_arrival":
                        return 0;

                    case "bus_guide":
                        return 1;

                    case "favorites":
                        return 2;

                    case "journeys":
                        return 3;

                    case "previous":
                        return 4;
                }

                // A stored string that matches no case, for example one written by another part of
                // the app, shows as index 0, the first label.
                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                // The spinner reports the chosen position as an Integer. An index outside 0 to 4
                // matches no case, and nothing is written.
                int selectedItem = (Integer) obj;

                switch (selectedItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity, "pref_startup_screen", "bus_arrival");
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Arrival");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity, "pref_startup_screen", "bus_guide");
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Guide");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity, "pref_startup_screen", "favorites");
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Favorites");
                        break;

                    case 3:
                        Preferences.setStringAndPersist(activity, "pref_startup_screen", "journeys");
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Journeys");
                        break;

                    case 4:
                        Preferences.setStringAndPersist(activity, "pref_startup_screen", "previous");
                        Analytics.trackSetPreferenceEvent("Startup Screen", "Previous");
                        break;
                }
            }
        }));

        // preferences for selecting bus stop
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_selecting_bus_stop), true));

        // Bus stop tracking mode spinner. Labels are at indices 0 manual, 1 per view, 2
        // continuous.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_auto_select_nearest_bus_stop_for_me), null,
                true, true, new String[] {
                        activity.getString(R.string.pref_value_manual),
                        activity.getString(R.string.pref_value_pre_view),
                        activity.getString(R.string.pref_value_continuous)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String trackingMode = Preferences
                        .getString(activity, "pref_bus_stop_tracking_mode", "per_view");

                // Default is per_view, which gives index 1. Manual gives 0. Any other stored
                // value, including continuous, falls through to 2.
                switch (trackingMode) {
                    case "per_view":
                        return 1;

                    case "manual":
                        return 0;
                }

                // Continuous has no case of its own; it reaches index 2 through this fallback.
                return 2;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selectedItem = (Integer) obj;

                switch (selectedItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_tracking_mode", "manual");
                        // After the value is persisted, the bus arrival fragment is told the new
                        // mode directly, so the change takes effect without reopening that screen.
                        activity.getBusArrivalFragment().setTrackingModel("manual");
                        Analytics.trackSetPreferenceEvent("Locate", "Manual");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_tracking_mode", "per_view");
                        activity.getBusArrivalFragment().setTrackingModel("per_view");
                        Analytics.trackSetPreferenceEvent("Locate", "Per View");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_tracking_mode", "continuous");
                        activity.getBusArrivalFragment().setTrackingModel("continuous");
                        Analytics.trackSetPreferenceEvent("Locate", "Continuous");
                        break;
                }
            }
        }));

        // Built only from the activity and a flag; its value handling lives inside that class.
        prefs.add(new FavorFavoritePreferenceItem(activity, true));

        // Spinner for which list is preloaded when a stop is picked by hand. Its index order is 0
        // nearby, 1 recent, 2 favorite, matching the labels. The default nearby gives index 0.
        final PreferenceItem searchWithNearbyFirstItem = new SpinnerPreferenceItem(activity,
                activity.getString(R.string.pref_when_selecting_bus_stop_manually), true, true,
                new String [] {
                        activity.getString(R.string.pref_value_select_nearby_bus_stop),
                        activity.getString(R.string.pref_value_select_recent_bus_stop),
                        activity.getString(R.string.pref_value_select_favorite_bus_stop)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String preSelection = Preferences
                        .getString(activity, "pref_bus_stop_preload_selection", "nearby");

                // The cases are not in label order; the returned numbers, not the case order, must
                // match the label positions.
                switch (preSelection) {
                    case "favorite":
                        return 2;

                    case "nearby":
                        return 0;

                    case "recent":
                        return 1;

                    case "terminal":
                        return 3;
                }

                // Unknown stored values show as nearby, index 0.
                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_preload_selection", "nearby");
                        Analytics.trackSetPreferenceEvent("Preload Stops", "Nearby");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_preload_selection", "recent");
                        Analytics.trackSetPreferenceEvent("Preload Stops", "Recent");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_preload_selection", "favorite");
                        Analytics.trackSetPreferenceEvent("Preload Stops", "Favorites");
                        break;

                    case 3:
                        Preferences.setStringAndPersist(activity, "pref_bus_stop_preload_selection", "terminal");
                        Analytics.trackSetPreferenceEvent("Preload Stops", "Terminals");
                        break;
                }
            }
        });
        // Appended after the favor-favorites row, so it follows that row in the list.
        prefs.add(searchWithNearbyFirstItem);

        // add nearby bus stop map item
        final PreferenceItem showNearbyBusStopMapItem = new CheckBoxPreferenceItem(activity,
                activity.getString(R.string.pref_show_nearby_bus_stop_map), null,
                true, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                return Preferences
                        .getBoolean(activity, "pref_show_nearby_bus_stop_map", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                // update and persist the preference
                Preferences.setBooleanAndPersist(activity, "pref_show_nearby_bus_stop_map", isChecked);
                // The event value is "Yes" or "No" from the checkbox state, the same pattern used
                // by the other checkbox rows.
                Analytics.trackSetPreferenceEvent("Show Nearby Stop Map", isChecked ? "Yes" : "No");
            }
        });
        prefs.add(showNearbyBusStopMapItem);

        // add bus arrival's bus service search options
        final PreferenceItem searchOptionItem = new CheckBoxPreferenceItem(activity,
                activity.getString(R.string.pref_bus_arr_search_bus_services), null,
                true, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                // Defaults to true, so the option counts as on until the user unchecks it.
                return Preferences.getBoolean(activity, "pref_bus_arr_search_bus_services", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                // update and persist the preference
                Preferences.setBooleanAndPersist(activity, "pref_bus_arr_search_bus_services", isChecked);
                Analytics.trackSetPreferenceEvent("Search Bus Services in Arrival", isChecked ? "Yes" : "No");
            }
        });
        prefs.add(searchOptionItem);

        // add use GPS option for fetching user location
        final PreferenceItem useGpsItem = new CheckBoxPreferenceItem(activity,
                activity.getString(R.string.pref_tracking_use_gps),
                activity.getString(R.string.pref_tracking_use_gps_desc), true,
                new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                // Default true means GPS is used unless the user opts out.
                return Preferences.getBoolean(activity, "pref_bus_stop_tracking_use_gps", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "pref_bus_stop_tracking_use_gps", isChecked);
                // Runs after the new value is persisted, so the restarted location updates pick up
                // the new GPS choice.
                LocationHelper.restartLocationUpdates(activity);

                Analytics.trackSetPreferenceEvent("GPS", isChecked ? "Yes" : "No");
            }
        });

        // The availability snapshot is taken here on every build.
        // refreshViewIfLocationServiceChanged later compares it with the live state.
        isGPSLocationAvailable = LocationHelper.isGPSLocationServiceAvailable(activity);
        isNetworkLocationAvailable = LocationHelper.isNetworkLocationServiceAvailable(activity);

        // only add if both GPS and Network Location Service available
        if (isGPSLocationAvailable && isNetworkLocationAvailable) {
            // Choosing between GPS and network only matters when both can be used. Otherwise the
            // row is left out, and its stored value stays unchanged.
            prefs.add(useGpsItem);
        }

        // preferences for displaying bus arrival
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_displaying_bus_arr), true));

        // Initial bus arrival view spinner. It uses a constructor with one more null argument than
        // the other spinners. Indices map as 0 list, 1 queue, 2 smart, 3 previous.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_show_arr_view), null,
                true, false, null, new String[] {
                        activity.getString(R.string.pref_value_arr_view_normal),
                        activity.getString(R.string.pref_value_arr_view_queue),
                        activity.getString(R.string.pref_value_arr_view_queue_if_filtered),
                        activity.getString(R.string.pref_value_arr_view_previous)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String startupBusArrView = Preferences
                        .getString(activity, "pref_startup_bus_arr_view", "previous");

                // Default previous gives index 3. An unknown stored value gives 0, unlike the
                // default.
                switch (startupBusArrView) {
                    case "list":
                        return 0;

                    case "queue":
                        return 1;

                    case "smart":
                        return 2;

                    case "previous":
                        return 3;
                }

                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity,
                                "pref_startup_bus_arr_view", "list");
                        Analytics.trackSetPreferenceEvent("Initial Arrival View", "List");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity,
                                "pref_startup_bus_arr_view", "queue");
                        Analytics.trackSetPreferenceEvent("Initial Arrival View", "Queue");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity,
                                "pref_startup_bus_arr_view", "smart");
                        Analytics.trackSetPreferenceEvent("Initial Arrival View", "Smart");
                        break;

                    case 3:
                        Preferences.setStringAndPersist(activity,
                                "pref_startup_bus_arr_view", "previous");
                        Analytics.trackSetPreferenceEvent("Initial Arrival View", "Previous");
                        break;
                }
            }
        }));

        prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_switch_arrival_view_by_swipe),
                activity.getString(R.string.pref_switch_arrival_view_by_swipe_desc), true,
                new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                // This checkbox defaults to false, while most checkboxes here default to true.
                return Preferences.getBoolean(activity, "pref_switch_arr_view_by_swipe", false);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;
                Preferences.setBooleanAndPersist(activity, "pref_switch_arr_view_by_swipe", isChecked);
                Analytics.trackSetPreferenceEvent("Switch Arrival View by Swipe", isChecked ? "Yes" : "No");
            }
        }));

        // create auto refresh options
        final PreferenceItem refreshRateItem = new SpinnerPreferenceItem(activity,
                activity.getString(R.string.pref_refresh_rate), activity.getString(R.string.pref_refresh_rate_desc), true, false,
                new String[] {
                        activity.getString(R.string.pref_value_refresh_rate_high),
                        activity.getString(R.string.pref_value_refresh_rate_medium),
                        activity.getString(R.string.pref_value_refresh_rate_low)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String frequency =
                        Preferences.getString(activity, "pref_bus_arr_refresh_freq", "low");

                // Default low gives 2. High gives 0 and medium gives 1; any other string also
                // shows as low.
                switch (frequency) {
                    case "high":
                        return 0;

                    case "medium":
                        return 1;
                }

                return 2;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_arr_refresh_freq", "high");
                        Analytics.trackSetPreferenceEvent("Refresh Rate", "High");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_arr_refresh_freq", "medium");
                        Analytics.trackSetPreferenceEvent("Refresh Rate", "Medium");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_arr_refresh_freq", "low");
                        Analytics.trackSetPreferenceEvent("Refresh Rate", "Low");
                        break;
                }
            }
        });

        // The auto refresh checkbox is handed refreshRateItem, so the rate row can be linked to
        // this checkbox's state.
        final PreferenceItem autoRefreshItem = new CheckBoxPreferenceItem(activity,
                activity.getString(R.string.pref_auto_refresh_bus_arrival_timing), null, true,
                refreshRateItem, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity, "pref_bus_arr_auto_refresh", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "pref_bus_arr_auto_refresh", isChecked);
                // The item passed to the listener is enabled exactly when auto refresh is on, so a
                // rate choice is offered only while refresh is active.
                item.setEnabled(isChecked);
                // The enabled flag changes no data the adapter watches, so rows are redrawn by
                // hand to grey out or restore the dependent row at once.
                preferenceList.invalidateViews();

                Analytics.trackSetPreferenceEvent("Auto Refresh", isChecked ? "Yes" : "No");
            }
        });
        prefs.add(autoRefreshItem);

        // set initial state for refresh frequency
        refreshRateItem.setEnabled(Preferences.getBoolean(activity,
                "pref_bus_arr_auto_refresh", true));
        // Added after the auto refresh checkbox, with its starting enabled state read from the
        // same key and default (true), so the two rows agree when the list is built.
        prefs.add(refreshRateItem);

        // preferences for displaying bus arrival - normal view
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_displaying_bus_arr_normal_view), true));

        prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_show_third_oncoming_bus), null,
                true, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity, "pref_bus_arr_show_third_bus", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "pref_bus_arr_show_third_bus", isChecked);
                Analytics.trackSetPreferenceEvent("Show 3rd Bus", isChecked ? "Yes" : "No");
            }
        }));

        // Created before the sort spinner so it can be passed in as that spinner's dependent item.
        // It is added to the list after it.
        final PreferenceItem moveNonOperatingServiceToBottomItem = new CheckBoxPreferenceItem(activity,
                activity.getString(R.string.pref_move_non_operating_services_below), true,
                new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity, "pref_bus_arr_move_off_services_to_bottom", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "pref_bus_arr_move_off_services_to_bottom", isChecked);
                Analytics.trackSetPreferenceEvent("Move Non-Operating Below", isChecked ? "Yes" : "No");
            }
        });

        // Sort spinner with two labels: 0 by service number, 1 by arrival time.
        final PreferenceItem sortArrivalByItem = new SpinnerPreferenceItem(activity,
                activity.getString(R.string.pref_sort_services_by), null, true, false,
                moveNonOperatingServiceToBottomItem, new String[] {
                activity.getString(R.string.pref_value_sort_by_service_number),
                activity.getString(R.string.pref_value_sort_by_arrival_time)
        }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String sortMode = Preferences
                        .getString(activity, "pref_bus_arr_sort_by", "service_number");
                // Only the exact string service_number gives 0; any other stored value, including
                // an unknown one, shows as arrival time.
                if (sortMode.equals("service_number"))
                    return 0;

                return 1;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        // sort by service number
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_arr_sort_by", "service_number");
                        // Sorting by service number re-enables the move-non-operating row; sorting
                        // by arrival time in the next case disables it.
                        item.setEnabled(true);
                        Analytics.trackSetPreferenceEvent("Sort Arrival", "Service");
                        break;

                    case 1:
                        // sort by bus arrival time
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_arr_sort_by", "arrival_time");
                        item.setEnabled(false);
                        Analytics.trackSetPreferenceEvent("Sort Arrival", "Time");
                        break;
                }

                // Runs after either case so the dependent row's new enabled state shows at once.
                preferenceList.invalidateViews();
            }
        });

        // when sort by arrival time selected, the move non operating service to bottom is disabled
        moveNonOperatingServiceToBottomItem.setEnabled(Preferences.getString(activity,
                "pref_bus_arr_sort_by", "service_number").equals("service_number"));

        // The sort spinner goes before the row it controls, and the controlled row's initial state
        // was set above from the same key and default.
        prefs.add(sortArrivalByItem);
        prefs.add(moveNonOperatingServiceToBottomItem);

        // preferences for favorites
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_favorites), true));
        // Favorites sort spinner: 0 distance, 1 alphabetical_order, 2 custom_order. The default
        // and any unknown value both show as distance.
        prefs.add(new SpinnerSortFavoritesPreferenceItem(activity, activity.getString(R.string.pref_favorites_sort_by), null,
                true, new String[] {
                activity.getString(R.string.pref_value_sort_by_distance),
                activity.getString(R.string.pref_value_sort_by_alphabetical_order),
                activity.getString(R.string.pref_value_custom_order)
        }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String sortValue = Preferences.getString(activity,
                        "pref_favorites_sort_by", "distance");

                switch (sortValue) {
                    case "alphabetical_order":
                        return 1;

                    case "custom_order":
                        return 2;
                }

                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                // Unlike most rows, no analytics event is sent for this choice.
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity,
                                "pref_favorites_sort_by", "distance");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity,
                                "pref_favorites_sort_by", "alphabetical_order");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity,
                                "pref_favorites_sort_by", "custom_order");
                        break;
                }

                // The favorites fragment is refreshed after the new order is persisted, so its
                // list is re-sorted at once.
                activity.getFavoritesFragment().refresh();
            }
        }));

        prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_show_sort_button_in_favorites), true,
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity,
                        "show_sort_button_in_favorites_screen", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                final boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "show_sort_button_in_favorites_screen", isChecked);
                // Tells the favorites screen to re-evaluate its sort button after the flag is
                // persisted.
                activity.getFavoritesFragment().refreshSortButton();
            }
        }));

        // Auto expand favorites spinner: 0 nearest, 1 all, 2 none. The default nearest and unknown
        // values both give 0.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_auto_expand_favorites), null, true,
                false, new String[] {
                        activity.getString(R.string.pref_value_auto_expand_favorites_nearest),
                        activity.getString(R.string.pref_value_auto_expand_favorites_all),
                        activity.getString(R.string.pref_value_auto_expand_favorites_none)
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String autoExpandMode = Preferences
                .getString(activity, "pref_auto_expand_favorites", "nearest");

                switch (autoExpandMode) {
                    case "all":
                        return 1;

                    case "none":
                        return 2;

                    case "nearest":
                        return 0;
                }

                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity, "pref_auto_expand_favorites", "nearest");
                        Analytics.trackSetPreferenceEvent("Auto Expand Favorites", "Nearest");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity, "pref_auto_expand_favorites", "all");
                        Analytics.trackSetPreferenceEvent("Auto Expand Favorites", "All");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity, "pref_auto_expand_favorites", "none");
                        Analytics.trackSetPreferenceEvent("Auto Expand Favorites", "None");
                        break;
                }

                // The favorites view is reset, not just refreshed, so the new expand mode is
                // applied to its groups.
                activity.getFavoritesFragment().resetView();
            }
        }));

        // preferences for look and feel
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_look_and_feel), true));

        // Bus plate colour scheme spinner: 0 classic, 1 lush_green, 2 bright_red, 3
        // operator_color. Unknown values show as classic.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_bus_plate_color_scheme), null, true, false,
                new String[] {
                        activity.getString(R.string.pref_value_bus_plate_color_scheme_classic),
                        activity.getString(R.string.pref_value_bus_plate_color_scheme_lush_green),
                        activity.getString(R.string.pref_value_bus_plate_color_scheme_bright_red),
                        activity.getString(R.string.pref_value_bus_plate_color_scheme_operator_color),
                }, new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                String preference = Preferences
                        .getString(activity, "pref_bus_plate_color_scheme", "classic");

                switch (preference) {
                    case "lush_green":
                        return 1;

                    case "bright_red":
                        return 2;

                    case "operator_color":
                        return 3;

                    case "classic":
                        return 0;
                }

                return 0;
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                int selItem = (Integer) obj;

                switch (selItem) {
                    case 0:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_plate_color_scheme", "classic");
                        // Each case both persists the choice and sets it on ColorScheme, so
                        // screens drawn from now on use the new scheme without reading the
                        // preference again.
                        ColorScheme.setColorScheme("classic");
                        break;

                    case 1:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_plate_color_scheme", "lush_green");
                        ColorScheme.setColorScheme("lush_green");
                        break;

                    case 2:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_plate_color_scheme", "bright_red");
                        ColorScheme.setColorScheme("bright_red");
                        break;

                    case 3:
                        Preferences.setStringAndPersist(activity,
                                "pref_bus_plate_color_scheme", "operator_color");
                        ColorScheme.setColorScheme("operator_color");
                        break;
                }

                // The three screens that draw bus plates are redrawn after the scheme changes. No
                // analytics event is sent for this row.
                activity.getBusArrivalFragment().refreshBusArrivalView();
                activity.getBusGuideFragment().refresh();
                activity.getFavoritesFragment().refresh();
            }
        }));

        // preferences for miscellaneous settings
        prefs.add(new PreferenceHeader(activity, activity.getString(R.string.pref_misc), true));

        // Back button action spinner: 0 navigate_backward, 1 close_app, 2 open_menu. The default
        // and unknown values give 0.
        prefs.add(new SpinnerPreferenceItem(activity, activity.getString(R.string.pref_back_button_pressed), null,
                true, true, new String[] {
                activity.getString(R.string.pref_value_navigate_backward),
                activity.getString(R.string.pref_value_close_app),
                activity.getString(R.string.pref_value_open_menu)
        }, new PreferenceItem.PreferenceListener() {

                    @Override
                    public Object getPreference() {
                        String backButtonAction = Preferences
                                .getString(activity, "pref_back_button_action", "navigate_backward");

                        switch (backButtonAction) {
                            case "close_app":
                                return 1;

                            case "open_menu":
                                return 2;

                            case "navigate_backward":
                                return 0;
                        }

                        return 0;
                    }

                    @Override
                    public void setPreference(Object obj, PreferenceItem item) {
                        int selItem = (Integer) obj;

                        switch (selItem) {
                            case 0:
                                Preferences.setStringAndPersist(activity,
                                        "pref_back_button_action", "navigate_backward");
                                Analytics.trackSetPreferenceEvent("Back Button", "Navigate Backward");
                                break;

                            case 1:
                                Preferences.setStringAndPersist(activity,
                                        "pref_back_button_action", "close_app");
                                // The analytics label says Exit App, while the stored value is
                                // close_app.
                                Analytics.trackSetPreferenceEvent("Back Button", "Exit App");
                                break;

                            case 2:
                                Preferences.setStringAndPersist(activity,
                                        "pref_back_button_action", "open_menu");
                                Analytics.trackSetPreferenceEvent("Back Button", "Open Menu");
                                break;
                        }
                    }
                }));

        prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_show_short_trip_services), true,
                new PreferenceItem.PreferenceListener() {

            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity,
                        "pref_show_short_trip_services", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;
                // Only persists the flag; no other component is notified and no analytics event is
                // sent.
                Preferences.setBooleanAndPersist(activity, "pref_show_short_trip_services", isChecked);
            }
        }));

        prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_monitor_network_state), true,
                new PreferenceItem.PreferenceListener() {

                    @Override
                    public Object getPreference() {
                        return Preferences.getBoolean(activity,
                                "pref_monitor_network_state", true);
                    }

                    @Override
                    public void setPreference(Object obj, PreferenceItem item) {
                        boolean isChecked = (Boolean) obj;
                        Preferences.setBooleanAndPersist(activity, "pref_monitor_network_state", isChecked);

                        // The activity re-creates its network receiver after the flag is
                        // persisted, so turning monitoring on or off applies immediately.
                        activity.resetNetworkBroadcastReceiver();
                    }
                }));

        // This row is added only on devices whose Build.MANUFACTURER equals huawei, ignoring case.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            prefs.add(new CheckBoxPreferenceItem(activity, activity.getString(R.string.pref_warn_turn_off_auto_manage_app_launch), true,
                    new PreferenceItem.PreferenceListener() {
                @Override
                public Object getPreference() {
                    // The checkbox shows the inverse of the stored flag. With the default false it
                    // appears checked.
                    return !Preferences.getBoolean(activity,
                            "pref_show_turn_off_auto_manage_launch_notice", false);
                }

                @Override
                public void setPreference(Object obj, PreferenceItem item) {
                    boolean isChecked = (Boolean) obj;
                    // Writes the inverse back, so checking the box stores false. This row uses
                    // setBoolean, not the setBooleanAndPersist used by most rows.
                    Preferences.setBoolean(activity, "pref_show_turn_off_auto_manage_launch_notice", !isChecked);
                }
            }));
        }

        // preference sync is only offered on android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The synced-account row, added only from API 26 up.
            prefs.add(new AccountPreferenceItem(activity, activity.getString(R.string.pref_sync_pref), true,
                    new PreferenceItem.PreferenceListener() {

                        @Override
                        public Object getPreference() {
                            // Reads the activity at call time through getActivity() instead of the
                            // captured one, shadowing the outer local of the same name.
                            SingBusActivity activity = (SingBusActivity)getActivity();
                            return activity.getPreferenceSynchronizer().getConnectedGoogleAccount();
                        }

                        @Override
                        public void setPreference(Object obj, PreferenceItem item) {
                            SingBusActivity activity = (SingBusActivity)getActivity();
                            // Setting this row does not use obj; it clears the connected account.
                            activity.getPreferenceSynchronizer().clearGoogleAccount();
                        }
                    }));
        }

        // preferences for globals
        prefs.add(new TogglePreferenceItem(activity, getString(R.string.pref_auto_select_nearest_bus_stop),
                null, false, null, getString(R.string.pref_value_yes), getString(R.string.pref_value_no),
                new PreferenceItem.PreferenceListener() {
            // Basic-tab toggle for auto-select. It is given no dependent item (null), so the
            // listener's item can be null and is checked before use.
            @Override
            public Object getPreference() {
                String trackingMode = Preferences
                        .getString(activity, "pref_bus_stop_tracking_mode", "per_view");

                // Continuous and per_view both show as on; only manual shows as off.
                return !trackingMode.equals("manual"); // !manual == per_view or continuous
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;
                // Turning it on stores per_view, not continuous, so a user who chose continuous on
                // the advanced spinner is moved to per_view by toggling off and on.
                String trackingMode = isChecked ? "per_view" : "manual";

                // Uses setString, while the preload selection below uses setStringAndPersist. The
                // bus arrival fragment is told the new mode as in the spinner.
                Preferences.setString(activity, "pref_bus_stop_tracking_mode", trackingMode);
                activity.getBusArrivalFragment().setTrackingModel(trackingMode);

                // for bus arrival
                String preSelection = isChecked ? "nearby" : "favorite";
                // The preload list is coupled to auto-select: on gives nearby, off gives favorite,
                // overwriting the advanced spinner's choice.
                Preferences.setStringAndPersist(activity, "pref_bus_stop_preload_selection", preSelection);

                Analytics.trackSetPreferenceEvent("Basic Auto Locate", isChecked ? "Yes" : "No");

                // Guards the null dependent this toggle was built with.
                if (null != item) {
                    item.setEnabled(isChecked);
                }
            }
        }));

        // Basic-tab auto refresh toggle. It shares the key pref_bus_arr_auto_refresh and default
        // true with the advanced checkbox, and is linked to the same refreshRateItem.
        prefs.add(new TogglePreferenceItem(activity, getString(R.string.pref_auto_refresh_arr_timings), null,
                false, refreshRateItem, getString(R.string.pref_value_yes), getString(R.string.pref_value_no),
                new PreferenceItem.PreferenceListener() {
            @Override
            public Object getPreference() {
                return Preferences.getBoolean(activity, "pref_bus_arr_auto_refresh", true);
            }

            @Override
            public void setPreference(Object obj, PreferenceItem item) {
                boolean isChecked = (Boolean) obj;

                Preferences.setBooleanAndPersist(activity, "pref_bus_arr_auto_refresh", isChecked);

                // Enables or disables whatever dependent item the toggle passes, keeping it in
                // step with the checkbox on the advanced tab.
                if (null != item) {
                    item.setEnabled(isChecked);
                }

                Analytics.trackSetPreferenceEvent("Basic Auto Refresh", isChecked ? "Yes" : "No");
            }
        }));

        // List order is display order; headers are plain entries mixed in with the rows.
        return prefs;
    }

    /**
     * Compares the snapshot from the last list build with the live provider state. It rebuilds
     * only when the "both available" condition has flipped, because only the GPS row depends on
     * it.
     */
    private void refreshViewIfLocationServiceChanged() {
        try {
            FragmentActivity activity = getActivity();

            // The first clause catches both-were-available and now-at-least-one-is-off; the second
            // catches not-both-before and now-both-on. Example: built with GPS and network on,
            // then the user turns GPS off, so the first clause is true and the rebuild drops the
            // GPS row.
            if ((isGPSLocationAvailable && isNetworkLocationAvailable && (!LocationHelper.isGPSLocationServiceAvailable(activity) || !LocationHelper.isNetworkLocationServiceAvailable(activity)))
                    ||
                ((!isGPSLocationAvailable || !isNetworkLocationAvailable) && LocationHelper.isGPSLocationServiceAvailable(activity) && LocationHelper.isNetworkLocationServiceAvailable(activity))) {
                // something has changed ...
                Logger.debug("#: change in location services status detected, refreshing preference list ..");

                View view = getView();
                if (null != view) {
                    ListView preferenceList = view.findViewById(R.id.pref_list);
                    PreferenceListAdapter adapter = (PreferenceListAdapter) preferenceList.getAdapter();

                    // createPreferences also refreshes the snapshot fields, so the next onResume
                    // compares against this new state. The adapter keeps its current tab selection
                    // and only its items change.
                    adapter.setPreferenceItems(createPreferences(preferenceList));
                    preferenceList.invalidateViews();
                }
            }
        }
        catch (Exception ex) {
            // Any failure here is reported through analytics and swallowed, so onResume itself
            // does not throw.
            Analytics.trackException(ex);
        }
    }

    /**
     * Redraws the visible rows so each one re-reads its value through its listener; the item list
     * itself is not rebuilt.
     */
    public void refresh() {
        try {
            if (null != getView()) {
                ListView preferenceList = getView().findViewById(R.id.pref_list);
                if (null != preferenceList) {
                    // Does nothing when the fragment has no view yet. Exceptions are logged rather
                    // than rethrown.
                    preferenceList.invalidateViews();
                }
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
