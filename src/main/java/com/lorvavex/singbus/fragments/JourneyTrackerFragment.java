/*
 * Shows a bus journey tracker with three switchable views (overview, route list and map) for one
 * bus service and direction, and lets the user pick a destination stop and toggle an arrival
 * alert. setJourneyTrackerInfo, selectBusService and toggleRoute set busService, direction, route
 * and destinationBusStop, then push them into the JourneyTrackerListAdapter. The summary, map
 * markers and status message are all read back from that adapter. While the fragment is shown,
 * each location fix from LocationHelper updates the adapter and then refreshes the list scroll,
 * summary, map and message. routeLastScrolled and mapLastScrolled hold back automatic scrolling
 * and recentring for three seconds after the user moves the list or map.
 */
package com.lorvavex.singbus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.BusServiceListAdapter;
import com.lorvavex.singbus.adapters.BusStopInfoWindowAdapter;
import com.lorvavex.singbus.adapters.JourneyTrackerListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerManager;
import com.lorvavex.singbus.util.BitmapHelper;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.OrientationHelper;
import com.lorvavex.singbus.util.PowerHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TaskHelper;
import com.lorvavex.singbus.util.ViewHelper;
import com.lorvavex.singbus.views.BusPlate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Swaps between two panels. One is the tracker panel (plate, direction spinner, alert checkbox,
 * tabs); the other is a service search panel opened by tapping the plate. Both the panels and the
 * tab views live in one layout and are shown or hidden in place.
 */
public class JourneyTrackerFragment extends AppFragment {
    /**
     * Tab identifiers accepted by displayView; any value other than VIEW_OVERVIEW or VIEW_MAP
     * falls into the route branch.
     */
    public final static int VIEW_OVERVIEW = 1;
    public final static int VIEW_ROUTE = 2;
    public final static int VIEW_MAP = 3;


    /**
     * Current tracking selection. direction holds "1" or "2" as compared throughout, and
     * destinationBusStop stays null until the user taps a stop or a restored info names one.
     */
    private BusService busService;
    private String direction;
    private BusStop destinationBusStop;
    /**
     * Ordered stops for busService in direction; createMarkers draws one marker per entry with
     * valid coordinates, and null means no markers.
     */
    private List<BusRoute> route;
    private JourneyTrackerListAdapter adapter;
    /**
     * Wall-clock milliseconds of the last list scroll; a location fix auto-scrolls the list only
     * when more than 3000 ms have passed since then.
     */
    private long routeLastScrolled;
    /**
     * Which zoom band the markers were last drawn for (true when zoom was at least 14), so markers
     * are rebuilt only when the camera crosses that threshold.
     */
    private boolean isMarkerShowingTitle;
    /**
     * Wall-clock milliseconds of the last camera move; the map recentres on a location fix only if
     * more than 3000 ms have passed.
     */
    private long mapLastScrolled;
    /**
     * Single "you are here" marker; createBusMarker removes the old one before adding a new one,
     * so at most one exists on the map.
     */
    private Marker currentLocationMarker;

    /**
     * Clears the selection state and both scroll timestamps, so the first location fix after
     * creation may auto-scroll and recentre at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.debug("#: invoking..");
        super.onCreate(savedInstanceState);

        // initialize
        this.busService = null;
        this.direction = null;
        this.destinationBusStop = null;
        this.routeLastScrolled = 0;
        this.mapLastScrolled = 0;
        this.currentLocationMarker = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every listener below looks views up in this inflated tree, so their IDs must exist in
        // fragment_journey_tracker.
        final View view = inflater.inflate(R.layout.fragment_journey_tracker, container, false);

        final SingBusActivity activity = (SingBusActivity) getActivity();

        // enable menu button
        final ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // Taps for which isDuplicatedClick reports true are dropped before the navigation menu
        // opens.
        menuButton.setOnClickListener(view1 -> {
            if (isDuplicatedClick()) {
                return;
            }
            activity.openNavigationMenu();
        });

        // when bus plate is tapped, toggle off current tracker panel and display service selection
        final BusPlate plate = (BusPlate) view.findViewById(R.id.bus_plate);
        // Hides the tracker panel, shows the empty search panel and disables the navigation menu.
        // The close button and closeServiceNumberEditPanel undo this. Failures are only logged so
        // a tap cannot crash the screen.
        plate.setOnClickListener(plateView -> {
            try {

                Logger.debug("#: bus plate tapped..");

                final View rootView = getView();
                if (rootView != null) {
                    View trackerInfo = rootView.findViewById(R.id.journey_tracker_info);
                    View busServiceSelection = rootView.findViewById(R.id.bus_service_selection);
                    trackerInfo.setVisibility(View.GONE);
                    busServiceSelection.setVisibility(View.VISIBLE);

                    final EditText searchField = (EditText) rootView.findViewById(R.id.search_keywords);
                    searchField.setText("");

                    // disable navigation menu
                    ((SingBusActivity)getActivity()).disableNavigationMenu();

                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        });

        // setup direction spinner
        setDirectionSpinner(view);

        // toggle journey tracker alert
        final CheckBox alertCheckBox = (CheckBox) view.findViewById(R.id.alert);
        // Fires on user taps and also when setJourneyTrackerInfo calls setChecked and the state
        // changes. Without a destination the change is ignored, so the checkbox can sit checked
        // while no monitor is running.
        alertCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {

            // do nothing if destination bus stop is not set
            if (destinationBusStop == null) {
                return;
            }

            // Checked registers a monitor for the current service, direction and destination with
            // visit fixed at 1; unchecked cancels any monitor.
            if (b) {
                Logger.debug("#: turning on journey tracker..");
                SnackbarHelper.show(getActivity(), R.string.msg_alert_set);

                JourneyTrackerInfo info = new JourneyTrackerInfo();
                info.setServiceNumber(busService.getServiceNumber());
                info.setDirection(direction);
                info.setVisit(1);
                info.setDestinationBusStopId(destinationBusStop.getBusStopId());
                JourneyTrackerManager.monitor(getContext(), info);
            } else {
                Logger.debug("#: turning off journey tracker..");
                SnackbarHelper.show(getActivity(), R.string.msg_alert_cleared);
                JourneyTrackerManager.cancelMonitor(getContext());
            }
        });

        // Opens the battery optimisation explanation so the user can see why alerts may not
        // arrive.
        TextView linkCheckBatteryOptimization = view.findViewById(R.id.link_alert_not_working);
        linkCheckBatteryOptimization.setOnClickListener(linkView -> {
            PowerHelper.showBatteryOptimizationsExplanation(getContext());
        });

        // toggle off bus service selection panel and display current tracker panel when close is tapped
        final View closeButton = view.findViewById(R.id.close_button);
        // Reverses the plate tap: shows the tracker panel, hides the search panel and re-enables
        // the navigation menu.
        closeButton.setOnClickListener(closeView -> {
            View trackerInfo = view.findViewById(R.id.journey_tracker_info);
            View busServiceSelection = view.findViewById(R.id.bus_service_selection);
            trackerInfo.setVisibility(View.VISIBLE);
            busServiceSelection.setVisibility(View.GONE);

            // enable navigation menu
            ((SingBusActivity)getActivity()).enableNavigationMenu();
        });

        // create adapter
        final ListView serviceSearchResult = (ListView) view.findViewById(R.id.search_result);
        // The adapter's tap callback clears the search text and calls selectBusService, which
        // closes this panel.
        serviceSearchResult.setAdapter(createBusServiceListAdapter());

        // set callback for when the text is updated
        final EditText searchField = (EditText) view.findViewById(R.id.search_keywords);
        // Each text change starts a new search. The callback reads the adapter from the ListView
        // at run time, so it always uses the adapter installed just above.
        ViewHelper.onEditTextTextChanged(searchField, searchKeywords -> {
            Logger.debug("#: invoked!");

            // get ListView and its adapter that will be used in running task
            final ListView searchResult = (ListView) view.findViewById(R.id.search_result);
            final BusServiceListAdapter listAdapter = (BusServiceListAdapter) searchResult.getAdapter();
            // run performs the DataMall search and afterRun applies it to the views. The anonymous
            // field busServices carries the result from the first step to the second.
            TaskHelper.execute(new TaskHelper.Task() {

                private List<BusService> busServices;

                @Override
                public void run() {
                    busServices = DataMall.searchBusServices(activity, searchKeywords, false);
                }

                @Override
                public void afterRun() {
                    final View noSearchResultView = view.findViewById(R.id.no_search_result);
                    // An empty result shows the no-result view but still passes the empty list to
                    // the adapter, so old rows are cleared.
                    if (busServices.isEmpty()) {
                        noSearchResultView.setVisibility(View.VISIBLE);
                    } else {
                        noSearchResultView.setVisibility(View.GONE);
                    }
                    listAdapter.setBusServiceList(busServices, searchKeywords);
                    // invalidateViews forces a relayout. Posting setSelectionAfterHeaderView until
                    // after that layout returns the list to its top for the new keywords.
                    searchResult.invalidateViews(); // this will force search result to relayout
                    searchResult.post(() -> searchResult.setSelectionAfterHeaderView());
                }
            }); // execute
        });

        // toggle off keyboard when search field loses focus
        searchField.setOnFocusChangeListener((focusView, b) -> {
            // Gaining focus clears the hint. Losing focus restores the hint and hides the soft
            // keyboard, if the input service is available.
            if (b) {
                searchField.setHint("");
            } else {
                searchField.setHint(activity.getString(R.string.action_tap_to_search));
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
            }
        });

        // header view click listener
        final View headerOverview = view.findViewById(R.id.header_overview);
        final View headerRoute = view.findViewById(R.id.header_route);
        final View headerMap = view.findViewById(R.id.header_map);

        headerOverview.setOnClickListener(v -> displayView(VIEW_OVERVIEW));
        headerRoute.setOnClickListener(v -> displayView(VIEW_ROUTE));
        headerMap.setOnClickListener(v -> displayView(VIEW_MAP));

        // setup tracker list view and its adapter
        final ListView journeyRouteListView = (ListView) view.findViewById(R.id.journey_route);
        // The fragment passes itself and a destination callback. A tapped stop becomes
        // destinationBusStop and the status message is refreshed. If the alert is already checked,
        // the monitor is re-registered for the new stop with alert true and visit 1.
        journeyRouteListView.setAdapter(adapter = new JourneyTrackerListAdapter(this, (busStop) -> {
            // destination busStop is tapped, set it as the current destinationBusStop
            destinationBusStop = busStop;

            // refresh message
            this.refreshMessage();

            if (alertCheckBox.isChecked()) {
                Logger.debug("#: turning on journey tracker..");
                SnackbarHelper.show(this.getActivity(), R.string.msg_alert_set);

                JourneyTrackerInfo info = new JourneyTrackerInfo();
                info.setServiceNumber(this.busService.getServiceNumber());
                info.setDirection(direction);
                info.setVisit(1);
                info.setAlert(true);
                info.setDestinationBusStopId(this.destinationBusStop.getBusStopId());
                JourneyTrackerManager.monitor(getContext(), info);
            }
        }));

        // setup scroll event of journey list
        journeyRouteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // Any scroll callback, including the ones smoothScrollToPosition itself produces,
            // stamps routeLastScrolled, which the location listener in onShow checks.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                routeLastScrolled = System.currentTimeMillis();
            }
        });

        // listen to update
        setJourneyTrackerInfo(getInitialJourneyTrackerInfo(), view);
        // First fills the screen from the nearest-stop default, then replaces it with the info the
        // manager returns. A null answer keeps the default.
        JourneyTrackerManager.fetchTrackerInfo(getContext(), (info) -> {
            Logger.debug("#: received tracker info: %s", info != null ? "not null" : "null");
            if (info != null) {
                setJourneyTrackerInfo(info);
            }
        });

        // init tab view mode to route view
        displayView(VIEW_ROUTE);

        // done
        return view;
    }

    /**
     * Checks battery optimisation on every resume, not only on creation, so a setting changed
     * outside the app is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check whether battery optimizations are in effect for the app
        PowerHelper.checkBatteryOptimizations(getContext());
    }

    /**
     * Fills the direction spinner with terminus titles: the current direction's last stop at index
     * 0 and, for dual-direction services, the opposite terminus at index 1. Returns early without
     * a view or a direction.
     */
    protected void setDirectionSpinner(final View view) {
        if (view == null) {
            return;
        }

        // Requires busService to be set whenever direction is set, because the lookups below
        // dereference it.
        if (this.direction == null || this.direction.isEmpty()) {
            return;
        }

        // setup spinner
        final Spinner spinner = (Spinner) view.findViewById(R.id.direction);

        // setup spinner items
        List<String> list = new ArrayList();
        // For direction "1" the current terminus is getDirection1LastBusStopID, otherwise
        // direction 2's. A stop unknown to DataMall adds no entry.
        String lastBusStopId = this.direction.equals("1") ? busService.getDirection1LastBusStopID() : busService.getDirection2LastBusStopID();
        BusStop lastBusStop = DataMall.getBusStop(getContext(), lastBusStopId);
        if (lastBusStop != null) {
            list.add(lastBusStop.getTitle());
        }
        // The second entry exists only for dual-direction services. With direction "2", the list
        // reads [direction-2 terminus, direction-1 terminus].
        if (this.busService.getDirectionType() == BusService.DUAL_DIRECTION) {
            lastBusStopId = this.direction.equals("1") ? busService.getDirection2LastBusStopID() : busService.getDirection1LastBusStopID();
            lastBusStop = DataMall.getBusStop(getContext(), lastBusStopId);
            if (lastBusStop != null) {
                list.add(lastBusStop.getTitle());
            }
        }
        // Each rebuild installs a new adapter and listener, so the selection always restarts at
        // index 0.
        spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.list_spinner_direction, list));

        // if selected on index 0, then this is the route info that we are currently browsing;
        // otherwise, this is the other direction for the same route
        spinner.setSelection(0);
        // Picking index 1 calls toggleRoute and rebuilds the list. Example: direction "1" with
        // list [A, B]; picking B switches to "2" and the list becomes [B, A] with B selected at
        // index 0.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    // toggle route to the other route
                    toggleRoute();

                    // update direction spinner to identify the new direction
                    JourneyTrackerFragment.this.setDirectionSpinner(getView());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the adapter's tracking-mode status text, or hides the message view when the adapter
     * returns null.
     */
    public void refreshMessage() {
        View view = getView();
        if (view != null) {
            TextView messageView = (TextView) view.findViewById(R.id.message);
            ListView journeyList = (ListView) view.findViewById(R.id.journey_route);
            JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();
            String status = adapter.getTrackingModeStatusAsMessage();
            if (status != null) {
                messageView.setText(status);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets all three tab headers and bodies to unselected and hidden, then turns on only the
     * requested pair. Ends by refreshing the status message. Does nothing before the view exists.
     */
    public void displayView(final int view) {
        View rootView = getView();
        if (rootView != null) {

            // reset all layouts and tabs
            View headerOverview = rootView.findViewById(R.id.header_overview);
            View headerRoute = rootView.findViewById(R.id.header_route);
            View headerMap = rootView.findViewById(R.id.header_map);

            View journeySummary = rootView.findViewById(R.id.journey_summary);
            View journeyRoute = rootView.findViewById(R.id.journey_route);
            View journeyMap = rootView.findViewById(R.id.journey_map);

            // Resetting every tab first means only one tab is highlighted, whatever was selected
            // before.
            headerOverview.setBackgroundResource(R.drawable.background_tab);
            headerRoute.setBackgroundResource(R.drawable.background_tab);
            headerMap.setBackgroundResource(R.drawable.background_tab);

            // toggle off all views
            journeySummary.setVisibility(View.GONE);
            journeyRoute.setVisibility(View.GONE);
            journeyMap.setVisibility(View.GONE);

            // VIEW_OVERVIEW fills the summary at once. VIEW_MAP defers the map set-up by 200 ms
            // after making the container visible. Every other value shows the route list.
            switch(view) {
                case JourneyTrackerFragment.VIEW_OVERVIEW:

                    // set banner status and its header
                    headerOverview.setBackgroundResource(R.drawable.background_tab_selected);

                    // set journey tracker status
                    journeySummary.setVisibility(View.VISIBLE);

                    // set summary view properties
                    refreshSummaryView(rootView);
                    break;

                // The map refresh runs 200 ms later on a new Handler, after journey_map has been
                // made visible.
                case JourneyTrackerFragment.VIEW_MAP:

                    // set banner status and its header
                    headerMap.setBackgroundResource(R.drawable.background_tab_selected);

                    // set journey tracker status
                    journeyMap.setVisibility(View.VISIBLE);

                    // set journey map view properties
                    new Handler().postDelayed(() -> {
                        refreshJourneyMapView();
                    }, 200);
                    break;

                // Scrolls to the adapter's current-stop position 200 ms later, after the list has
                // become visible.
                default:

                    // set banner status and its header
                    headerRoute.setBackgroundResource(R.drawable.background_tab_selected);

                    // set journey tracker status
                    journeyRoute.setVisibility(View.VISIBLE);

                    // scroll to default position
                    final ListView journeyList = (ListView) rootView.findViewById(R.id.journey_route);
                    final JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();
                    journeyList.postDelayed(() -> journeyList.smoothScrollToPosition(adapter.getPositionForCurrentBusStop()), 200);
                    break;
            }

            refreshMessage();

        }
    }

    public void refreshSummaryView() {

        refreshSummaryView(this.getView());
    }

    /**
     * Picks one of four states in priority order. No previous nearest stop means out of range. No
     * destination asks the user to set one. Arrived shows the arrival text. Otherwise it shows
     * stops and distance.
     */
    public void refreshSummaryView(final View view) {
        if (view != null) {

            final View panelTracking = view.findViewById(R.id.panel_tracking);
            final TextView summaryMessage = (TextView) view.findViewById(R.id.summary_message);
            final ListView journeyList = (ListView) view.findViewById(R.id.journey_route);
            final JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();
            // Out-of-range is checked first, so it wins even when a destination is set.
            boolean isOutOfRange = adapter.getPreviousNearestBusStop() == null;
            if (isOutOfRange) {
                summaryMessage.setText(getString(R.string.msg_out_of_range));
                summaryMessage.setVisibility(View.VISIBLE);
                panelTracking.setVisibility(View.GONE);
            } else if (destinationBusStop == null) {
                // no destination is set
                summaryMessage.setText(getString(R.string.msg_set_destination));
                summaryMessage.setVisibility(View.VISIBLE);
                panelTracking.setVisibility(View.GONE);
            } else if (adapter.hadArrivedDestinationBusStop()) {
                // destination is set, but you are at destination now
                summaryMessage.setText(getString(R.string.msg_destination_arrived));
                summaryMessage.setVisibility(View.VISIBLE);
                panelTracking.setVisibility(View.GONE);
            } else {
                TextView staysAwayView = (TextView) view.findViewById(R.id.stops_away);
                TextView staysAwayLabelView = (TextView) view.findViewById(R.id.stops_away_label);
                TextView distanceAwayView = (TextView) view.findViewById(R.id.distance_away);

                // The adapter reports -1 for unknown counts or distances; the views then show the
                // n/a text or an empty label.
                int stopsAway = adapter.getStopsToDestination();
                int distance = adapter.getDistanceToDestination();
                staysAwayView.setText(stopsAway != -1 ? String.valueOf(stopsAway) : getString(R.string.msg_na));
                // Only counts above 1 use the plural label. Example: 3 shows "3" with
                // msg_stops_away, while 1 and 0 both use msg_stop_away.
                staysAwayLabelView.setText(stopsAway != -1 ? (stopsAway > 1 ? getString(R.string.msg_stops_away) : getString(R.string.msg_stop_away)) : "");
                // Formats the distance through LocationHelper.displayDistance into
                // msg_about_n_away; distance -1 leaves the field blank.
                distanceAwayView.setText(distance != -1 ? String.format(getString(R.string.msg_about_n_away), LocationHelper.displayDistance(distance)) : "");
                panelTracking.setVisibility(View.VISIBLE);
                summaryMessage.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Refresh the current position on the journey map view
     */
    public void refreshJourneyMapViewToCurrentPosition(boolean animateToCurrentLocation) {
        // Only redraws the current-location marker and optionally pans to it. It needs the
        // SupportMapFragment already added by refreshJourneyMapView, and does nothing while none
        // exists.
        View view = getView();
        if (view == null) {
            return;
        }

        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.journey_map);
        if (mapFragment != null) {

            // Runs once the map is ready. Any failure, including a missing cached location, is
            // logged instead of thrown.
            mapFragment.getMapAsync(googleMap -> {

                try {

                    Location location = LocationHelper.getCachedLatestLocation(getContext());
                    LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    createBusMarker(googleMap, location);

                    if (animateToCurrentLocation) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation));
                    }

                } catch (Exception ex) {
                    Logger.error(ex);
                }
            });
        }

    }

    /**
     * Refresh the journey map view
     */
    public void refreshJourneyMapView() {
        View view = getView();
        refreshJourneyMapView(view);
    }

    /**
     * After 200 ms, adds the child map fragment if absent and wires its listeners. Failures are
     * sent to Analytics.
     */
    private void refreshJourneyMapView(final View view) {

        if (view == null) {
            return;
        }

        // Everything here runs 200 ms later, so getChildFragmentManager and getView are read at
        // that time, not at the time of the call.
        Runnable runnable = () -> {

            try {

                final FragmentManager childFragmentManager = getChildFragmentManager();

                SupportMapFragment mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.journey_map);
                // The map fragment is created only once. Later calls find it by container ID and
                // only re-register the callbacks below.
                if (mapFragment == null) {

                    Location location = LocationHelper.getCachedLatestLocation(getContext());
                    LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    // Starts at the cached location with zoom 15, above the title threshold of 14,
                    // and the bearing OrientationHelper reports.
                    CameraPosition camPos = new CameraPosition.Builder()
                            .target(currentLocation)
                            .bearing(OrientationHelper.getOrientationAngle())
                            .zoom(15)
                            .build();

                    // create map options with the initial camera position
                    final GoogleMapOptions options = new GoogleMapOptions()
                            .camera(camPos);

                    // commit is asynchronous, but getMapAsync below is called on this instance
                    // directly, so it does not need the fragment manager to find it.
                    mapFragment = SupportMapFragment.newInstance(options);
                    getChildFragmentManager().beginTransaction().add(R.id.journey_map, mapFragment).commit();

                }

                // continue initializing map
                mapFragment.getMapAsync(googleMap -> {

                    // Every call reassigns the info window adapter and all three listeners,
                    // replacing any set before.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.setInfoWindowAdapter(new BusStopInfoWindowAdapter((SingBusActivity) getActivity()));

                    // create marker when map is loaded
                    googleMap.setOnMapLoadedCallback(() -> {
                        // Initial markers are drawn for whichever side of zoom 14 the camera is on
                        // when the map finishes loading.
                        this.isMarkerShowingTitle = (googleMap.getCameraPosition().zoom >= 14);
                        createMarkers(googleMap, this.isMarkerShowingTitle);
                    });

                    // refresh map view when idle
                    googleMap.setOnCameraIdleListener(() -> {
                        // Rebuilds only when the zoom crosses 14 in either direction. Example:
                        // 13.5 to 14.2 redraws with titles, while 14.2 to 15 does not.
                        boolean isShowingTitle = (googleMap.getCameraPosition().zoom >= 14);
                        if ((isShowingTitle && !this.isMarkerShowingTitle) || (!isShowingTitle && this.isMarkerShowingTitle)) {
                            this.isMarkerShowingTitle = isShowingTitle;
                            createMarkers(googleMap, this.isMarkerShowingTitle);
                        }
                    });

                    // refresh map view when camera move
                    googleMap.setOnCameraMoveListener(() -> {
                        // Same threshold check as on idle, so titles switch during a continuous
                        // zoom.
                        boolean isShowingTitle = (googleMap.getCameraPosition().zoom >= 14);
                        if ((isShowingTitle && !this.isMarkerShowingTitle) || (!isShowingTitle && this.isMarkerShowingTitle)) {
                            this.isMarkerShowingTitle = isShowingTitle;
                            createMarkers(googleMap, this.isMarkerShowingTitle);
                        }

                        // Stamped on every camera move; the next location fix then skips
                        // recentring for 3000 ms.
                        this.mapLastScrolled = System.currentTimeMillis();
                    });

                });

            } catch (Exception ex) {
                Analytics.trackException(ex);
            }
        };

        // The 200 ms delay matches the one used by displayView for VIEW_MAP.
        new Handler().postDelayed(runnable, 200);
    }

    /**
     * Rebuilds every map marker. Stops on the route get numbered icons, the destination is raised
     * above them, and the current location marker is added last.
     */
    private void createMarkers(final GoogleMap googleMap, boolean showTitle) {

        // clear also removes currentLocationMarker from the map, which is why createBusMarker is
        // called again at the end.
        googleMap.clear();

        // add a marker for each bus stop on the route
        float zIndex = 0;
        int sequence = 1;
        if (route != null) {
            for (final BusRoute item : route) {
                final BusStop busStop = item.getBusStop();
                // Stops with a zero latitude or longitude are skipped and get no number. Example:
                // if the second stop is skipped, the third is labelled "2".
                if (busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                    final LatLng poi = new LatLng(busStop.getLatitude(), busStop.getLongitude());
                    // The destination icon always shows its title and uses the type-2 style,
                    // whatever showTitle says; other stops follow showTitle with type 1.
                    final boolean isDestinationBusStop = destinationBusStop != null && busStop.getBusStopId().equals(destinationBusStop.getBusStopId());
                    final Bitmap bitmap = isDestinationBusStop
                            ? busStop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(sequence++), true, 2)
                            : busStop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(sequence++), showTitle, 1);
                    final Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(poi)
                            .anchor((float)0.5, (float)0.5)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    marker.setTag(busStop);
                    // Other stops get increasing z values 0, 1, 2 and so on, while the destination
                    // gets route.size()+1. Example: with 30 stops it sits at 31, above every other
                    // stop.
                    marker.setZIndex(isDestinationBusStop ? (this.route.size() + 1) : zIndex++);
                }
            }
        }

        // display location
        Location location = LocationHelper.getCachedLatestLocation(getContext());
        // Needs a cached location; if none exists, createBusMarker logs the failure.
        createBusMarker(googleMap, location);
    }

    /**
     * Replaces the current-location marker. Its icon shows a person when the adapter reports the
     * user too far from the destination, otherwise a bus.
     */
    private void createBusMarker(final GoogleMap googleMap, final Location location) {
        try {

            // Removing first keeps only one location marker on the map across repeated fixes.
            if (this.currentLocationMarker != null) {
                this.currentLocationMarker.remove();
                this.currentLocationMarker = null;
            }

            // Both icons are scaled to 32 by 32, and the anchor below centres them on the
            // coordinate.
            Bitmap bitmap = (this.adapter.isTooFarFromDestination() ? BitmapHelper.getBitmap(getActivity(), R.mipmap.people_shadow, 32, 32) : BitmapHelper.getBitmap(getActivity(), R.mipmap.bus_shadow, 32, 32));
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            this.currentLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .anchor((float) 0.5, (float) 0.5)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            // A z-index of 9999 keeps this marker above the stop markers. Its tag is a String,
            // while stop markers carry BusStop tags.
            this.currentLocationMarker.setZIndex(9999);
            this.currentLocationMarker.setTag(getActivity().getString(R.string.msg_you_are_here));
            this.currentLocationMarker.showInfoWindow();
        } catch(Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * This is called when the tracker fragment is shown to user
     */
    @Override
    protected void onShow() {
        // Starts location updates under the "JourneyTracker" tag; onHidden stops them with the
        // same tag, so the two strings must match.
        super.onShow();

        // start location update (high accuracy)
        LocationHelper.startLocationUpdates(getContext(), "JourneyTracker", new LocationHelper.LocationListener() {
            @Override
            public void onLocationAvailable(final Location location) {

                // get view
                final View view = getView();
                if (view != null) {

                    final ListView journeyList = (ListView) view.findViewById(R.id.journey_route);
                    final JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();

                    // update position
                    adapter.update(location);

                    // scroll to position for active item if user hasn't manually touched the list
                    boolean scrollToActiveItem = ((System.currentTimeMillis() - routeLastScrolled) > 3000);
                    // Auto-scrolls only if the list has not scrolled for over 3000 ms. Example: a
                    // fix 2 s after a scroll is skipped, while one 4 s after is applied.
                    if (scrollToActiveItem) {
                        journeyList.postDelayed(() -> journeyList.smoothScrollToPosition(adapter.getPositionForCurrentBusStop()), 200);
                    }

                    // update summary
                    refreshSummaryView();

                    // update map as well, recentering only if user hasn't moved the map recently
                    final boolean shouldRecenter = (System.currentTimeMillis() - mapLastScrolled) > 3000;
                    // Recentres only if the camera has not moved for 3000 ms; the marker is
                    // redrawn either way.
                    refreshJourneyMapViewToCurrentPosition(shouldRecenter);

                    // refresh message
                    refreshMessage();
                }
            }

            @Override
            public void onLocationServiceEnabled() {
                refreshWarningMessage();
            }

            @Override
            public void onLocationServiceDisabled() {
                refreshWarningMessage();
            }
        }, true, 2);

        // automatically scroll to active position
        final View view = getView();
        if (view != null) {
            // scroll to active bus stop for journey tracking
            final ListView journeyList = (ListView) view.findViewById(R.id.journey_route);
            // Resets the adapter before scrolling, so the scroll target is taken from the reset
            // state.
            final JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();

            // reset adapter data
            adapter.reset();

            // scroll to current position
            journeyList.postDelayed(() -> journeyList.smoothScrollToPosition(adapter.getPositionForCurrentBusStop()), 200);

            refreshWarningMessage();
        }
    }

    /**
     * This is called when hiding the current fragment
     */
    @Override
    protected void onHidden() {
        // Stopping updates here means location work runs only while the fragment is shown.
        super.onHidden();

        // stop location update
        LocationHelper.stopLocationUpdates(getContext(), "JourneyTracker");
    }

    /**
     * A network change only re-evaluates the warning banner.
     */
    @Override
    protected void onNetworkConfigChanged(boolean connected) {
        refreshWarningMessage();
    }

    /**
     * Shows one warning at a time. Missing permission is checked before disabled location
     * services, and each warning's tap opens the matching settings screen. Otherwise the banner is
     * hidden.
     */
    private void refreshWarningMessage() {
        View view = getView();
        if (view != null) {
            TextView warning = (TextView) view.findViewById(R.id.warning_message);
            // Without permission, a tap opens this app's details page through the
            // APPLICATION_DETAILS_SETTINGS action with a package URI.
            if (!LocationHelper.hasLocationAccessPermission(getContext())) {
                warning.setVisibility(View.VISIBLE);
                warning.setText(R.string.msg_no_location_access);
                warning.setOnClickListener(warningMessageView -> {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
            } else if (!LocationHelper.isLocationServiceAvailable(getContext())) {
                // With permission but location services off, a tap opens the system location
                // source settings.
                warning.setVisibility(View.VISIBLE);
                warning.setText(R.string.msg_no_location_services);
                warning.setOnClickListener(warningMessageView -> {
                    try {
                        getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
            } else {
                warning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a default tracker for the stop nearest the cached location. It has no destination and
     * alert set to true. Returns null when that stop has no services.
     */
    public JourneyTrackerInfo getInitialJourneyTrackerInfo() {
        // Requires both a cached location and a nearest stop; busStop is dereferenced without a
        // null check.
        BusStop busStop = DataMall.findNearestBusStop(getContext(), LocationHelper.getCachedLatestLocation(getContext()));
        List<BusService> services = DataMall.getBusServices(getContext(), busStop.getBusStopId());
        // Sorting by normalised service number makes the choice of services.get(0) predictable:
        // the lowest service number at the stop.
        ListHelper.sort(services, (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()), "JourneyTrackerFragmentA");

        // The source is the nearest stop; destination and concluded stops start null for the user
        // to fill in.
        if (!services.isEmpty()) {
            BusService busService = services.get(0);
            JourneyTrackerInfo info = new JourneyTrackerInfo();
            info.setServiceNumber(busService.getServiceNumber());
            info.setDirection(busService.getDirection());
            info.setVisit(busService.getVisit());
            info.setDestinationBusStopId(null);
            info.setSourceBusStopId(busStop.getBusStopId());
            info.setConcludedBusStopId(null);
            info.setAlert(true);

            return info;
        }

        return null;
    }

    /**
     * Applies info to the fields and, when the view exists, to the screen.
     */
    public void setJourneyTrackerInfo(JourneyTrackerInfo info) {
        setJourneyTrackerInfo(info, getView());
    }

    /**
     * Null info is logged and ignored. Otherwise the fields are reloaded from DataMall by ID.
     * Without a view only the fields change, and the screen picks them up on the next call with a
     * view.
     */
    public void setJourneyTrackerInfo(JourneyTrackerInfo info, View view) {
        if (info == null) {
            Logger.error("#: info is null, skipped..");
            return;
        }

        // An unknown service number makes busService and route null, and an unknown destination ID
        // makes destinationBusStop null.
        this.busService = info.getServiceNumber() != null ? DataMall.getBusService(getContext(), info.getServiceNumber()) : null;
        this.direction = info.getDirection();
        this.destinationBusStop = info.getDestinationBusStopId() != null ? DataMall.getBusStop(getContext(), info.getDestinationBusStopId()) : null;
        this.route = this.busService != null ? DataMall.getBusRoute(getContext(), this.busService.getServiceNumber(), this.direction) : null;

        if (view != null) {

            // update plate
            if (busService != null) {
                BusPlate plateView = (BusPlate) view.findViewById(R.id.bus_plate);
                plateView.setBusService(busService, false, false);

                if (this.direction != null && !this.direction.isEmpty()) {
                    this.setDirectionSpinner(view);
                }
            }

            // set alert checkbox status
            final CheckBox alertCheckBox = (CheckBox) view.findViewById(R.id.alert);
            // Setting the checkbox can trigger its listener, which registers or cancels the
            // monitor depending on destinationBusStop, already updated above.
            alertCheckBox.setChecked(info.isAlert());

            // setup routes
            final ListView journeyList = (ListView) view.findViewById(R.id.journey_route);
            final JourneyTrackerListAdapter adapter = (JourneyTrackerListAdapter) journeyList.getAdapter();

            // now init with destination bus stop
            Logger.debug("#: destinationBusStop: %s", (destinationBusStop != null ? destinationBusStop.getBusStopId() : "(null)"));

            // The adapter receives the info itself, not the resolved fields, and then the list
            // scrolls to the current stop 200 ms later.
            adapter.setJourneyTrackerInfo(getContext(), info);
            adapter.notifyDataSetChanged();
            journeyList.postDelayed(() -> journeyList.smoothScrollToPosition(adapter.getPositionForCurrentBusStop()), 200);

            // set summary view properties
            refreshSummaryView();

            // set journey map view properties
            refreshJourneyMapView();
        }
    }

    /**
     * Snapshots the current selection as a new info. With no service it carries only the
     * destination, if any.
     */
    public JourneyTrackerInfo getJourneyTrackerInfo() {
        JourneyTrackerInfo journeyTrackerInfo = new JourneyTrackerInfo();
        if (this.busService != null) {
            journeyTrackerInfo.setServiceNumber(this.busService.getServiceNumber());
            journeyTrackerInfo.setDirection(this.direction);
            // Visit is always reported as 1, whatever visit the loaded info had.
            journeyTrackerInfo.setVisit(1);
        }
        if (this.destinationBusStop != null) {
            journeyTrackerInfo.setDestinationBusStopId(this.destinationBusStop.getBusStopId());
        }

        return journeyTrackerInfo;
    }

    /**
     * Set the specified bus service as the current bus service for tracking
     * @param service The specified bus service
     */
    public void selectBusService(BusService service) {

        // select bus service
        this.busService = service;

        // select direction and the corresponding route
        if (this.busService.getDirectionType() == BusService.SINGLE_DIRECTION && this.busService.getDirection1FirstBusStopID() == null) {
            // Direction "2" is chosen only for a single-direction service whose direction-1 first
            // stop ID is null; every other service starts on "1".
            this.direction = "2";
        } else {
            this.direction = "1";
        }
        // Changing service clears the destination and cancels any running monitor, so an old alert
        // cannot outlive its service.
        this.route = DataMall.getBusRoute(getContext(), this.busService.getServiceNumber(), this.direction);

        // reset destination bus stop
        this.destinationBusStop = null;

        // toggle off alert
        JourneyTrackerManager.cancelMonitor(getContext());

        // update UI
        View view = getView();
        // Closes the search panel and loads the new route into the adapter with no destination,
        // then switches to the route tab.
        if (view != null) {
            View trackerInfo = view.findViewById(R.id.journey_tracker_info);
            View busServiceSelection = view.findViewById(R.id.bus_service_selection);
            trackerInfo.setVisibility(View.VISIBLE);
            busServiceSelection.setVisibility(View.GONE);

            // update information on plate view
            if (busService != null) {
                BusPlate plateView = (BusPlate) view.findViewById(R.id.bus_plate);
                plateView.setBusService(busService, false, false);
            }

            if (this.direction != null && !this.direction.isEmpty()) {
                this.setDirectionSpinner(view);
            }

            // setup routes
            final ListView searchResult = (ListView) view.findViewById(R.id.journey_route);
            final JourneyTrackerListAdapter searchListAdapter = (JourneyTrackerListAdapter) searchResult.getAdapter();
            // The adapter gets a fresh info built from the service, direction and the now-null
            // destination.
            searchListAdapter.setJourneyTrackerInfo(getContext(), new JourneyTrackerInfo(busService, this.direction, destinationBusStop));

            // display it on journey view
            displayView(JourneyTrackerFragment.VIEW_ROUTE);
        }
    }

    /**
     * Does nothing for services that are not dual-direction. Otherwise it flips direction, reloads
     * the route, clears the destination and cancels the monitor. Requires busService and direction
     * to be set.
     */
    public void toggleRoute() {
        if (this.busService.getDirectionType() == BusService.DUAL_DIRECTION) {
            // Only "1" becomes "2"; "2" or any other value becomes "1".
            this.direction = this.direction.equals("1") ? "2" : "1";
            this.route = DataMall.getBusRoute(getContext(), this.busService.getServiceNumber(), this.direction);

            // reset destination bus stop
            this.destinationBusStop = null;

            // toggle off alert
            JourneyTrackerManager.cancelMonitor(getContext());

            // setup routes
            View view = getView();
            if (view != null) {
                final ListView searchResult = (ListView) view.findViewById(R.id.journey_route);
                final JourneyTrackerListAdapter searchListAdapter = (JourneyTrackerListAdapter) searchResult.getAdapter();
                searchListAdapter.setJourneyTrackerInfo(getContext(), new JourneyTrackerInfo(busService, this.direction, destinationBusStop));

                // display it on journey view
                displayView(JourneyTrackerFragment.VIEW_ROUTE);
            }
        }
    }

    /**
     * True only when a view exists and the service search panel is visible.
     */
    public boolean isServiceNumberPanelInEditMode() {
        final View view = getView();
        return view != null && view.findViewById(R.id.bus_service_selection).getVisibility() == View.VISIBLE;
    }

    /**
     * Same panel switch as the close button, usable from outside the fragment, and it also
     * re-enables the navigation menu.
     */
    public void closeServiceNumberEditPanel() {
        final View view = getView();
        if (view != null) {
            final View panelJourneyTrackerInfo = view.findViewById(R.id.journey_tracker_info);
            final View panelBusServiceSelection = view.findViewById(R.id.bus_service_selection);
            panelJourneyTrackerInfo.setVisibility(View.VISIBLE);
            panelBusServiceSelection.setVisibility(View.GONE);

            // enable navigation menu
            ((SingBusActivity)getActivity()).enableNavigationMenu();
        }
    }

    /**
     * Builds the adapter for search results. A tap clears the search field, when the view and
     * field exist, and then selects the tapped service.
     */
    private BusServiceListAdapter createBusServiceListAdapter() {
        final BusServiceListAdapter listAdapter = new BusServiceListAdapter(getContext(), (service -> {

            if (getView() != null) {
                final EditText searchField = (EditText) getView().findViewById(R.id.search_keywords);
                if (searchField != null) {
                    searchField.setText("");
                }
            }

            selectBusService(service);
        }));

        return listAdapter;
    }
}
