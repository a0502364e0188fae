/*
 * Drives the bus guide screen: a top panel that shows the chosen service and can switch to a
 * search mode for picking another, plus four tabs (overview, schedule, route list, map) that show
 * that service in the chosen direction. The fields busService and direction are the shared state;
 * they are restored from Preferences in onCreate, written back whenever setBusService or
 * selectRoute changes them, and applied to the view on the first onResume. Every pick of a service
 * goes through setBusService, which fills the header and calls selectRoute, which redraws the
 * visible tab through displayView with VIEW_CURRENT. Each tab's display helper pulls its data from
 * DataMall and pushes it into an adapter or views, and most helpers catch their own exceptions and
 * report them to Analytics.
 */
package com.lorvavex.singbus.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.BusRouteListAdapter;
import com.lorvavex.singbus.adapters.BusRouteSummaryListAdapter;
import com.lorvavex.singbus.adapters.BusServiceListAdapter;
import com.lorvavex.singbus.adapters.BusStopInfoWindowAdapter;
import com.lorvavex.singbus.dialogs.BusServiceInfoDialog;
import com.lorvavex.singbus.dialogs.RoadIndexDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusRouteSummaryInfo;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusServiceInfo;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.Season;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.AnimationHelper;
import com.lorvavex.singbus.util.CalendarHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.NetworkHelper;
import com.lorvavex.singbus.util.TaskHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.util.ViewHelper;
import com.lorvavex.singbus.views.BusPlate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen fragment for one bus service at a time; it uses the onShow, onHidden and
 * onNetworkConfigChanged hooks of AppFragment and casts getActivity() to SingBusActivity in
 * several places.
 */
public class BusGuideFragment extends AppFragment {

    /**
     * Initial viewType before any tab is drawn; no switch case in displayView matches it, so a
     * VIEW_CURRENT request made while it is still set draws nothing.
     */
    public static final int VIEW_NONE = -1;
    /**
     * Not a tab but a request to redraw whatever tab is showing; displayView never stores it in
     * viewType, so it always gets past the same-type early return.
     */
    public static final int VIEW_CURRENT = 0;
    public static final int VIEW_OVERVIEW = 1;
    public static final int VIEW_SCHEDULE = 2;
    public static final int VIEW_ROUTE = 3;
    /**
     * Map tab; it is drawn only when the network is available, otherwise the no-network message
     * takes its place.
     */
    public static final int VIEW_MAP = 4;

    //state control
    private boolean serviceNumberPanelInEditMode;
    /**
     * True while the map markers were last built with titles, at zoom 15 or above; the camera
     * listeners compare against it so markers are rebuilt only when the zoom crosses that level.
     */
    private boolean isMarkerShowingTitle;
    /**
     * Makes onResume apply the restored service and direction only once; later resumes keep what
     * the screen shows unless busServiceOnResume is set.
     */
    private boolean isFirstLoad;
    /**
     * The tab currently shown, one of the VIEW_ constants other than VIEW_CURRENT.
     */
    private int viewType;
    /**
     * Service being shown; set in onCreate, replaced by setBusService, and read by every display
     * helper through getNonDirectionalServiceNumber.
     */
    private BusService busService;
    /**
     * Service queued by showBusServiceOnResume for the next onResume, then cleared there.
     */
    private BusService busServiceOnResume;
    /**
     * Direction compared against the strings "1" and "2"; after onCreate only selectRoute changes
     * it, so setBusService on a fragment with no view leaves it as it was.
     */
    private String direction;

    /**
     * Direction tabs and their container, shown only for DUAL_DIRECTION services; kept as fields
     * because setBusService relabels them and their click listeners restyle them.
     */
    private TextView direction1Title;
    private TextView direction2Title;
    private View directionSelectionPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // DataMall data is ensured before the service lookups below, which read from it.
        DataMall.ensureData(activity);

        // Restores the last viewed service number; when DataMall has no such service it falls back
        // to service "2" so later code has a service to show.
        if ((busService = DataMall.getBusService(activity, Preferences.getPreviousServiceNumber(activity))) == null) {
            Logger.warn("#: bus service number '%s' not exists, default to '2'.", Preferences.getPreviousServiceNumber(activity));
            busService = DataMall.getBusService(activity, "2");
        }

        // The saved direction is only read here; it is applied in onResume through
        // setBusService(busService, direction), once the view exists.
        direction = Preferences.getPreviousServiceDirection(activity);

        serviceNumberPanelInEditMode = false;
        viewType = VIEW_NONE;
        isFirstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Logger.debug("#: creating bus guide view..");

        final BusGuideFragment fragment = this;
        final View view = inflater.inflate(R.layout.fragment_bus_guide, container, false);
        final SingBusActivity activity = (SingBusActivity) getActivity();

        direction1Title = (TextView) view.findViewById(R.id.direction1_title);
        direction2Title = (TextView) view.findViewById(R.id.direction2_title);
        directionSelectionPanel = view.findViewById(R.id.direction_selector_panel);

        ListView busServiceListView = (ListView) view.findViewById(R.id.search_result);
        // The search result adapter calls back into this fragment when a service is picked; see
        // createBusServiceListAdapter.
        busServiceListView.setAdapter(createBusServiceListAdapter());

        ListView busRouteOverviewListView = (ListView) view.findViewById(R.id.bus_route_overview);
        busRouteOverviewListView.setAdapter(new BusRouteSummaryListAdapter(this));

        ListView busRouteListView = (ListView) view.findViewById(R.id.bus_route);
        busRouteListView.setAdapter(new BusRouteListAdapter((SingBusActivity) getActivity(), busRouteListView));

        //hide keyboard when user touches the search result list.
        busServiceListView.setOnTouchListener((v, event) -> {
            // Returning false lets the list still handle the touch as a scroll or tap; clearing
            // focus here fires the focus listener below, which hides the soft keyboard.
            hideKeyboard();
            return false;
        });

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(v -> {
            // Repeat taps caught by isDuplicatedClick are ignored so the menu is not opened twice.
            if (isDuplicatedClick()) return;
            activity.openNavigationMenu();
        });

        //search
        final EditText busServiceNumberEditText = (EditText) view.findViewById(R.id.search_keywords);
        // Each change of the search text runs a new search: run fetches matching services from
        // DataMall, and afterRun shows or hides the no-result message, hands the list and keywords
        // to the adapter and scrolls back to the top.
        ViewHelper.onEditTextTextChanged(busServiceNumberEditText, searchKeywords -> {
            ListView searchResultListView = (ListView) view.findViewById(R.id.search_result);
            BusServiceListAdapter busServiceListAdapter = (BusServiceListAdapter) searchResultListView.getAdapter();
            TaskHelper.execute(new TaskHelper.Task() {
                private List<BusService> busServices;

                @Override
                public void run() {
                    this.busServices = DataMall.searchBusServices(activity, searchKeywords, false);
                }

                @Override
                public void afterRun() {
                    //show no result msg
                    View noResultsView = view.findViewById(R.id.no_search_result);
                    if (busServices.isEmpty()) {
                        noResultsView.setVisibility(View.VISIBLE);
                    } else {
                        noResultsView.setVisibility(View.GONE);
                    }

                    busServiceListAdapter.setBusServiceList(busServices, searchKeywords);
                    searchResultListView.invalidateViews();
                    // Posted so the scroll to the top happens after the list has redrawn with the
                    // new data.
                    searchResultListView.post(searchResultListView::setSelectionAfterHeaderView);
                }
            });
        });
        //hide/display hint
        busServiceNumberEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // While focused the hint is cleared; losing focus restores it and hides the soft
            // keyboard, which is how hideKeyboard and the list touch listener close the keyboard.
            if (hasFocus) {
                busServiceNumberEditText.setHint("");
            } else {
                busServiceNumberEditText.setHint(activity.getString(R.string.action_tap_to_search));
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(busServiceNumberEditText.getWindowToken(), 0);
                }
            }
        });

        //toggle service number panel
        View.OnClickListener onServiceNumberClick = v -> {
            // Tapping the service plate or its panel enters search mode and re-runs the search for
            // whatever text is already in the box, so the list matches the box when the panel
            // opens.
            fragment.switchServiceNumberPanelView(true);
            ListView searchResultListView = (ListView) view.findViewById(R.id.search_result);
            BusServiceListAdapter busServiceListAdapter = (BusServiceListAdapter) searchResultListView.getAdapter();
            String searchKeywords = busServiceNumberEditText.getText().toString().trim();
            TaskHelper.execute(new TaskHelper.Task() {
                private List<BusService> busServices;

                @Override
                public void run() {
                    this.busServices = DataMall.searchBusServices(activity, searchKeywords, false);
                }

                @Override
                public void afterRun() {
                    busServiceListAdapter.setBusServiceList(busServices, searchKeywords);
                    searchResultListView.invalidateViews();
                    // Focus and the soft keyboard are requested only in this posted step, after
                    // the list has taken the results.
                    searchResultListView.post(() -> {
                        searchResultListView.setSelectionAfterHeaderView();
                        busServiceNumberEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(busServiceNumberEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
        };
        view.findViewById(R.id.service_number).setOnClickListener(onServiceNumberClick);
        view.findViewById(R.id.service_selection_panel).setOnClickListener(onServiceNumberClick);

        //road index
        ImageButton roadIndexButton = (ImageButton) view.findViewById(R.id.road_index_button);
        roadIndexButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            RoadIndexDialog roadIndexDialog = new RoadIndexDialog(fragment, null);
            // Picking a service from the road index switches to it, leaves search mode and jumps
            // to the overview tab; if overview is already shown, displayView returns early, but
            // setBusService has already redrawn it through selectRoute.
            roadIndexDialog.setOnBusServiceSelectedListener(busService -> {
                fragment.setBusService(busService);
                fragment.switchServiceNumberPanelView(false);
                //display overview
                fragment.displayView(BusGuideFragment.VIEW_OVERVIEW, null, true);
                roadIndexDialog.dismiss();

                //analytics
                Analytics.trackPickBusServiceEvent("Road Index");
            });
            roadIndexDialog.show();
        });

        //close button
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> {
            // Leaves search mode and empties the box so the next visit starts with no keywords.
            fragment.switchServiceNumberPanelView(false);
            ((EditText) view.findViewById(R.id.search_keywords)).setText("");
        });

        //view switching
        View scheduleTabView = view.findViewById(R.id.tab_schedule);
        View overviewTabView = view.findViewById(R.id.tab_route_overview);
        View routeTabView = view.findViewById(R.id.tab_route);
        View mapTabView = view.findViewById(R.id.tab_map);
        // Each tab calls displayView with tracking on; tapping the tab already shown does nothing
        // because of displayView's same-type check.
        scheduleTabView.setOnClickListener(v -> fragment.displayView(VIEW_SCHEDULE, view, true));
        overviewTabView.setOnClickListener(v -> fragment.displayView(VIEW_OVERVIEW, view, true));
        routeTabView.setOnClickListener(v -> fragment.displayView(VIEW_ROUTE, view, true));
        mapTabView.setOnClickListener(v -> fragment.displayView(VIEW_MAP, view, true));

        //init view
        fragment.displayView(VIEW_OVERVIEW, view, false);

        //select direction
        direction1Title.setOnClickListener(v -> {
            // Acts only when switching away from direction 2, so a tap on the tab already selected
            // does not redraw; selectRoute gets isDirectionChange true, which on the map tab is
            // passed on as resetCamera.
            if (direction.equals("2")) {
                fragment.selectRoute("1", true);
                direction1Title.setBackgroundResource(R.drawable.background_tab_selected);
                direction2Title.setBackgroundResource(R.drawable.background_tab);
            }
        });
        direction2Title.setOnClickListener(v -> {
            // Mirror of the direction 1 tab: acts only when direction 1 is current.
            if (direction.equals("1")) {
                fragment.selectRoute("2", true);
                direction1Title.setBackgroundResource(R.drawable.background_tab);
                direction2Title.setBackgroundResource(R.drawable.background_tab_selected);
            }
        });

        //panels styles
        Season.decoratePanels(getContext(),
                view.findViewById(R.id.top_display_panel),
                view.findViewById(R.id.service_selection_panel));
        Season.decoratePanels(getContext(),
                view.findViewById(R.id.top_search_panel),
                view.findViewById(R.id.search_select_panel));

        Logger.debug("#: bus guide view created.");

        return view;
    }

    @Override
    public void onResume() {

        Logger.debug("#: resuming fragment..");

        super.onResume();

        // A service queued through showBusServiceOnResume wins over the first-load restore; the
        // one-argument setBusService picks its direction from the service type, and isFirstLoad is
        // cleared so the saved service does not override it on a later resume.
        if (busServiceOnResume != null) {
            setBusService(busServiceOnResume);
            busServiceOnResume = null;
            isFirstLoad = false;
        } else if (isFirstLoad) {
            Logger.debug("#: setting bus service: %s", busService.getServiceNumber());
            setBusService(busService, direction);
            isFirstLoad = false;
        }

        Logger.debug("#: fragment resumed.");
    }

    @Override
    protected void onShow() {
        super.onShow();

        // On becoming visible with the map tab selected, the map and the no-network message are
        // swapped to match current connectivity; the map itself is not redrawn here.
        if (viewType == VIEW_MAP) {
            View view = getView();
            if (view != null) {
                boolean networkAvailable = NetworkHelper.isNetworkAvailable(getContext());
                view.findViewById(R.id.route_map).setVisibility(networkAvailable ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.msg_no_network).setVisibility(networkAvailable ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    @Override
    protected void onNetworkConfigChanged(boolean available) {
        // Reads availability from NetworkBroadcastReceiver; when the network returns on the map
        // tab the map is redrawn with resetCamera false, which lets createMarkers fit the camera
        // to the route.
        if (viewType == VIEW_MAP) {
            View view = getView();
            if (view != null) {
                boolean networkAvailable = NetworkBroadcastReceiver.isNetworkAvailable();
                view.findViewById(R.id.route_map).setVisibility(networkAvailable ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.msg_no_network).setVisibility(networkAvailable ? View.GONE : View.VISIBLE);
                //update map view if necessary
                if (networkAvailable) {
                    displayServiceRouteMap(false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shorthand that treats the call as not being a direction change.
     */
    public void displayView(int type, View v, boolean doTracking) {
        displayView(type, v, doTracking, false);
    }

    /**
     * Shows one tab: restyles the four tab headers, shows its panel, hides the others and fills it
     * through the matching display helper. With VIEW_CURRENT the stored viewType is redrawn, which
     * is how selectRoute refreshes after a service or direction change. isDirectionChange matters
     * only for the map tab.
     */
    public void displayView(int type, View v, boolean doTracking, boolean isDirectionChange) {

        // With no view yet, or after it is destroyed, there is nothing to update.
        if (v == null) {
            v = getView();
            if (v == null) {
                return;
            }
        }

        // Same tab as shown: nothing is redrawn. VIEW_CURRENT never matches here, since viewType
        // never holds it.
        if (viewType == type) return;

        // Example: on the route tab, selectRoute passes VIEW_CURRENT, type becomes VIEW_ROUTE and
        // viewType is left alone; any other type is stored first so later VIEW_CURRENT calls
        // redraw it.
        if (type == VIEW_CURRENT) {
            type = viewType;
        } else {
            viewType = type;
        }

        View scheduleTabView = v.findViewById(R.id.tab_schedule);
        View overviewTabView = v.findViewById(R.id.tab_route_overview);
        View routeTabView = v.findViewById(R.id.tab_route);
        View mapTabView = v.findViewById(R.id.tab_map);
        View scheduleView = v.findViewById(R.id.schedule_panel);
        View overviewView = v.findViewById(R.id.bus_route_overview);
        View routeView = v.findViewById(R.id.bus_route);
        View mapView = v.findViewById(R.id.route_map);
        View msgNoNetworkView = v.findViewById(R.id.msg_no_network);

        // A type matching no case, such as VIEW_NONE reached through VIEW_CURRENT, leaves the view
        // untouched.
        switch (type) {
            case VIEW_OVERVIEW:
                scheduleTabView.setBackgroundResource(R.drawable.background_tab);
                overviewTabView.setBackgroundResource(R.drawable.background_tab_selected);
                routeTabView.setBackgroundResource(R.drawable.background_tab);
                mapTabView.setBackgroundResource(R.drawable.background_tab);
                scheduleView.setVisibility(View.GONE);
                overviewView.setVisibility(View.VISIBLE);
                routeView.setVisibility(View.GONE);
                mapView.setVisibility(View.GONE);
                msgNoNetworkView.setVisibility(View.GONE);
                displayRouteSummary(direction);
                if (doTracking) Analytics.trackScreenView(getActivity(), "Guide/Overview");
                break;
            case VIEW_SCHEDULE:
                scheduleTabView.setBackgroundResource(R.drawable.background_tab_selected);
                overviewTabView.setBackgroundResource(R.drawable.background_tab);
                routeTabView.setBackgroundResource(R.drawable.background_tab);
                mapTabView.setBackgroundResource(R.drawable.background_tab);
                scheduleView.setVisibility(View.VISIBLE);
                overviewView.setVisibility(View.GONE);
                routeView.setVisibility(View.GONE);
                mapView.setVisibility(View.GONE);
                msgNoNetworkView.setVisibility(View.GONE);
                displayServiceInfo(direction);
                if (doTracking) Analytics.trackScreenView(getActivity(), "Guide/Schedule");
                break;
            case VIEW_ROUTE:
                scheduleTabView.setBackgroundResource(R.drawable.background_tab);
                overviewTabView.setBackgroundResource(R.drawable.background_tab);
                routeTabView.setBackgroundResource(R.drawable.background_tab_selected);
                mapTabView.setBackgroundResource(R.drawable.background_tab);
                scheduleView.setVisibility(View.GONE);
                overviewView.setVisibility(View.GONE);
                routeView.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                msgNoNetworkView.setVisibility(View.GONE);
                displayServiceRoute(direction);
                if (doTracking) Analytics.trackScreenView(getActivity(), "Guide/Route");
                break;
            case VIEW_MAP:
                scheduleTabView.setBackgroundResource(R.drawable.background_tab);
                overviewTabView.setBackgroundResource(R.drawable.background_tab);
                routeTabView.setBackgroundResource(R.drawable.background_tab);
                mapTabView.setBackgroundResource(R.drawable.background_tab_selected);
                scheduleView.setVisibility(View.GONE);
                overviewView.setVisibility(View.GONE);
                routeView.setVisibility(View.GONE);
                // Network is checked on each map selection; when absent the map fragment is
                // neither created nor updated and only the message shows.
                if (NetworkHelper.isNetworkAvailable(getContext())) {
                    mapView.setVisibility(View.VISIBLE);
                    msgNoNetworkView.setVisibility(View.GONE);
                    // Passing isDirectionChange as resetCamera means a direction switch redraws
                    // the markers without the fit-to-route camera animation.
                    displayServiceRouteMap(isDirectionChange);
                } else {
                    mapView.setVisibility(View.GONE);
                    msgNoNetworkView.setVisibility(View.VISIBLE);
                }
                if (doTracking) Analytics.trackScreenView(getActivity(), "Guide/Map");
                break;
        }
    }

    /**
     * Queues a service for the next onResume, for callers that switch to this fragment before its
     * view is ready; its direction is chosen then by setBusService(BusService).
     */
    public void showBusServiceOnResume(BusService busService) {
        busServiceOnResume = busService;
    }

    public void setBusService(BusService busService) {

        Logger.debug("#: setting bus service: %s", busService.getServiceNumber());

        // Chooses a direction from the service type and delegates. Example: a SINGLE_DIRECTION
        // service whose direction 1 first stop ID is null gets "2"; a DUAL_DIRECTION service whose
        // getDirection() returns anything but "2", null included, gets "1". A type outside the
        // three cases sets nothing.
        switch (busService.getDirectionType()) {
            case BusService.SINGLE_DIRECTION:
                if (busService.getDirection1FirstBusStopID() != null) {
                    Logger.debug("#: (%s): single direction bus, selecting direction 1.", busService.getServiceNumber());
                    setBusService(busService, "1");
                } else {
                    Logger.debug("#: (%s): single direction bus, selecting direction 2.", busService.getServiceNumber());
                    setBusService(busService, "2");
                }
                break;
            case BusService.DUAL_DIRECTION:
                Logger.debug("#: (%s): dual direction bus, selecting direction %s.", busService.getServiceNumber(), "2".equals(busService.getDirection()) ? "2" : "1");
                setBusService(busService, "2".equals(busService.getDirection()) ? "2" : "1");
                break;
            case BusService.LOOP:
                Logger.debug("#: (%s): loop bus, selecting direction 1.", busService.getServiceNumber());
                setBusService(busService, "1");
                break;
        }
    }

    public void setBusService(BusService busService, String direction) {
        try {
            // The service and its number in Preferences are updated even with no view; the
            // direction is stored only by selectRoute at the end, which runs only with a view.
            this.busService = busService;
            Preferences.setPreviousServiceNumber(getActivity(), busService.getServiceNumber());

            View v = getView();
            if (v != null) {
                BusPlate busPlate = (BusPlate) v.findViewById(R.id.service_number);
                // When the service number differs from its non-directional form, the plate gets
                // the service DataMall returns for that number; otherwise it gets the service
                // passed in.
                if (!busService.getServiceNumber().equals(busService.getNonDirectionalServiceNumber())) {
                    busPlate.setBusService(DataMall.getBusService(getContext(), busService.getServiceNumber()), false, false);
                } else {
                    busPlate.setBusService(busService, false, false);
                }

                TextView direction1 = (TextView) v.findViewById(R.id.direction1);
                TextView direction2 = (TextView) v.findViewById(R.id.direction2);
                // Endpoint names come from the DataMall entry for the number; if the lookup
                // returns null, the previous names stay on screen.
                BusService busDetail = DataMall.getBusService(getContext(), busService.getServiceNumber());
                if (busDetail != null) {
                    direction1.setText(busDetail.getStartBusStopName(getContext()));
                    direction2.setText(busDetail.getEndBusStopOrLoopName(getContext()));
                }

                //set loop arrow
                ImageView arrowLeft = (ImageView) v.findViewById(R.id.arrow_loop_left);
                ImageView arrowRight = (ImageView) v.findViewById(R.id.arrow_loop_right);
                // The left loop arrow is hidden only for single-direction services; loop services
                // get a different right arrow image.
                switch (busService.getDirectionType()) {
                    case BusService.SINGLE_DIRECTION:
                        arrowLeft.setVisibility(View.GONE);
                        arrowRight.setImageResource(R.mipmap.icon_curve_right_arrow);
                        break;
                    case BusService.DUAL_DIRECTION:
                        arrowLeft.setVisibility(View.VISIBLE);
                        arrowRight.setImageResource(R.mipmap.icon_curve_right_arrow);
                        break;
                    case BusService.LOOP:
                        arrowLeft.setVisibility(View.VISIBLE);
                        arrowRight.setImageResource(R.mipmap.icon_curve_right);
                        break;
                }

                // Only dual-direction services get the two direction tabs, labelled with each
                // direction's last stop; the styling follows the requested direction, with
                // anything but "2" showing direction 1 as selected.
                if (busService.getDirectionType() == BusService.DUAL_DIRECTION) {
                    BusStop busStop1 = DataMall.getBusStopOrNull(this.getContext(), busService.getDirection1LastBusStopID());
                    BusStop busStop2 = DataMall.getBusStopOrNull(this.getContext(), busService.getDirection2LastBusStopID());
                    // When DataMall has no stop for an ID, the raw ID is shown as the label.
                    String label1 = busStop1 != null ? busStop1.getTitle() : busService.getDirection1LastBusStopID();
                    String label2 = busStop2 != null ? busStop2.getTitle() : busService.getDirection2LastBusStopID();
                    direction1Title.setText(String.format(getString(R.string.label_to_n), label1));
                    direction2Title.setText(String.format(getString(R.string.label_to_n), label2));
                    if ("2".equals(direction)) {
                        direction1Title.setBackgroundResource(R.drawable.background_tab);
                        direction2Title.setBackgroundResource(R.drawable.background_tab_selected);
                    } else {
                        direction1Title.setBackgroundResource(R.drawable.background_tab_selected);
                        direction2Title.setBackgroundResource(R.drawable.background_tab);
                    }
                    directionSelectionPanel.setVisibility(View.VISIBLE);
                } else {
                    directionSelectionPanel.setVisibility(View.GONE);
                }

                // Stores the direction and redraws the current tab; without it the header would
                // change while the tab still showed the previous service.
                selectRoute(direction, false);
            }
        } catch (Exception ex) {
            // Failures are reported to Analytics and not rethrown, so whatever was set before the
            // failure stays in place.
            Analytics.trackException(ex);
        }
    }

    public BusService getBusService() {
        // Passes the current direction along with the service to BusService.clone rather than
        // returning the field; createBusServiceListAdapter compares its service number with a
        // picked one.
        return BusService.clone(busService, direction, 1);
    }

    public void selectRoute(String direction, boolean isDirectionChange) {
        try {
            // Records the direction in the field and in Preferences, then redraws the shown tab
            // through VIEW_CURRENT; on the map tab isDirectionChange true skips the fit-to-route
            // camera animation.
            this.direction = direction;
            Preferences.setPreviousServiceDirection(getActivity(), direction);
            displayView(BusGuideFragment.VIEW_CURRENT, getView(), false, isDirectionChange);
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    private void displayRouteSummary(String direction) {
        try {
            // Data for each tab is keyed by the non-directional service number plus the direction,
            // so both must be set before drawing.
            String serviceNumber = busService.getNonDirectionalServiceNumber();
            BusRouteSummaryInfo routeSummaryInfo = DataMall.getBusRouteSummaryInfo(getActivity(), serviceNumber, direction);

            View v = getView();
            if (v != null) {
                ListView busRouteOverviewListList = (ListView) v.findViewById(R.id.bus_route_overview);
                BusRouteSummaryListAdapter busRouteOverviewListAdapter = (BusRouteSummaryListAdapter) busRouteOverviewListList.getAdapter();
                // The adapter gets the service, direction and summary; invalidateViews then
                // redraws the rows, and the posted call scrolls back to the top after that.
                busRouteOverviewListAdapter.setRouteSummaryInfo(busService, direction, routeSummaryInfo);
                busRouteOverviewListList.invalidateViews();
                busRouteOverviewListList.post(busRouteOverviewListList::setSelectionAfterHeaderView);
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Fills the schedule tab with first and last bus times for weekdays, Saturday and Sunday and
     * the four frequency bands, then bolds the day rows and period that apply now.
     */
    private void displayServiceInfo(String direction) {
        try {
            String serviceNumber = busService.getNonDirectionalServiceNumber();
            BusServiceInfo busServiceInfo = DataMall.getBusServiceInfo(getActivity(), serviceNumber, direction);

            View v = getView();
            if (v != null) {
                TextView weekdayFirstBusTextView = (TextView) v.findViewById(R.id.weekday_first_bus);
                TextView weekdayLastBusTextView = (TextView) v.findViewById(R.id.weekday_last_bus);
                TextView satFirstBusTextView = (TextView) v.findViewById(R.id.sat_first_bus);
                TextView satLastBusTextView = (TextView) v.findViewById(R.id.sat_last_bus);
                TextView sunFirstBusTextView = (TextView) v.findViewById(R.id.sun_first_bus);
                TextView sunLastBusTextView = (TextView) v.findViewById(R.id.sun_last_bus);

                TextView amPeekFreqTextView = (TextView) v.findViewById(R.id.freq_am_peek);
                TextView amOffPeekFreqTextView = (TextView) v.findViewById(R.id.freq_am_off_peek);
                TextView pmPeekFreqTextView = (TextView) v.findViewById(R.id.freq_pm_peek);
                TextView pmOffPeekFreqTextView = (TextView) v.findViewById(R.id.freq_pm_off_peek);

                //refresh display
                Calendar calendar = Calendar.getInstance();
                // Current time comes from TimeHelper.getCurrentTime(); day of week, hour and
                // minute are read from it for the bolding below.
                calendar.setTime(TimeHelper.getCurrentTime());
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // A public holiday moves the bold from the weekday or Saturday rows to the Sunday
                // rows.
                boolean isBytePublicHoliday = CalendarHelper.isPublicHoliday(getActivity());

                weekdayFirstBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getWeekdayFirstBusTiming()));
                weekdayLastBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getWeekdayLastBusTiming()));
                satFirstBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSaturdayFirstBusTiming()));
                satLastBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSaturdayLastBusTiming()));
                sunFirstBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSundayFirstBusTiming()));
                sunLastBusTextView.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSundayLastBusTiming()));

                amPeekFreqTextView.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmPeekFrequency()));
                amOffPeekFreqTextView.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmOffPeekFrequency()));
                pmPeekFreqTextView.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmPeekFrequency()));
                pmOffPeekFreqTextView.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmOffPeekFrequency()));

                // bold display for current day of week
                if (!isBytePublicHoliday && (dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.FRIDAY)) {
                    weekdayFirstBusTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    weekdayFirstBusTextView.setTypeface(null, Typeface.NORMAL);
                }
                if (!isBytePublicHoliday && (dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.FRIDAY)) {
                    weekdayLastBusTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    weekdayLastBusTextView.setTypeface(null, Typeface.NORMAL);
                }
                // Saturday rows are bold only on a Saturday that is not a public holiday.
                if (!isBytePublicHoliday && (dayOfWeek == Calendar.SATURDAY)) {
                    satFirstBusTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    satFirstBusTextView.setTypeface(null, Typeface.NORMAL);
                }
                if (!isBytePublicHoliday && (dayOfWeek == Calendar.SATURDAY)) {
                    satLastBusTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    satLastBusTextView.setTypeface(null, Typeface.NORMAL);
                }
                // Sunday rows are bold on Sundays and on any public holiday. Example: a public
                // holiday on a Wednesday bolds the Sunday rows and leaves the weekday rows normal.
                if (!isBytePublicHoliday && dayOfWeek != Calendar.SUNDAY) {
                    sunFirstBusTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    sunFirstBusTextView.setTypeface(null, Typeface.BOLD);
                }
                if (!isBytePublicHoliday && dayOfWeek != Calendar.SUNDAY) {
                    sunLastBusTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    sunLastBusTextView.setTypeface(null, Typeface.BOLD);
                }

                // bold for the current period
                boolean isAmPeekPeriod = !(hour <= 6 && (hour != 6 || minute < 30) || hour >= 8 && (hour != 8 || minute > 30));
                // From 08:31 up to 16:59, starting where the morning peak ends.
                boolean isAmOfPeekPeriod = (hour > 8 || (hour == 8 && minute > 30)) && hour < 17;
                // From 17:00 up to 18:59; minutes are not checked.
                boolean isPmPeekPeriod = hour >= 17 && hour < 19;
                if (isAmPeekPeriod) {
                    amPeekFreqTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    amPeekFreqTextView.setTypeface(null, Typeface.NORMAL);
                }
                if (isAmOfPeekPeriod) {
                    amOffPeekFreqTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    amOffPeekFreqTextView.setTypeface(null, Typeface.NORMAL);
                }
                if (isPmPeekPeriod) {
                    pmPeekFreqTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    pmPeekFreqTextView.setTypeface(null, Typeface.NORMAL);
                }
                // The evening off-peak row does not use the hour: it is bold whenever
                // overLastBusTiming() is false, so it can be bold together with another period
                // row.
                if (busServiceInfo.overLastBusTiming()) {
                    pmOffPeekFreqTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    pmOffPeekFreqTextView.setTypeface(null, Typeface.BOLD);
                }
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Fills the route tab list and gives the adapter three callbacks, one for a picked service and
     * two for a picked stop.
     */
    private void displayServiceRoute(String direction) {
        try {
            Activity activity = getActivity();
            String serviceNumber = busService.getNonDirectionalServiceNumber();
            List<BusRoute> busRoutes = DataMall.getBusRoute(activity, serviceNumber, direction);

            View v = getView();
            if (v != null) {
                ListView busRouteListView = (ListView) v.findViewById(R.id.bus_route);
                BusRouteListAdapter busRouteListAdapter = (BusRouteListAdapter) busRouteListView.getAdapter();
                busRouteListAdapter.setBusServiceList(busRoutes, null, busService,
                        busService -> {
                            try {
                                // Records this fragment in NavigationHistory before switching to
                                // the picked service, then shows its overview; the lambda
                                // parameter shadows the busService field.
                                NavigationHistory.push(this);
                                setBusService(busService);
                                displayView(VIEW_OVERVIEW, null, true);
                                Analytics.trackPickBusServiceEvent("From Guide/Route");
                            } catch (Exception ex) {
                                Analytics.trackException(ex);
                            }
                        },
                        busStopWithBearing -> {
                            try {
                                // Hands the stop to the arrival fragment before switching to it,
                                // so the stop is queued when that fragment resumes.
                                SingBusActivity activity1 = (SingBusActivity) getActivity();
                                activity1.getBusArrivalFragment().showBusStopOnResume(busStopWithBearing.getBusStop());
                                activity1.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
                                Analytics.trackPickBusStopEvent("From Guide/Route");
                            } catch (Exception ex) {
                                Analytics.trackException(ex);
                            }
                        },
                        busStopWithBearing -> {
                            try {
                                // Opens the service info dialog for the stop, this service and the
                                // current direction, marked with REFERRER_BUS_GUIDE; activity is
                                // the one captured when the list was filled.
                                BusServiceInfoDialog dialog = BusServiceInfoDialog.newInstance(
                                        busStopWithBearing.getBusStop(),
                                        busService,
                                        direction,
                                        1,
                                        false, false, true, false, false, false,
                                        BusServiceInfoDialog.REFERRER_BUS_GUIDE);
                                dialog.show(((SingBusActivity) activity).getSupportFragmentManager(), "BusServiceInfoDialog");
                            } catch (Exception ex) {
                                Analytics.trackException(ex);
                            }
                        });
                //refresh view
                busRouteListView.invalidateViews();
                //scroll to top
                busRouteListView.post(busRouteListView::setSelectionAfterHeaderView);
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Creates the child map fragment on first use and registers the map listeners; resetCamera
     * true draws markers without fitting the camera to the route. Called from displayView and, on
     * reconnect, from onNetworkConfigChanged.
     */
    private void displayServiceRouteMap(boolean resetCamera) {
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.route_map);
            if (mapFragment == null) {
                // A new map fragment starts at getSingaporeLocation() at zoom 11; the add is
                // committed rather than run at once, and getMapAsync below hands over the map once
                // it is ready.
                CameraPosition camera = new CameraPosition.Builder()
                        .target(getSingaporeLocation())
                        .zoom(11)
                        .build();
                mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.route_map, mapFragment).commit();
            }
            // Each call sets the listeners again; these setters replace the earlier listener, so
            // repeated calls do not stack them.
            mapFragment.getMapAsync(map -> {
                map.getUiSettings().setMapToolbarEnabled(false);
                map.setInfoWindowAdapter(new BusStopInfoWindowAdapter((SingBusActivity) getActivity()));
                // Markers are first drawn once the map has loaded, with titles if the starting
                // zoom is 15 or more; a new fragment at zoom 11 therefore starts without titles.
                map.setOnMapLoadedCallback(() -> {
                    try {
                        isMarkerShowingTitle = map.getCameraPosition().zoom >= 15;
                        createMarkers(map, isMarkerShowingTitle, !resetCamera);
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
                // Markers are rebuilt only when zoom crosses 15. Example: 14.2 to 15.1 rebuilds
                // with titles, 15.1 to 16 does nothing, 16 to 14.9 rebuilds without titles.
                // Rebuilds never animate the camera.
                map.setOnCameraIdleListener(() -> {
                    try {
                        boolean shouldShowTitles = map.getCameraPosition().zoom >= 15;
                        if (shouldShowTitles && !isMarkerShowingTitle) {
                            isMarkerShowingTitle = true;
                            createMarkers(map, true, false);
                        } else if (!shouldShowTitles && isMarkerShowingTitle) {
                            isMarkerShowingTitle = false;
                            createMarkers(map, false, false);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
                // Same threshold check as the idle listener, so the marker style also switches
                // during a zoom gesture.
                map.setOnCameraMoveListener(() -> {
                    try {
                        boolean shouldShowTitles = map.getCameraPosition().zoom >= 15;
                        if (shouldShowTitles && !isMarkerShowingTitle) {
                            isMarkerShowingTitle = true;
                            createMarkers(map, true, false);
                        } else if (!shouldShowTitles && isMarkerShowingTitle) {
                            isMarkerShowingTitle = false;
                            createMarkers(map, false, false);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
                // Markers carry their BusStop as tag, set in createMarkers; tapping a stop's info
                // window queues it on the arrival fragment and switches to that screen.
                map.setOnInfoWindowClickListener(marker -> {
                    try {
                        if (marker.getTag() instanceof BusStop) {
                            SingBusActivity activity = (SingBusActivity) getActivity();
                            BusStop busStop = (BusStop) marker.getTag();
                            activity.getBusArrivalFragment().showBusStopOnResume(busStop);
                            activity.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
            });
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Fixed coordinate used only as the initial camera target for a new map fragment.
     */
    private LatLng getSingaporeLocation() {
        return new LatLng(1.3660471, 103.8639389);
    }

    /**
     * Clears the map and draws one numbered marker per usable stop of the current service and
     * direction, then optionally fits the camera to them. useTitles picks the marker style; in the
     * plain style the endpoints or loop cross points are drawn above the rest.
     */
    private void createMarkers(GoogleMap map, boolean useTitles, boolean animateCamera) {

        try {
            String serviceNumber = busService.getNonDirectionalServiceNumber();
            List<BusRoute> routes = DataMall.getBusRoute(getActivity(), serviceNumber, direction);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // Clearing first means each rebuild replaces the previous markers instead of adding a
            // second set.
            map.clear();

            if (routes != null) {
                List<BusStop> busStops = new ArrayList<>();
                for (BusRoute route : routes) {
                    BusStop stop = route.getBusStop();
                    // Stops with a zero latitude or longitude, or a distance of "-" or empty, are
                    // skipped; numbering and the first/last checks below count only the kept
                    // stops.
                    if (stop.getLatitude() != 0 && stop.getLongitude() != 0
                            && !"-".equals(route.getDistance()) && !"".equals(route.getDistance())) {
                        busStops.add(stop);
                    }
                }
                // j is the 1-based number printed on the marker, always i + 1.
                for (int i = 0, j = 1; i < busStops.size(); i++, j++) {
                    int baseZIndex = 0;
                    BusStop stop = busStops.get(i);
                    LatLng location = new LatLng(stop.getLatitude(), stop.getLongitude());
                    Bitmap busStopMarkerBitmap;
                    if (!useTitles) {
                        String[] loopBusStopIds = busService.getLoopBusStopIdsAsArray();
                        String[] loopLocations = busService.getLoopLocationsAsArray();
                        // Loop data is used only when there is at least one loop stop ID and as
                        // many loop locations as IDs; otherwise the first and last stops are
                        // marked as endpoints.
                        if (loopBusStopIds.length > 0 && loopBusStopIds.length == loopLocations.length) {
                            //check if it is an cross point
                            if (i != 0) {
                                String location2 = null;
                                for (int k = 0; k < loopBusStopIds.length; k++) {
                                    if (loopBusStopIds[k].equals(stop.getBusStopId())) {
                                        location2 = loopLocations[k];
                                        break;
                                    }
                                }
                                if (location2 != null) {
                                    baseZIndex = busStops.size() + 1;
                                    busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                            String.valueOf(j), location2, 2);
                                } else {
                                    busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                            String.valueOf(j), false, 1);
                                }
                            } else {
                                baseZIndex = busStops.size() + 1;
                                busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                        String.valueOf(j), true, 1);
                            }
                        } else {
                            // Without loop data the first stop uses style 1 and the last style 2,
                            // both raised; a single kept stop counts as the first.
                            if (i == 0 || i == busStops.size() - 1) {
                                baseZIndex = busStops.size() + 1;
                                busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                        String.valueOf(j), true, i == 0 ? 1 : 2);
                            } else {
                                busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                        String.valueOf(j), false, 1);
                            }
                        }
                    } else {
                        // With titles every stop uses the same style and none is raised.
                        busStopMarkerBitmap = stop.generateBusStopMarkerBitmap(getActivity(),
                                String.valueOf(j), true, 1);
                    }
                    MarkerOptions markerOptions = new MarkerOptions().position(location)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(busStopMarkerBitmap));
                    Marker m = map.addMarker(markerOptions);
                    // The tag lets the info-window click listener recover the BusStop.
                    m.setTag(stop);
                    if (useTitles) {
                        m.setZIndex(i);
                    } else {
                        // A baseZIndex of size + 1 puts raised markers above every plain one.
                        // Example with 10 stops: plain markers get 0 to 9, the first stop 11 and
                        // the last 20.
                        m.setZIndex(baseZIndex + i);
                    }
                    boundsBuilder.include(location);
                }
                //animate camera
                if (animateCamera) {
                    // Fits all kept stops with 100 dp padding; with no kept stops the bounds
                    // builder has no points, build() throws, and the catch below logs it.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                    MetricHelper.dipToPixel(getContext(), 100)),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    //do nothing.
                                }

                                @Override
                                public void onCancel() {
                                    //do nothing.
                                }
                            });
                }
            }
        } catch (Exception ex) {
            // Failures here go to Logger rather than Analytics.
            Logger.error(ex);
        }
    }

    /**
     * Tells the host whether the search panel is open, as set by the last
     * switchServiceNumberPanelView call that had a view.
     */
    public boolean isServiceNumberPanelInEditMode() {
        return serviceNumberPanelInEditMode;
    }

    /**
     * Animates between the header display mode and search mode. Buttons are made unclickable
     * during the animation and re-enabled in its end callback, so taps cannot start the opposite
     * switch midway; the navigation menu is disabled in search mode and enabled again only after
     * the slide-up ends.
     */
    public void switchServiceNumberPanelView(final boolean editMode) {
        try {
            View v = getView();
            if (v != null) {

                final RelativeLayout topDisplayPanelView = (RelativeLayout) v.findViewById(R.id.top_display_panel);
                final RelativeLayout topSearchPanelView = (RelativeLayout) v.findViewById(R.id.top_search_panel);
                final View infoPanel = v.findViewById(R.id.info_panel);
                final View busServiceListWrapperView = v.findViewById(R.id.search_result_panel);
                final ImageButton menuButton = (ImageButton) v.findViewById(R.id.menu_button);
                final ImageButton closeButton = (ImageButton) v.findViewById(R.id.close_button);
                ImageButton roadIndexButton = (ImageButton) v.findViewById(R.id.road_index_button);

                if (editMode) {
                    menuButton.setClickable(false);
                    closeButton.setClickable(false);
                    AnimationHelper.disappear(getContext(), topDisplayPanelView);
                    AnimationHelper.appear(getContext(), topSearchPanelView);
                    // The info panel is hidden only after the result list has slid down, and only
                    // then does the close button accept taps.
                    AnimationHelper.slideDown(getContext(), busServiceListWrapperView, () -> {
                        infoPanel.setVisibility(View.INVISIBLE);
                        closeButton.setClickable(true);
                    });
                    ((SingBusActivity) getActivity()).disableNavigationMenu();
                } else {
                    closeButton.setClickable(false);
                    menuButton.setClickable(false);
                    // The info panel is shown before the list slides up, so it is in place as the
                    // list leaves.
                    infoPanel.setVisibility(View.VISIBLE);
                    AnimationHelper.disappear(getContext(), topSearchPanelView);
                    AnimationHelper.appear(getContext(), topDisplayPanelView);
                    AnimationHelper.slideUp(getContext(), busServiceListWrapperView, () -> {
                        menuButton.setClickable(true);
                        ((SingBusActivity) getActivity()).enableNavigationMenu();
                    });
                }

                // Set as soon as the animations start, not when they end; with no view the flag is
                // left unchanged.
                serviceNumberPanelInEditMode = editMode;
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Switches to the route tab and scrolls to the row for the given stop and sequence; the lookup
     * is posted so it runs after the list has been filled. If the route tab is already shown the
     * list is not refilled, only scrolled.
     */
    public void displayRouteViewAndScrollToBusStop(String busStopId, int sequence) {

        View v = getView();
        if (v != null) {
            displayView(BusGuideFragment.VIEW_ROUTE, v, true);
            ListView busRouteListView = (ListView) v.findViewById(R.id.bus_route);
            busRouteListView.post(() -> {
                BusRouteListAdapter busRouteListAdapter = (BusRouteListAdapter) busRouteListView.getAdapter();
                int position = busRouteListAdapter.getPositionForBusStop(busStopId, sequence, true);
                busRouteListView.setSelection(position);
            });
        }
    }

    /**
     * Redraws the plate and the current tab for the same service and direction; the endpoint
     * labels and direction tabs are left as they are.
     */
    public void refresh() {
        try {
            View v = getView();
            if (v != null) {
                BusPlate busPlate = (BusPlate) v.findViewById(R.id.service_number);
                if (!busService.getServiceNumber().equals(busService.getNonDirectionalServiceNumber())) {
                    busPlate.setBusService(DataMall.getBusService(getContext(), busService.getServiceNumber()), false, false);
                } else {
                    busPlate.setBusService(busService, false, false);
                }
                selectRoute(direction, false);
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Builds the search list adapter. A pick clears the search box, leaves search mode and applies
     * the service; NavigationHistory gets this fragment only when the picked service number
     * differs from the current one, so re-picking the shown service adds no entry. The tab shown
     * stays the same.
     */
    private BusServiceListAdapter createBusServiceListAdapter() {
        return new BusServiceListAdapter(getContext(), busService -> {

            //clear the selected content in search view
            if (getView() != null) {
                EditText searchBoxEditText = getView().findViewById(R.id.search_keywords);
                if (searchBoxEditText != null) {
                    searchBoxEditText.setText("");
                }
            }

            switchServiceNumberPanelView(false);
            if (!getBusService().getServiceNumber().equals(busService.getServiceNumber())) {
                NavigationHistory.push(this);
            }
            setBusService(busService);
        });
    }

    /**
     * Clearing focus fires the search box focus listener, which hides the soft keyboard and
     * restores the hint; nothing happens if the box is not focused.
     */
    private void hideKeyboard() {
        if (getView() != null) {
            EditText searchBoxEditText = getView().findViewById(R.id.search_keywords);
            if (searchBoxEditText != null && searchBoxEditText.hasFocus()) {
                searchBoxEditText.clearFocus();
            }
        }
    }

}
