/*
 * Drives a bus arrival screen with two panels: an arrival display for one current bus stop, and a
 * bus stop selection panel with recent, nearest, favorite, terminal and search tabs plus an
 * optional nearby map. A new current stop can come from the tracking model's callbacks, result
 * list taps, map info window taps or swipes to the opposite stop, and every route ends in
 * setBusStop. setBusStop pauses the refresh model, rebinds the chosen arrival adapter and resumes
 * refreshing. Two arrival adapters, list and queue, take turns on one ListView and copy state from
 * each other on each switch. onShow and onHidden pair up location updates and refresh model resume
 * and pause, while fields such as currentView, busStopFilterChoice, mapState and
 * animateTrackingInProgress decide what each listener does.
 */
package com.lorvavex.singbus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.BusArrivalBaseAdapter;
import com.lorvavex.singbus.adapters.BusArrivalListAdapter;
import com.lorvavex.singbus.adapters.BusArrivalQueueAdapter;
import com.lorvavex.singbus.adapters.BusStopInfoWindowAdapter;
import com.lorvavex.singbus.adapters.BusStopListAdapter;
import com.lorvavex.singbus.dialogs.AddBusStopToJourneyDialog;
import com.lorvavex.singbus.dialogs.AddJourneyDialog;
import com.lorvavex.singbus.dialogs.BusServiceInfoDialog;
import com.lorvavex.singbus.dialogs.FavoriteBusStopDialog;
import com.lorvavex.singbus.dialogs.LegendDialog;
import com.lorvavex.singbus.dialogs.PopupOptionDialog;
import com.lorvavex.singbus.dialogs.RoadIndexDialog;
import com.lorvavex.singbus.dialogs.SelectBusServicesDialog;
import com.lorvavex.singbus.dialogs.SelectButtonsDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.FavoriteBusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.PopupOption;
import com.lorvavex.singbus.domain.Season;
import com.lorvavex.singbus.domain.models.BusArrivalRefreshModel;
import com.lorvavex.singbus.domain.models.BusStopTrackingModel;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.interfaces.Filterable;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.AnimationHelper;
import com.lorvavex.singbus.util.BitmapHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.NetworkHelper;
import com.lorvavex.singbus.util.OnSwipeTouchListener;
import com.lorvavex.singbus.util.OrientationHelper;
import com.lorvavex.singbus.util.PackageHelper;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TaskHelper;
import com.lorvavex.singbus.util.ViewHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusArrivalFragment extends AppFragment {
    /**
     * Values of mapState, which tracks the nearby map's height. NORMAL follows resetMap (layout
     * weight 1), EXPANDED follows expandMap (slide factor 4.0) and COLLAPSED follows collapseMap
     * (slide factor 0.2). expandMap and collapseMap compare against it, so a repeated call does
     * not animate again.
     */
    private static final int MAP_STATE_NORMAL = 1;
    private static final int MAP_STATE_EXPANDED = 2;
    private static final int MAP_STATE_COLLAPSED = 3;

    /**
     * Tab codes for the bus stop list; busStopFilterChoice holds one of them, and retrieveBusStops
     * and getReferrer switch on it. FILTER_SEARCH has no tab of its own and is set when the
     * keyword box gains focus.
     */
    private static final int FILTER_RECENT = 1;
    private static final int FILTER_NEAREST = 2;
    private static final int FILTER_FAVORITE = 3;
    private static final int FILTER_TERMINAL = 4;
    private static final int FILTER_SEARCH = 5;

    /**
     * Values of currentView, naming the panel on screen. switchView returns early when asked for
     * the view that is already current, so these values also stop repeated transitions.
     */
    public static final int VIEW_BUS_ARRIVAL = 1;
    public static final int VIEW_BUS_STOP_SELECTION = 2;

    /**
     * Values of arrivalView, which picks listAdapter or queueAdapter for the shared ListView.
     * setArrivalView stores them as the strings "list" and "queue".
     */
    public static final int ARRIVAL_VIEW_LIST = 1;
    public static final int ARRIVAL_VIEW_QUEUE = 2;

    public static final int REFRESH_ANIMATION_DELAY = 1000;

    private BusStopTrackingModel trackingModel;
    private BusArrivalRefreshModel refreshModel;
    private BusStop busStop;
    /**
     * Stop queued by showBusStopOnResume. onShow shows this stop instead of resuming the tracking
     * model, then clears the field so the stop is shown only once.
     */
    private BusStop busStopToShowOnResume;
    private int busStopFilterChoice;
    private int currentView;
    private int arrivalView;
    private int mapState = MAP_STATE_NORMAL;
    /**
     * Whether the map markers currently carry titles. It is set from zoom >= 14 and compared on
     * each camera change, so markers are rebuilt only when the zoom crosses that line. For
     * example, 13.8 to 14.2 rebuilds them, while 14.2 to 15 does not.
     */
    private boolean isMarkerShowingTitle;
    /**
     * Set true once getMapAsync delivers the map, and reset when a new map fragment is created.
     * setBusStopFilterChoice shows the loading message on the nearest tab only while this is
     * false.
     */
    private boolean nearbyMapLoaded;

    /**
     * Set by temporaryHideRefreshButton during a swipe refresh, so that refreshButtons keeps the
     * button INVISIBLE (layout space kept) instead of making it VISIBLE.
     */
    private boolean isTemporaryHideRefreshButton;

    private ImageButton viewButton;
    private ImageButton menuButton;
    private ImageButton refreshButton;
    private ImageButton locateButton;
    private ImageButton moreButton;
    private ImageButton filterButton;
    private ImageButton favoriteButton;
    private ListView busArrivalListView;
    private ImageView autoLocateButton;

    /**
     * Both adapters are built once per view and kept, so setArrivalView can swap them and copy
     * state between them without rebuilding.
     */
    private BusArrivalBaseAdapter listAdapter;
    private BusArrivalBaseAdapter queueAdapter;

    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout busStopSelectionRefreshLayout;

    /**
     * Keeps the locate button's fade-out and fade-in loop running. Each animation's end listener
     * starts the other only while this is true, so clearing it in endAnimatingLocateButtonTracking
     * stops the loop at the next end.
     */
    private boolean animateTrackingInProgress;
    /**
     * Earliest time, in milliseconds, at which the stop header spinner may stop.
     * startAnimatingBusStopRefresh sets it to now + 1000, so even a fast lookup shows the spinner
     * for about one second.
     */
    private long busStopRefreshEndTime;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Logger.debug("#: creating bus arrival fragment..");
        busStop = null;
        busStopFilterChoice = Preferences.isLocationTrackingEnabled(getContext()) ? FILTER_NEAREST : Preferences.getFavoriteBusStopsAsString(getContext()).isEmpty() ? FILTER_RECENT : FILTER_FAVORITE;
        currentView = VIEW_BUS_ARRIVAL;
        arrivalView = getInitialArrivalView(getActivity());
        animateTrackingInProgress = false;
        trackingModel = createBusStopTrackingModel();
        // The stored tracking mode is applied at once; setTrackingModel lets callers change it
        // later.
        trackingModel.setTrackingModel(Preferences.getBusStopTrackingMode(getActivity()));
        refreshModel = new BusArrivalRefreshModel(this);
        busStopToShowOnResume = null;
        nearbyMapLoaded = false;
        isTemporaryHideRefreshButton = false;
        Logger.debug("#: bus arrival fragment created.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("#: creating bus arrival view..");
        View contentView = inflater.inflate(R.layout.fragment_bus_arrival, container, false);
        final SingBusActivity activity = (SingBusActivity) getActivity();
        // fragment and view are captured by the anonymous listeners below. Inside an anonymous
        // class, this would mean the listener and not the fragment.
        BusArrivalFragment fragment = this;
        final View view = contentView;

        busArrivalListView = contentView.findViewById(R.id.bus_arrival);
        listAdapter = new BusArrivalListAdapter(this);
        queueAdapter = new BusArrivalQueueAdapter(this);
        // The adapter matching the starting arrivalView goes in first; setArrivalView swaps
        // adapters later.
        busArrivalListView.setAdapter(arrivalView == ARRIVAL_VIEW_LIST ? listAdapter : queueAdapter);

        final RelativeLayout innerPanel = contentView.findViewById(R.id.bus_stop_display_inner_panel);
        final RelativeLayout busStopDisplayOuterPanel = contentView.findViewById(R.id.bus_stop_panel);
        // Gestures on the stop header. Horizontal swipes jump to the opposite stop. Down swipe,
        // tap and long press all open the stop selection panel without resuming tracking.
        innerPanel.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public boolean onSwipeRight() {
                view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                // switchToOppositeBusStop returns false when there is no current stop or no
                // opposite stop is found, and a snackbar then tells the user.
                if (fragment.switchToOppositeBusStop()) {
                    Analytics.trackPickBusStopEvent("Swipe Right");
                } else {
                    SnackbarHelper.show(activity, R.string.msg_no_opposite_bus_stop);
                }
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                view.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                if (fragment.switchToOppositeBusStop()) {
                    Analytics.trackPickBusStopEvent("Swipe Left");
                } else {
                    SnackbarHelper.show(activity, R.string.msg_no_opposite_bus_stop);
                }
                return true;
            }

            @Override
            public boolean onSwipeDown() {
                view.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                fragment.switchView(VIEW_BUS_STOP_SELECTION, false);
                return true;
            }

            @Override
            public boolean onClick() {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                fragment.switchView(VIEW_BUS_STOP_SELECTION, false);
                return true;
            }

            @Override
            public boolean onLongClick() {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                fragment.switchView(VIEW_BUS_STOP_SELECTION, false);
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent m) {
                switch (m.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        busStopDisplayOuterPanel.setBackgroundResource(R.drawable.selectable_panel_pressed);
                        break;
                    case MotionEvent.ACTION_UP: 
                        busStopDisplayOuterPanel.setBackgroundResource(R.drawable.selectable_panel_normal);
                        break;
                }
                return super.onTouch(v, m);
            }
        });

        refreshButton = contentView.findViewById(R.id.refresh_button);
        // Refreshes arrival timings and spins the button once. isDuplicatedClick drops rapid
        // repeat taps. The button also stays unclickable until the 500 ms rotation ends, so taps
        // during the spin start no second refresh.
        refreshButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            refreshButton.setClickable(false);
            fragment.refreshModel.refreshTimings(false, true, null, true);

            // The pivot is the button's centre in pixels; a 48 px wide button pivots at x = 24.
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, refreshButton.getWidth() / 2, refreshButton.getHeight() / 2);
            anim.setDuration(500);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshButton.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            refreshButton.startAnimation(anim);
            Analytics.trackRefreshEvent("Refresh Arrival", "By Button");
        });

        refreshLayout = contentView.findViewById(R.id.bus_arrival_refresh_layout);
        // Swipe-to-refresh keeps its spinner up for at least one second. If the refresh finishes
        // in 300 ms, the stop is posted 1000 - 300 = 700 ms later; if it takes 1500 ms, the
        // spinner stops at once. The refresh button is hidden meanwhile so only one progress cue
        // shows.
        refreshLayout.setOnRefreshListener(() -> {
            long startTime = (new Date()).getTime();
            temporaryHideRefreshButton(true);
            fragment.refreshModel.refreshTimings(false, true, () -> {
                long endTime = (new Date()).getTime();
                long processLongInMillis = endTime - startTime;
                if (processLongInMillis < 1000L) {
                    new Handler().postDelayed(() -> {
                        refreshLayout.setRefreshing(false);
                        temporaryHideRefreshButton(false);
                    }, 1000L - processLongInMillis);
                } else {
                    refreshLayout.setRefreshing(false);
                    temporaryHideRefreshButton(false);
                }
            }, true);
            Analytics.trackRefreshEvent("Refresh Arrival", "By Swipe");
        });

        menuButton = contentView.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            activity.openNavigationMenu();
        });

        locateButton = contentView.findViewById(R.id.locate_button);
        autoLocateButton = contentView.findViewById(R.id.autolocate_button);

        locateButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            try {
                // Any failure from the tracking model is reported to analytics instead of reaching
                // the click handler.
                trackingModel.onLocateButtonPressed();
                Analytics.trackLocateEvent(getContext());
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });
        // The locate and autolocate buttons appear only while location tracking is on; refresh()
        // applies this again when the preference changes.
        locateButton.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);

        autoLocateButton.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);

        moreButton = contentView.findViewById(R.id.more_button);
        moreButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            fragment.showMoreOptions();
        });
        // Season decoration is applied to the more button only during a season, as decided by
        // Season.isSeason.
        if (Season.isSeason(getContext())) {
            Season.decorateMoreButton(getActivity(), moreButton);
        }

        filterButton = contentView.findViewById(R.id.filter_button);
        // Toggles the current arrival adapter between all services and the user's selected ones,
        // then calls refreshButtons so the filter icon matches. The analytics label is read from
        // the state after the toggle.
        filterButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            try {
                BusArrivalBaseAdapter adapter = (BusArrivalBaseAdapter) busArrivalListView.getAdapter();
                adapter.toggleFilter();
                refreshButtons();
                Analytics.trackServiceSelectionEvent(adapter.isFilterOn() ? "Show All" : "Show Selected", "By Button");
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });

        viewButton = contentView.findViewById(R.id.view_button);
        // Flips between list and queue. Unlike most buttons here it has no duplicate-click check.
        // The analytics label names the view being left.
        viewButton.setOnClickListener(v -> {
            if (getArrivalView() == ARRIVAL_VIEW_LIST) {
                setArrivalView(ARRIVAL_VIEW_QUEUE);
                Analytics.trackSwitchArrivalView("List", "By Button");
            } else {
                setArrivalView(ARRIVAL_VIEW_LIST);
                Analytics.trackSwitchArrivalView("Queue", "By Button");
            }
        });

        favoriteButton = contentView.findViewById(R.id.favorite);
        // Pauses tracking while the favorite dialog is open, so a location update cannot change
        // the stop underneath it; the dialog's onResume callback resumes tracking. The stop is
        // looked up again in DataMall by its id before the dialog opens.
        favoriteButton.setOnClickListener(v -> {
            if (isDuplicatedClick()) return;
            try {
                trackingModel.pauseBusStopTracking();
                BusStop busStop = DataMall.getBusStop(activity, fragment.getBusStop().getBusStopId());
                new FavoriteBusStopDialog(fragment.getContext(), busStop, new FavoriteBusStopDialog.FavoriteBusStopDialogListener() {
                    @Override
                    public void onFavoriteUpdated(Favorite favorite) {
                        // The header title and the favorite icon follow the updated favorite, or
                        // fall back to the stop itself when the favorite is removed.
                        fragment.setFavoriteBusStopInfo(favorite);
                    }

                    @Override
                    public void onResume() {
                        fragment.trackingModel.resumeBusStopTracking();
                    }
                }).show();
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });

        // The stop header's refresh layout is used only as a progress indicator for locating a
        // stop. Swipe is disabled, and startAnimatingBusStopRefresh and endAnimatingBusStopRefresh
        // turn it on and off. The 10 dp offset places the spinner near the top edge.
        SwipeRefreshLayout swipeRefreshLayout = contentView.findViewById(R.id.bus_stop_refresh_layout);
        int topMargin = MetricHelper.dipToPixel(getActivity(), 10);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setProgressViewOffset(true, topMargin, topMargin);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);

        refreshLayout.setColorSchemeResources(R.color.green);

        // Horizontal swipes on the arrival list toggle list and queue only when the preference
        // allows; otherwise the handlers return false and change nothing.
        busArrivalListView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public boolean onSwipeLeft() {
                if (Preferences.isSwitchArrivalViewBySwipe(activity)) {
                    view.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                    fragment.setArrivalView(arrivalView == ARRIVAL_VIEW_LIST ? ARRIVAL_VIEW_QUEUE : ARRIVAL_VIEW_LIST);
                    // setArrivalView has already flipped arrivalView, so the label is inverted
                    // back to the view that was left: ending in queue logs "List".
                    Analytics.trackSwitchArrivalView(arrivalView == ARRIVAL_VIEW_QUEUE ? "List" : "Queue", "By Swipe");
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSwipeRight() {
                if (Preferences.isSwitchArrivalViewBySwipe(activity)) {
                    view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    fragment.setArrivalView(arrivalView == ARRIVAL_VIEW_LIST ? ARRIVAL_VIEW_QUEUE : ARRIVAL_VIEW_LIST);
                    Analytics.trackSwitchArrivalView(arrivalView == ARRIVAL_VIEW_QUEUE ? "List" : "Queue", "By Swipe");
                    return true;
                }
                return false;
            }
        });

        // Tapping the offline warning opens the system wireless settings.
        contentView.findViewById(R.id.warning_message).setOnClickListener(v -> activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));

        ListView searchResultListView = contentView.findViewById(R.id.search_result);
        searchResultListView.setAdapter(createBusStopListAdapter());
        // Touching the results list shrinks the map to make room and drops keyword focus, and the
        // focus listener then hides the keyboard. Returning false lets the list still scroll and
        // handle taps.
        searchResultListView.setOnTouchListener((v, m) -> {
            collapseMap(getView());
            hideKeyboard();
            return false;
        });

        SingBusActivity searchActivity = activity;
        View contentView2 = contentView;
        EditText keywords = contentView.findViewById(R.id.search_keywords);
        // Each text change runs a search as a task. run collects stops from retrieveBusStops for
        // the current tab and, if the preference is on, matching services from DataMall. afterRun
        // puts the results into the adapter and sets the empty-state messages.
        ViewHelper.onEditTextTextChanged(keywords, (k) -> {
            ListView listView = contentView2.findViewById(R.id.search_result);
            BusStopListAdapter adapter = (BusStopListAdapter) listView.getAdapter();
            TaskHelper.execute(new TaskHelper.Task() {
                // Task fields carry the results from run to afterRun.
                List<BusStop> busStops;
                List<BusService> busServices;

                public void run() {
                    Logger.debug("#: searching bus stop..");
                    // A location is passed only while tracking is on; otherwise null goes to the
                    // lookups.
                    Location location = Preferences.isLocationTrackingEnabled(getContext()) ? LocationHelper.getCachedLatestLocation(activity) : null;
                    busStops = retrieveBusStops(k, location);
                    if (Preferences.isSearchBusServicesInBusArrival(getContext())) {
                        busServices = DataMall.searchBusServices(getContext(), k, true);
                    } else {
                        busServices = new ArrayList<>();
                    }
                    Logger.debug("#: bus stops retrieved, switching to ui thread..");
                }

                public void afterRun() {
                    Logger.debug("#: ui thread in control, displaying bus stops ..");
                    adapter.setBusStopList(busStops, busServices, getReferrer(), k);
                    listView.invalidateViews();
                    // Posted so the jump to the top happens after the list has laid out the new
                    // data.
                    listView.post(() -> listView.setSelectionAfterHeaderView());

                    View noFavoriteMessage = contentView2.findViewById(R.id.no_favorite_message);
                    View noLocServiceMessage = contentView2.findViewById(R.id.no_loc_service_message);
                    View mapContainer = contentView2.findViewById(R.id.map_container);
                    View noSearchResultMessage = contentView2.findViewById(R.id.no_search_result);

                    // The no-favorite message shows only on the favorite tab when no stops come
                    // back, and is hidden in every other case.
                    if (busStopFilterChoice == FILTER_FAVORITE && busStops.isEmpty()) {
                        noFavoriteMessage.setVisibility(View.VISIBLE);
                    } else {
                        noFavoriteMessage.setVisibility(View.GONE);
                    }

                    // On the nearest tab, a missing location service shows its message and hides
                    // the map. Otherwise the map follows the tracking and map preferences.
                    if (busStopFilterChoice == FILTER_NEAREST) {
                        if (LocationHelper.isLocationServiceAvailable(activity)) {
                            noLocServiceMessage.setVisibility(View.GONE);
                            mapContainer.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) && Preferences.isShowNearbyBusStopMap(getContext()) ? View.VISIBLE : View.GONE);
                        } else {
                            noLocServiceMessage.setVisibility(View.VISIBLE);
                            mapContainer.setVisibility(View.GONE);
                        }
                    }

                    // The no-result message needs a non-empty keyword and zero stops and services
                    // together. For example, typing "zzz" with nothing found shows it, but an
                    // empty box on an empty tab does not.
                    if (!TextUtils.isEmpty(k) && busServices.size() + busStops.size() == 0) {
                        noSearchResultMessage.setVisibility(View.VISIBLE);
                    } else {
                        noSearchResultMessage.setVisibility(View.GONE);
                    }
                    Logger.debug("#: completed.");
                }
            });
        });

        // Gaining focus switches to search mode: the hint is cleared, FILTER_SEARCH is set, the
        // other empty-state messages are hidden, and all stops are loaded so the list has content
        // before any typing. Losing focus restores the hint and hides the soft keyboard.
        keywords.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keywords.setHint("");
                fragment.setBusStopFilterChoice(FILTER_SEARCH);
                // Setting the current text again sends it through text-change handling, which now
                // runs under FILTER_SEARCH.
                keywords.setText(keywords.getText());

                View noFavoriteMessage = contentView2.findViewById(R.id.no_favorite_message);
                View noLocServiceMessage = contentView2.findViewById(R.id.no_loc_service_message);
                TextView noSearchResultMessage = contentView2.findViewById(R.id.no_search_result);

                noFavoriteMessage.setVisibility(View.GONE);
                noLocServiceMessage.setVisibility(View.GONE);
                noSearchResultMessage.setVisibility(View.GONE);
                // The no-result wording depends on whether services are searched as well as stops.
                if (Preferences.isSearchBusServicesInBusArrival(getContext())) {
                    noSearchResultMessage.setText(getContext().getString(R.string.msg_no_matched_bus_stop_and_service));
                } else {
                    noSearchResultMessage.setText(getContext().getString(R.string.msg_no_matched_bus_stop));
                }

                TaskHelper.execute(new TaskHelper.Task() {
                    List<BusStop> busStops;
                    List<BusService> busServices;

                    public void run() {
                        Location location = Preferences.isLocationTrackingEnabled(getContext()) ? LocationHelper.getCachedLatestLocation(searchActivity) : null;
                        busStops = DataMall.getAllBusStops(searchActivity, location);
                        // The false flag here differs from the true used for the recent, nearest
                        // and terminal lists; the search path in retrieveBusStops also passes
                        // false.
                        busStops = Preferences.populateBusStopsWithFavoriteTitle(searchActivity, busStops, false);
                        busServices = new ArrayList<>();
                    }

                    public void afterRun() {
                        ListView listView = contentView2.findViewById(R.id.search_result);
                        BusStopListAdapter adapter = (BusStopListAdapter) listView.getAdapter();
                        // The keyword is read again in afterRun because the user may have typed
                        // while the stops were loading.
                        String k = keywords.getText().toString().trim();
                        adapter.setBusStopList(busStops, busServices, getReferrer(), k);
                        listView.invalidateViews();
                        listView.post(() -> listView.setSelectionAfterHeaderView());
                    }
                });

            } else {
                keywords.setHint(searchActivity.getString(R.string.action_tap_to_search));
                // The input method service can be absent, hence the null check before hiding the
                // keyboard.
                InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(keywords.getWindowToken(), 0);
                }
            }
        });

        View tabRecent = contentView.findViewById(R.id.tab_recent);
        View tabNearest = contentView.findViewById(R.id.tab_nearest);
        View tabFavorite = contentView.findViewById(R.id.tab_favorite);
        View tabTerminal = contentView.findViewById(R.id.tab_terminal);

        // Each tab sets its filter, empties the keyword box and drops its focus. Emptying the box
        // sends the new tab through text-change handling, and clearing focus puts the hint back.
        tabRecent.setOnClickListener(v -> {
            fragment.setBusStopFilterChoice(FILTER_RECENT);
            keywords.setText("");
            keywords.clearFocus();
        });

        tabNearest.setOnClickListener(v -> {
            fragment.setBusStopFilterChoice(FILTER_NEAREST);
            keywords.setText("");
            keywords.clearFocus();
        });

        tabFavorite.setOnClickListener(v -> {
            fragment.setBusStopFilterChoice(FILTER_FAVORITE);
            keywords.setText("");
            keywords.clearFocus();
        });

        tabTerminal.setOnClickListener(v -> {
            fragment.setBusStopFilterChoice(FILTER_TERMINAL);
            keywords.setText("");
            keywords.clearFocus();
        });

        // The nearest tab exists only while location tracking is on.
        tabNearest.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);

        busStopSelectionRefreshLayout = contentView.findViewById(R.id.bus_stop_selection_refresh_layout);
        busStopSelectionRefreshLayout.setColorSchemeResources(R.color.green);

        // Swipe refresh on the selection panel, which is enabled only on the nearest tab, flashes
        // a one-second spinner, reloads the nearby map, shrinks it, and resets the search so the
        // list is reloaded.
        busStopSelectionRefreshLayout.setOnRefreshListener(() -> {
            fragment.flashBusStopSelectionProgressBySwipe();
            refreshNearbyMap();
            collapseMap(getView());
            keywords.setText("");
            keywords.clearFocus();
            Analytics.trackRefreshEvent("Refresh Stops", "By Swipe");
        });

        // Closing the selection panel returns to arrivals and, unlike picking a stop, resumes
        // tracking.
        contentView.findViewById(R.id.close_button).setOnClickListener(v -> fragment.switchView(VIEW_BUS_ARRIVAL, true));

        // Maps the anchor in the warning text to an action. The rich text builder turns the anchor
        // into a span, and LinkMovementMethod makes that span respond to taps.
        Map<String, Runnable> links = new HashMap<>();
        links.put("#configure_location_services", () -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        TextView noLocServiceMessage = contentView.findViewById(R.id.no_loc_service_message);
        noLocServiceMessage.setText(RichTextHelper.buildRichTextWithLinks(activity.getString(R.string.warning_loc_not_enabled), links));
        noLocServiceMessage.setMovementMethod(LinkMovementMethod.getInstance());

        refreshButtons();
        Logger.debug("#: bus arrival view created.");
        return contentView;
    }

    @Override
    protected void onShow() {
        super.onShow();
        View contentView = getView();
        if (contentView != null) {
            View warningMessage = contentView.findViewById(R.id.warning_message);
            warningMessage.setVisibility(NetworkHelper.isNetworkAvailable(getContext()) ? View.GONE : View.VISIBLE);
        }

        if (busStopToShowOnResume == null) {
            Logger.debug("#: resume tracking model..");
            trackingModel.onResume(() -> {
                if (!refreshModel.isActive()) {
                    refreshModel.resume();
                }
            });
        } else {
            Logger.debug("#: show bus stop on resume: %s", busStopToShowOnResume.getBusStopId());
            showBusStop(busStopToShowOnResume, false);
            busStopToShowOnResume = null;
            if (!refreshModel.isActive()) {
                refreshModel.resume();
            }
        }
        startLocationUpdates();
    }

    @Override
    protected void onHidden() {
        Logger.debug("#: invoked..");
        stopLocationUpdates();
        refreshModel.pause();
        super.onHidden();
    }

    @Override
    protected void onNetworkConfigChanged(boolean isInitialized) {
        Logger.debug("#: invoked..");
        View contentView = getView();
        if (contentView != null) {
            View warningMessage = contentView.findViewById(R.id.warning_message);
            warningMessage.setVisibility(NetworkBroadcastReceiver.isNetworkAvailable() ? View.GONE : View.VISIBLE);
            if (isInitialized) {
                reloadBusArrivalView();
            }
        }
    }

    /**
     * "previous" reuses the last stored view, falling back to list unless the stored value is
     * "queue". Any other value, including "smart", gives list here; setBusStop applies "smart" for
     * each stop later.
     */
    private int getInitialArrivalView(Context context) {
        switch (Preferences.getStartupBusArrivalView(context)) {
            case "previous":
                return "queue".equals(Preferences.getLastBusArrivalView(context)) ? ARRIVAL_VIEW_QUEUE : ARRIVAL_VIEW_LIST;
            case "queue":
                return ARRIVAL_VIEW_QUEUE;
            case "list":
            default:
                return ARRIVAL_VIEW_LIST;
        }
    }

    public int getArrivalView() {
        return arrivalView;
    }

    /**
     * Puts the chosen adapter on the shared ListView and copies the outgoing adapter's state into
     * it. The view button then shows the other view, the one a tap would switch to. The choice is
     * saved so that "previous" startup can restore it. Needs the views cached by onCreateView.
     */
    public void setArrivalView(int arrivalView) {
        this.arrivalView = arrivalView;
        if (arrivalView == ARRIVAL_VIEW_LIST) {
            viewButton.setBackgroundResource(R.drawable.button_view_queue);
            busArrivalListView.setAdapter(listAdapter);
            listAdapter.copyStatesFrom(queueAdapter);
        } else {
            viewButton.setBackgroundResource(R.drawable.button_view_list);
            busArrivalListView.setAdapter(queueAdapter);
            queueAdapter.copyStatesFrom(listAdapter);
        }
        Preferences.setLastBusArrivalView(getActivity(), arrivalView == ARRIVAL_VIEW_LIST ? "list" : "queue");
    }

    public void reloadBusArrivalView() {
        // Forces setBusStop with the same stop so every part is rebound. With no current stop,
        // setBusStop returns without doing anything.
        setBusStop(getBusStop(), true, true);
    }

    public void refreshBusArrivalView() {
        // Redraws visible rows and buttons with the adapter's current data, without rebinding the
        // stop. Nothing happens when the view is gone.
        try {
            View view = getView();
            if (view != null) {
                busArrivalListView.invalidateViews();
                refreshButtons();
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    private String getReferrer() {
        // Label passed to the stop list adapter to describe the tab. Recent and search give an
        // empty string.
        switch (busStopFilterChoice) {
            case FILTER_NEAREST:
                return "Nearby";
            case FILTER_FAVORITE:
                return "Favorite";
            case FILTER_TERMINAL:
                return "Terminal";
            default:
                return "";
        }
    }

    /**
     * A non-null favorite shows its own title and the filled icon. Null shows the stop's own
     * title, or empty text when there is no stop. Nothing happens without a view.
     */
    public void setFavoriteBusStopInfo(Favorite favorite) {
        try {
            final View contentView = getView();
            if (contentView != null) {
                TextView busStopTitle = contentView.findViewById(R.id.bus_stop_title);
                if (favorite != null) {
                    favoriteButton.setBackgroundResource(R.drawable.favorite);
                    busStopTitle.setText(favorite.getTitle());
                } else {
                    favoriteButton.setBackgroundResource(R.drawable.no_favorite);
                    busStopTitle.setText(busStop != null ? busStop.getTitle() : "");
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Stores the choice even when there is no view, then restyles the panel. All four tabs, the
     * map, the loading and location messages, the refresh-location button and swipe refresh are
     * reset first, so each case turns on only what it needs. Only the nearest case enables swipe
     * refresh and the map.
     */
    public void setBusStopFilterChoice(int busStopFilterChoice) {
        try {
            Logger.debug("#: filter choice: %d", busStopFilterChoice);
            this.busStopFilterChoice = busStopFilterChoice;
            final View contentView = getView();
            if (contentView == null) return;

            final View recent = contentView.findViewById(R.id.tab_recent);
            final View nearest = contentView.findViewById(R.id.tab_nearest);
            final View favorite = contentView.findViewById(R.id.tab_favorite);
            final View terminal = contentView.findViewById(R.id.tab_terminal);

            View mapContainer = contentView.findViewById(R.id.map_container);
            View loadingMessage = contentView.findViewById(R.id.loading_msg);
            View noLocationServiceMessage = contentView.findViewById(R.id.no_loc_service_message);
            ImageButton refreshLocationButton = contentView.findViewById(R.id.refresh_location_button);
            EditText keywords = (EditText) contentView.findViewById(R.id.search_keywords);

            recent.setBackgroundResource(R.drawable.background_tab);
            nearest.setBackgroundResource(R.drawable.background_tab);
            favorite.setBackgroundResource(R.drawable.background_tab);
            terminal.setBackgroundResource(R.drawable.background_tab);
            setBusStopSelectionRefreshBySwipeEnabled(false);

            mapContainer.setVisibility(View.GONE);
            loadingMessage.setVisibility(View.GONE);
            noLocationServiceMessage.setVisibility(View.GONE);
            refreshLocationButton.setVisibility(View.GONE);

            switch (busStopFilterChoice) {
                case FILTER_RECENT:
                    recent.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
                case FILTER_FAVORITE:
                    favorite.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
                case FILTER_TERMINAL:
                    terminal.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
                case FILTER_NEAREST:
                    nearest.setBackgroundResource(R.drawable.background_tab_selected);
                    refreshLocationButton.setVisibility(View.VISIBLE);
                    setBusStopSelectionRefreshBySwipeEnabled(true);

                    final BusArrivalFragment fragment = this;
                    // Set again each time the nearest tab is chosen, replacing the earlier
                    // listener. A tap flashes progress, spins the button for 500 ms with clicks
                    // blocked, expands the map and reloads it once expanded, then clears the
                    // search.
                    refreshLocationButton.setOnClickListener(v -> {
                        fragment.flashBusStopSelectionProgress();
                        refreshLocationButton.setClickable(false);

                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, refreshLocationButton.getWidth() / 2, refreshLocationButton.getHeight() / 2);
                        anim.setDuration(500);
                        anim.setRepeatCount(0);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                refreshLocationButton.setClickable(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        refreshLocationButton.startAnimation(anim);
                        expandMap(getView(), () -> refreshNearbyMap());
                        keywords.setText("");
                        keywords.clearFocus();

                        Analytics.trackRefreshEvent("Refresh Stops", "By Button");
                    });

                    // The map shows only when tracking is on, the location service is available
                    // and the map preference is set; with the service off, the no-location message
                    // shows instead. The loading message stays until the map first loads.
                    if (!Preferences.isLocationTrackingEnabled(getContext())) {
                        mapContainer.setVisibility(View.GONE);
                    } else if (!LocationHelper.isLocationServiceAvailable(getContext())) {
                        noLocationServiceMessage.setVisibility(View.VISIBLE);
                    } else if (!Preferences.isShowNearbyBusStopMap(getContext())) {
                        mapContainer.setVisibility(View.GONE);
                    } else {
                        mapContainer.setVisibility(View.VISIBLE);
                        resetMap(getView());
                        if (!nearbyMapLoaded) {
                            loadingMessage.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Creates or reuses the child map fragment and redraws the nearby stops once the map is ready.
     * The work runs 200 ms later and checks the view again, since it may be gone by then. A newly
     * created map starts at the cached location, zoom 15.5, with the device's bearing.
     */
    private void refreshNearbyMap() {
        Runnable run = () -> {
            if (getView() == null) return;
            try {
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                Location location = LocationHelper.getCachedLatestLocation(getContext());
                LatLng cameraLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                List<BusStop> nearestBusStops = Preferences.populateBusStopsWithFavoriteTitle(getContext(), DataMall.findNearestBusStops(getContext(), location, true), true);

                if (mapFragment == null) {
                    CameraPosition camera = new CameraPosition.Builder()
                            .target(cameraLatLng)
                            .bearing(OrientationHelper.getOrientationAngle())
                            .zoom(15.5f)
                            .build();
                    mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
                    getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
                    nearbyMapLoaded = false;
                }

                // bounds cover the nearest bus stop plus an extra 100m
                int extra = 100;
                // geofence is a radius in metres, as the comment above says. For example, a
                // nearest stop 250 m away gives 350, and only stops within that distance join the
                // bounds builder. With no nearby stops, the configured range is used.
                int geofence;
                if (!nearestBusStops.isEmpty()) {
                    BusStop nearestBusStop = nearestBusStops.get(0);
                    geofence = LocationHelper.computeDistance(location, nearestBusStop.getLatitude(), nearestBusStop.getLongitude()) + extra;
                } else {
                    geofence = Configurations.getNearbyBusStopsDistanceRange();
                }
                // Marks the map as loaded, hides the loading text and sets the listeners. Each
                // call sets them again, replacing the previous ones.
                mapFragment.getMapAsync(googleMap -> {
                    try {
                        nearbyMapLoaded = true;
                        final View contentView = getView();
                        if (contentView != null) {
                            contentView.findViewById(R.id.loading_msg).setVisibility(View.GONE);
                        }

                        UiSettings uiSettings = googleMap.getUiSettings();
                        uiSettings.setMapToolbarEnabled(false);
                        googleMap.setInfoWindowAdapter(new BusStopInfoWindowAdapter((SingBusActivity) getActivity()));
                        // Redraws from scratch once the map has loaded: clear, choose titles from
                        // the zoom, add the stop markers and the own-location marker, then animate
                        // to zoom 17 at the user's position.
                        googleMap.setOnMapLoadedCallback(() -> {
                            try {
                                Activity context = getActivity();
                                if (context == null) return;

                                googleMap.clear();
                                isMarkerShowingTitle = googleMap.getCameraPosition().zoom >= 14.0f;

                                LatLngBounds.Builder mapBoundBuilder = new LatLngBounds.Builder();
                                float markerZIndex = 0f;
                                // Walks the list from last to first with a rising z-index, so the
                                // first stop in the list is drawn on top. With three stops, index
                                // 2 gets z 0 and index 0 gets z 2. Stops whose latitude and
                                // longitude are both zero are skipped.
                                for (int i = nearestBusStops.size() - 1; i >= 0; i--) {
                                    BusStop busStop = nearestBusStops.get(i);
                                    if (busStop.getLatitude() == 0 && busStop.getLongitude() == 0) continue;

                                    LatLng busStopLatLng = new LatLng(busStop.getLatitude(), busStop.getLongitude());
                                    Bitmap busStopIcon = busStop.generateBusStopMarkerBitmap(context, "+", isMarkerShowingTitle);
                                    Marker busStopMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(busStopLatLng)
                                            .anchor(.5f, .5f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(busStopIcon)));
                                    busStopMarker.setTag(busStop);
                                    busStopMarker.setZIndex(markerZIndex++);

                                    if (LocationHelper.computeDistance(location, busStop.getLatitude(), busStop.getLongitude()) <= geofence) {
                                        mapBoundBuilder.include(busStopLatLng);
                                    }
                                }
                                // add own location marker
                                Bitmap busStopIcon = BitmapHelper.getBitmap(context, R.mipmap.people_shadow, 32, 32);
                                Marker busStopMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(cameraLatLng)
                                        .anchor(.5f, .5f)
                                        .icon(BitmapDescriptorFactory.fromBitmap(busStopIcon)));
                                // The tag is a string, not a BusStop, so the info window click
                                // listener ignores this marker.
                                busStopMarker.setTag(context.getString(R.string.msg_you_are_here));
                                // Opens the "you are here" info window as soon as the marker is
                                // added.
                                busStopMarker.showInfoWindow();
                                mapBoundBuilder.include(cameraLatLng);

                                CameraPosition pos = new CameraPosition.Builder()
                                        .target(cameraLatLng)
                                        .bearing(OrientationHelper.getOrientationAngle())
                                        .zoom(17f)
                                        .build();

                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        // do nothing
                                    }

                                    @Override
                                    public void onFinish() {
                                        // do nothing
                                    }
                                });
                            } catch (Exception ex) {
                                Analytics.trackException(ex);
                            }
                        });
                        // Idle and move both rebuild the markers only when the zoom crosses 14;
                        // pinching from 13.5 to 14.0, for example, switches to titled markers. The
                        // flag is updated before the rebuild, so later move events during the same
                        // gesture do not rebuild again.
                        googleMap.setOnCameraIdleListener(() -> {
                            boolean titleEnabled = googleMap.getCameraPosition().zoom >= 14.0f;
                            if (titleEnabled && !isMarkerShowingTitle || !titleEnabled && isMarkerShowingTitle) {
                                isMarkerShowingTitle = titleEnabled;
                                createMarkers(googleMap, titleEnabled);
                            }
                        });
                        googleMap.setOnCameraMoveListener(() -> {
                            boolean titleEnabled = googleMap.getCameraPosition().zoom >= 14.0f;
                            if (titleEnabled && !isMarkerShowingTitle || !titleEnabled && isMarkerShowingTitle) {
                                isMarkerShowingTitle = titleEnabled;
                                createMarkers(googleMap, titleEnabled);
                            }
                        });
                        // Only user gestures expand the map; camera moves made by code, such as
                        // animateCamera above, do not.
                        googleMap.setOnCameraMoveStartedListener(reason -> {
                            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                                expandMap(getView(), null);
                            }
                        });
                        // Only markers tagged with a BusStop respond. A different current stop is
                        // pushed to navigation history first so back can return to it. The stop is
                        // then shown in arrivals and marked as a manual pick, as in showBusStop.
                        googleMap.setOnInfoWindowClickListener(marker -> {
                            if (marker.getTag() instanceof BusStop) {
                                BusStop busStop = (BusStop) marker.getTag();
                                if (getBusStop() != null && !getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
                                    NavigationHistory.push(BusArrivalFragment.this);
                                }
                                switchView(VIEW_BUS_ARRIVAL, false);
                                setBusStop(busStop, false, true);
                                if (isAnimatingLocateButtonTrackingInProgress()) {
                                    endAnimatingLocateButtonTracking();
                                }
                                trackingModel.onManualSelectBusStop();
                                if (isAnimatingLocateButtonTrackingInProgress()) {
                                    endAnimatingLocateButtonTracking();
                                }
                                Analytics.trackPickBusStopEvent("Arrival/Map");
                            }
                        });
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
            } catch (Exception ex) {
                Analytics.trackException(ex);
            }
        };
        new Handler().postDelayed(run, 200L);
    }

    /**
     * Rebuilds every marker with or without titles after a zoom change crosses 14. It reloads the
     * nearest stops from the latest cached location, so the markers follow the user's current
     * position. Unlike the map-loaded callback, it neither moves the camera nor collects bounds.
     */
    private void createMarkers(GoogleMap googleMap, boolean isTitleEnabled) {
        Activity context = getActivity();
        Location location = LocationHelper.getCachedLatestLocation(getContext());
        LatLng cameraLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        List<BusStop> nearestBusStops = Preferences.populateBusStopsWithFavoriteTitle(getContext(), DataMall.findNearestBusStops(getContext(), location, true), true);
        googleMap.clear();
        float markerZIndex = 0f;
        for (int i = nearestBusStops.size() - 1; i >= 0; i--) {
            BusStop busStop = nearestBusStops.get(i);
            if (busStop.getLatitude() == 0 && busStop.getLongitude() == 0) continue;

            LatLng busStopLatLng = new LatLng(busStop.getLatitude(), busStop.getLongitude());
            Bitmap busStopIcon = busStop.generateBusStopMarkerBitmap(context, "+", isTitleEnabled);
            Marker busStopMarker = googleMap.addMarker(new MarkerOptions()
                    .position(busStopLatLng)
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(busStopIcon)));
            busStopMarker.setTag(busStop);
            busStopMarker.setZIndex(markerZIndex++);
        }
        // add own location marker
        Bitmap busStopIcon = BitmapHelper.getBitmap(context, R.mipmap.people_shadow, 32, 32);
        Marker busStopMarker = googleMap.addMarker(new MarkerOptions()
                .position(cameraLatLng)
                .anchor(.5f, .5f)
                .icon(BitmapDescriptorFactory.fromBitmap(busStopIcon)));
        busStopMarker.setTag(context.getString(R.string.msg_you_are_here));
        busStopMarker.showInfoWindow();
    }

    /**
     * Runs the current tab's query again, on the calling thread, after a favorite edit so that
     * titles and the favorites list reflect it. On the favorite tab, the no-favorite message
     * follows the adapter's count. On the nearest tab, only the location message is updated.
     */
    public void refreshBusStopListForFavoriteChange() {
        try {
            final View view = getView();
            if (view == null) return;
            ListView listView = view.findViewById(R.id.search_result);
            BusStopListAdapter adapter = (BusStopListAdapter) listView.getAdapter();
            Location location = Preferences.isLocationTrackingEnabled(getContext()) ? LocationHelper.getCachedLatestLocation(getActivity()) : null;
            EditText editText = view.findViewById(R.id.search_keywords);
            String k = editText.getText().toString().trim();
            List<BusService> busServices = Preferences.isSearchBusServicesInBusArrival(getContext()) ? DataMall.searchBusServices(getContext(), k, true) : new ArrayList<>();
            List<BusStop> busStops = retrieveBusStops(k, location);
            adapter.setBusStopList(busStops, busServices, getReferrer(), k);
            listView.invalidateViews();
            if (busStopFilterChoice == FILTER_FAVORITE) {
                View noFavoriteMessage = view.findViewById(R.id.no_favorite_message);
                if (adapter.getCount() == 0) {
                    noFavoriteMessage.setVisibility(View.VISIBLE);
                } else {
                    noFavoriteMessage.setVisibility(View.GONE);
                }
            } else if (busStopFilterChoice == FILTER_NEAREST) {
                View noLocationServiceMessage = view.findViewById(R.id.no_loc_service_message);
                if (!LocationHelper.isLocationServiceAvailable(getActivity())) {
                    noLocationServiceMessage.setVisibility(View.VISIBLE);
                } else {
                    noLocationServiceMessage.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Returns the stops for busStopFilterChoice. Recent, nearest and terminal results get favorite
     * titles with true, and search results with false. The favorite list is read directly, with -1
     * as its third argument. The keyword k is used only by search. Nearest gives an empty list
     * when the location service is off, as does a missing activity or an unknown choice.
     */
    private List<BusStop> retrieveBusStops(String k, Location location) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (busStopFilterChoice == FILTER_RECENT) {
                return Preferences.populateBusStopsWithFavoriteTitle(activity, Preferences.getRecentBusStops(activity, location), true);
            } else if (busStopFilterChoice == FILTER_NEAREST) {
                if (LocationHelper.isLocationServiceAvailable(activity)) {
                    return Preferences.populateBusStopsWithFavoriteTitle(activity, DataMall.findNearestBusStops(activity, location, true), true);
                } else {
                    return new ArrayList<>();
                }
            } else if (busStopFilterChoice == FILTER_FAVORITE) {
                return Preferences.getFavoriteBusStops(activity, location, -1);
            } else if (busStopFilterChoice == FILTER_TERMINAL) {
                return Preferences.populateBusStopsWithFavoriteTitle(activity, DataMall.getBusTerminals(activity, location), true);
            } else if (busStopFilterChoice == FILTER_SEARCH) {
                return Preferences.populateBusStopsWithFavoriteTitle(activity, DataMall.searchBusStops(activity, k, location), false);
            }
        }
        return new ArrayList<>();
    }

    public BusStop getBusStop() {
        return busStop;
    }

    /**
     * Shows a stop picked outside the map and tracking paths, such as a result row. Null is logged
     * and ignored. When history is kept, a different current stop is pushed first. Arrivals then
     * show without resuming tracking, the stop is set, and the tracking model is told the pick was
     * manual.
     */
    public void showBusStop(BusStop busStop, boolean isKeepNavigationHistory) {
        if (busStop == null) {
            Logger.error("#: null bus stop");
            return;
        }
        Logger.debug("#: bus stop: %s", busStop.getBusStopId());
        if (isKeepNavigationHistory && getBusStop() != null && !getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
            NavigationHistory.push(this);
        }
        switchView(VIEW_BUS_ARRIVAL, false);
        setBusStop(busStop, false, true);
        trackingModel.onManualSelectBusStop();
    }

    /**
     * Only stores the stop; onShow shows it. The stop must be non-null, because its id is logged
     * here.
     */
    public void showBusStopOnResume(BusStop busStop) {
        Logger.debug("#: bus stop to show on resume: %s", busStop.getBusStopId());
        busStopToShowOnResume = busStop;
    }

    /**
     * Pushes history, forces setBusStop even though it is a new stop, and marks the pick as
     * manual. Returns true only when a current stop exists and DataMall finds an opposite stop.
     */
    public boolean switchToOppositeBusStop() {
        BusStop currentBusStop = getBusStop();
        if (currentBusStop != null) {
            BusStop oppositeBusStop = DataMall.findOppositeBusStopOrNull(getActivity(), currentBusStop.getBusStopId());
            if (oppositeBusStop != null) {
                NavigationHistory.push(BusArrivalFragment.this);
                setBusStop(oppositeBusStop, true, true);
                trackingModel.onManualSelectBusStop();
                return true;
            }
        }
        return false;
    }

    public boolean isBusTerminalView() {
        // Used by the road index option to decide the bus direction for non-directional services.
        return getBusStop() != null && DataMall.isBusTerminal(getActivity(), getBusStop().getBusStopId());
    }

    public void setTrackingModel(String trackingMode) {
        // Passes the mode straight to the tracking model.
        trackingModel.setTrackingModel(trackingMode);
    }

    // force = true, to enforce this method update view
    private void setBusStop(BusStop busStop, boolean force, boolean isSmartArrivalViewEnabled) {
        // Main path for changing the shown stop. Without force, the same id only restarts
        // refreshing (pause, then resume) and returns. Otherwise the stop is saved as previous and
        // recent, and refreshing is paused while the header, favorite state, arrival view and
        // adapter are rebuilt, then resumed. A null stop or a missing view returns early.
        try {
            if (!force && getBusStop() != null && busStop != null && getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
                Logger.debug("#: skipped due to same bus stop id: %s", busStop.getBusStopId());
                refreshModel.pause();
                refreshModel.resume();
                return;
            }

            if (busStop == null) return;
            View contentView = getView();
            if (contentView == null) return;
            Logger.debug("#: bus stop id: %s", busStop.getBusStopId());

            // The field keeps the BusStop inside a FavoriteBusStop, while the rest of this method
            // reads from the object that was passed in.
            this.busStop = busStop instanceof FavoriteBusStop ? ((FavoriteBusStop) busStop).getBusStop() : busStop;
            Preferences.setPreviousBusStopId(getActivity(), busStop.getBusStopId());
            Preferences.registerRecentBusStop(getActivity(), busStop.getBusStopId());
            // Paused before the rebuild. The inner try makes sure the resume at the end still runs
            // if the rebuild throws.
            refreshModel.pause();

            try {
                final TextView busStopTitle = contentView.findViewById(R.id.bus_stop_title);
                final TextView busStopId = contentView.findViewById(R.id.bus_stop_id);
                final TextView road = contentView.findViewById(R.id.road);

                busStopTitle.setText(busStop.getTitle());
                busStopId.setText(busStop.getBusStopId());
                road.setText(busStop.getRoad());

                setFavoriteBusStopInfo(Preferences.getFavorite(getActivity(), busStop.getBusStopId()));

                if (isSmartArrivalViewEnabled) {
                    try {
                        // "smart" picks queue when the stop has selected service numbers and list
                        // when it has none, stop by stop. It writes the field directly, so the
                        // view saved by setArrivalView is not changed.
                        if ("smart".equals(Preferences.getStartupBusArrivalView(getContext()))) {
                            this.arrivalView = Preferences.getFavoriteBusStopServiceNumbers(getContext(), busStop.getBusStopId()).isEmpty()
                                    ? ARRIVAL_VIEW_LIST
                                    : ARRIVAL_VIEW_QUEUE;
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                }

                BusArrivalBaseAdapter adapter = arrivalView == ARRIVAL_VIEW_LIST ? listAdapter : queueAdapter;
                busArrivalListView.setAdapter(adapter);
                adapter.setBusStop(busStop, Preferences.getFavoriteBusStopServiceNumbers(getContext(), busStop.getBusStopId()));
                // The filter button appears only when the new adapter allows filtering. Its icon
                // shows the show-all state when the filter is on and the hide state otherwise.
                if (adapter.isFilterEnabled()) {
                    filterButton.setBackgroundResource(adapter.isFilterOn() ? R.drawable.button_show : R.drawable.button_hide);
                    filterButton.setVisibility(View.VISIBLE);
                } else {
                    filterButton.setVisibility(View.GONE);
                }

                refreshBusArrivalView();
                // Posted so focus and the jump to the top act after the list has laid out the new
                // stop's rows.
                busArrivalListView.post(() -> {
                    try {
                        busArrivalListView.requestFocusFromTouch();
                        busArrivalListView.setSelectionAfterHeaderView();
                        busArrivalListView.requestFocus();
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }

                });

            } catch (Exception ex) {
                Analytics.trackException(ex);
            }

            refreshModel.resume();
        } catch (final Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Builds the popup menu from the adapter's abilities and the button preferences. Options
     * already offered by toolbar buttons (filter, view, refresh) are left out. "Set as home" is
     * offered only when arrivals is not already the startup screen. Tracking is paused while the
     * menu is open.
     */
    public void showMoreOptions() {
        Logger.debug("#: showing more options..");
        ArrayList<PopupOption> options = new ArrayList<>();
        final Context context = getContext();
        final PopupOptionDialog dialog = new PopupOptionDialog(context, options, null);
        // The current adapter is used through Filterable for the filter checks below.
        final Filterable adapter = (Filterable) busArrivalListView.getAdapter();
        if (adapter.isFilterApplicable()) {
            String selectServicesText = getContext().getString(R.string.action_select_services);
            // Saves the new service selection for this stop, then forces a reload so the adapter
            // rebinds with it and "smart" view can switch.
            Runnable selectServicesAction = () -> {
                dialog.dismiss();
                SelectBusServicesDialog select = new SelectBusServicesDialog(getActivity(), getBusStop().getBusStopId(), Preferences.getFavoriteBusStopServiceNumbers(getActivity(), getBusStop().getBusStopId()), list -> {
                    Preferences.setFavoriteBusStopServiceNumbers(getActivity(), getBusStop().getBusStopId(), list);
                    reloadBusArrivalView();
                    trackingModel.resumeBusStopTracking();
                });
                select.show();
            };

            PopupOption selectServiceOption = new PopupOption(selectServicesText, R.drawable.button_select, selectServicesAction);
            options.add(selectServiceOption);
        }

        // The menu offers the filter toggle only when its toolbar button is hidden by preference
        // and the adapter allows filtering.
        if (!Preferences.isShowFilterButtonInArrival(getContext()) && adapter.isFilterEnabled()) {
            String showFilterText = adapter.isFilterOn() ? getContext().getString(R.string.action_show_all_services) : getContext().getString(R.string.action_show_selected_services);
            int showFilterIconResId = adapter.isFilterOn() ? R.drawable.button_show : R.drawable.button_hide;
            Runnable showFilterAction = () -> {
                dialog.dismiss();
                adapter.toggleFilter();
                refreshButtons();
                Analytics.trackServiceSelectionEvent(adapter.isFilterOn() ? "Show All" : "Show Selected", "By More Options");
                trackingModel.resumeBusStopTracking();
            };
            PopupOption showFilterOption = new PopupOption(showFilterText, showFilterIconResId, showFilterAction);
            options.add(showFilterOption);
        }

        // The list or queue switch appears in the menu only when the view button is hidden, and
        // offers the view that is not current.
        if (!Preferences.isShowViewButtonInArrival(getContext())) {
            if (getArrivalView() == ARRIVAL_VIEW_LIST) {
                String switchViewText = getContext().getString(R.string.action_switch_queue_view);
                Runnable switchViewAction = () -> {
                    dialog.dismiss();
                    setArrivalView(ARRIVAL_VIEW_QUEUE);
                    Analytics.trackSwitchArrivalView("List", "By More Options");
                    trackingModel.resumeBusStopTracking();
                };
                PopupOption switchViewOption = new PopupOption(switchViewText, R.drawable.button_view_queue, switchViewAction);
                options.add(switchViewOption);
            } else {
                String switchViewText = getContext().getString(R.string.action_switch_list_view);
                Runnable switchViewAction = () -> {
                    dialog.dismiss();
                    setArrivalView(ARRIVAL_VIEW_LIST);
                    Analytics.trackSwitchArrivalView("Queue", "By More Options");
                    trackingModel.resumeBusStopTracking();
                };

                PopupOption switchViewOption = new PopupOption(switchViewText, R.drawable.button_view_list, switchViewAction);
                options.add(switchViewOption);
            }
        }

        String roadIndexText = getContext().getString(R.string.action_view_services_by_road_index);
        Runnable roadIndexAction = () -> {
            dialog.dismiss();
            // Tracking is paused only in "continuous" mode, and the dismiss listener resumes it
            // only in that mode.
            if ("continuous".equals(trackingModel.getTrackingModel())) {
                trackingModel.pauseBusStopTracking();
            }
            RoadIndexDialog roadIndex = new RoadIndexDialog(this, getBusStop());
            roadIndex.setOnBusServiceSelectedListener(busService -> {
                BusStop currentBusStop = getBusStop();
                // Directional services carry their own direction. For the others, DataMall works
                // it out from this stop, the non-directional service number and whether this is a
                // terminal.
                BusServiceInfoDialog.newInstance(currentBusStop, busService, busService.isDirectional() ? busService.getDirection() : DataMall.getBusDirection(getContext(), currentBusStop.getBusStopId(), busService.getNonDirectionalServiceNumber(), isBusTerminalView()), busService.getVisit(), false,   false, true, true, false, true, BusServiceInfoDialog.REFERRER_BUS_ARRIVAL_ROAD_INDEX).show(getActivity().getSupportFragmentManager(), "BusServiceInfoDialog");

            });
            roadIndex.setOnDismissListener(dialogInterface -> {
                if ("continuous".equals(trackingModel.getTrackingModel())) {
                    trackingModel.resumeBusStopTracking();
                }
            });
            roadIndex.show();
        };
        PopupOption roadIndexOption = new PopupOption(roadIndexText, R.drawable.button_road_index, roadIndexAction);
        options.add(roadIndexOption);

        String streetViewText = getContext().getString(R.string.action_street_view);
        Runnable streetViewAction = () -> {
            dialog.dismiss();
            // Tracking resumes before the street view is opened, and nothing opens without a
            // current stop.
            trackingModel.resumeBusStopTracking();
            BusStop busStop = getBusStop();
            if (busStop != null) {
                PackageHelper.openStreetView(getActivity(), busStop.getLatitude(), busStop.getLongitude());
                Analytics.trackBusStopStreetViewEvent("Arrival");
            }
        };
        PopupOption streetViewOption = new PopupOption(streetViewText, R.drawable.button_streetview, streetViewAction);
        options.add(streetViewOption);

        String directionText = getContext().getString(R.string.action_navigate_to_bus_stop);
        Runnable directionAction = () -> {
            dialog.dismiss();
            trackingModel.resumeBusStopTracking();
            BusStop busStop = getBusStop();
            if (busStop != null) {
                PackageHelper.openDirectionToLocation(getActivity(), busStop.getLatitude(), busStop.getLongitude());
                Analytics.trackNavigateToBusStopEvent();
            }
        };
        PopupOption directionOption = new PopupOption(directionText, R.drawable.button_get_direction, directionAction);
        options.add(directionOption);

        String addToJourneyText = getString(R.string.action_add_to_journey);
        // When some journeys do not yet contain this stop, the user picks one of them. Otherwise a
        // new journey is created and the stop added to it. Either way, preferences sync, the
        // journeys screen reloads on that journey and is displayed. With no stop, tracking just
        // resumes.
        Runnable addToJourneyAction = () -> {
            dialog.dismiss();
            if (busStop == null) {
                trackingModel.resumeBusStopTracking();
                return;
            }

            if (!Journey.getJourneysNotContainingBusStop(getContext(), busStop.getBusStopId()).isEmpty()) {
                AddBusStopToJourneyDialog addJourneyDialog = new AddBusStopToJourneyDialog(getContext(), busStop.getBusStopId(), externalId -> {
                    ((SingBusActivity) getActivity()).getPreferenceSynchronizer().syncToGoogleDrive();
                    ((SingBusActivity) getActivity()).getJourneysFragment().reload(externalId);
                    ((SingBusActivity) getActivity()).displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, SingBusActivity.VIEW_CURRENT, true);
                });
                addJourneyDialog.show();
            } else {
                AddJourneyDialog addJourney = new AddJourneyDialog(getContext(), externalId -> {
                    // The new journey is read back by its external id, given this stop, and saved.
                    Journey journey = Journey.getJourney(getContext(), externalId);
                    journey.addBusStop(busStop.getBusStopId());
                    Journey.updateJourney(getContext(), journey);
                    ((SingBusActivity) getActivity()).getPreferenceSynchronizer().syncToGoogleDrive();
                    ((SingBusActivity) getActivity()).getJourneysFragment().reload(externalId);
                    ((SingBusActivity) getActivity()).displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, SingBusActivity.VIEW_CURRENT, true);
                });
                addJourney.show();
            }
        };
        PopupOption addToJourneyOption = new PopupOption(addToJourneyText, R.drawable.button_journey, addToJourneyAction);
        options.add(addToJourneyOption);

        String legendText = getContext().getString(R.string.action_legend);
        Runnable legendAction = () -> {
            dialog.dismiss();
            trackingModel.resumeBusStopTracking();
            new LegendDialog(getContext()).show();
        };
        PopupOption legendOption = new PopupOption(legendText, R.drawable.button_legend, legendAction);
        options.add(legendOption);

        // The menu offers a refresh option only when the refresh button is hidden by preference.
        if (!Preferences.isShowRefreshButtonInArrival(getContext())) {
            String refreshText = getContext().getString(R.string.tooltip_refresh_timings);
            Runnable refreshAction = () -> {
                dialog.dismiss();
                trackingModel.resumeBusStopTracking();
                refreshModel.refreshTimings(false, true, null, true);
            };
            PopupOption refreshOption = new PopupOption(refreshText, R.drawable.button_refresh, refreshAction);
            options.add(refreshOption);
        }

        String selectButtonsText = getContext().getString(R.string.action_select_buttons);
        Runnable selectButtonsAction = () -> {
            dialog.dismiss();
            trackingModel.resumeBusStopTracking();
            // The buttons dialog calls refreshButtons when it finishes, so toolbar visibility
            // follows the new choice.
            new SelectButtonsDialog(getContext(), () -> refreshButtons()).show();
        };

        PopupOption selectButtonsOption = new PopupOption(selectButtonsText, R.drawable.button_select_buttons, selectButtonsAction);
        options.add(selectButtonsOption);

        // Choosing this option saves arrivals as the startup screen and rebuilds the navigation
        // menu.
        if (!"bus_arrival".equals(Preferences.getStartupScreen(getContext()))) {
            String useAsHomeText = getContext().getString(R.string.menu_set_as_home_screen);
            Runnable useAsHomeAction = () -> {
                dialog.dismiss();
                trackingModel.resumeBusStopTracking();
                try {
                    Preferences.setStartupScreen(getContext(), "bus_arrival");
                    ((SingBusActivity) getActivity()).buildNavigationMenu();
                    SnackbarHelper.show(getActivity(), getContext().getString(R.string.msg_bus_arr_set_as_home_screen));
                } catch (Exception e) {
                    Analytics.trackException(e);
                }
            };
            PopupOption useAsHomeOption = new PopupOption(useAsHomeText, R.mipmap.button_home, useAsHomeAction);
            options.add(useAsHomeOption);
        }

        String cancelText = getContext().getString(R.string.action_cancel);
        Runnable cancelAction = () -> {
            trackingModel.resumeBusStopTracking();
            dialog.dismiss();
        };

        // Cancel is added last, with -1 as its icon id.
        PopupOption cancelOption = new PopupOption(cancelText, -1, cancelAction);
        options.add(cancelOption);
        // Tracking pauses just before the menu shows; cancel and most options resume it.
        trackingModel.pauseBusStopTracking();
        dialog.show();
    }

    public int getCurrentView() {
        return currentView;
    }

    /**
     * Moves between the arrival and selection panels with animations. A call for the current view
     * only resumes tracking, and only for arrivals with tracking asked. Going to arrivals turns
     * the navigation menu and menu button back on after the slide, then resumes tracking if asked.
     * Going to selection pauses tracking, turns navigation off, stops a refresh spin, reloads the
     * nearby map and picks the first tab from preferences. currentView changes even when there is
     * no view.
     */
    public void switchView(int newView, boolean isEnableTracking) {
        try {
            if (currentView == newView) {
                if (newView == VIEW_BUS_ARRIVAL && isEnableTracking) {
                    trackingModel.resumeBusStopTracking();
                }
                return;
            }

            this.currentView = newView;
            SingBusActivity activity = (SingBusActivity) getActivity();
            View contentView = getView();

            if (contentView == null) {
                if (newView == VIEW_BUS_ARRIVAL && isEnableTracking) {
                    trackingModel.resumeBusStopTracking();
                    return;
                }
            } else {
                final View topDisplayPanel = contentView.findViewById(R.id.top_display_panel);
                final View topSearchPanel = contentView.findViewById(R.id.top_search_panel);
                final View displayPanel = contentView.findViewById(R.id.display_panel);
                final View searchPanel = contentView.findViewById(R.id.search_panel);

                if (newView == VIEW_BUS_ARRIVAL) {
                    AnimationHelper.slideUp(getContext(), searchPanel, () -> {
                        activity.enableNavigationMenu();
                        menuButton.setClickable(true);
                        if (isEnableTracking) {
                            trackingModel.resumeBusStopTracking();
                        }
                    });
                    AnimationHelper.appear(getContext(), topDisplayPanel);
                    AnimationHelper.disappear(getContext(), topSearchPanel);
                    displayPanel.setVisibility(View.VISIBLE);
                } else if (newView == VIEW_BUS_STOP_SELECTION) {
                    trackingModel.pauseBusStopTracking();
                    activity.disableNavigationMenu();
                    menuButton.setClickable(false);
                    // Stops any refresh-button spin that is still running.
                    if (refreshButton.getAnimation() != null) {
                        refreshButton.getAnimation().cancel();
                        refreshButton.clearAnimation();
                    }

                    AnimationHelper.slideDown(getContext(), searchPanel,
                            () -> displayPanel.setVisibility(View.GONE)

                    );
                    AnimationHelper.appear(getContext(), topSearchPanel);
                    AnimationHelper.disappear(getContext(), topDisplayPanel);
                    refreshNearbyMap();

                    // "nearby" falls back to favorite or recent when tracking is off, as in
                    // onCreate. Any unrecognised value picks nearest even without tracking.
                    switch (Preferences.getBusStopPreloadSelection(activity)) {
                        case "nearby":
                            if (Preferences.isLocationTrackingEnabled(getContext())) {
                                setBusStopFilterChoice(BusArrivalFragment.FILTER_NEAREST);
                            } else {
                                if (Preferences.getFavoriteBusStopsAsString(getContext()).isEmpty()) {
                                    setBusStopFilterChoice(BusArrivalFragment.FILTER_RECENT);
                                } else {
                                    setBusStopFilterChoice(BusArrivalFragment.FILTER_FAVORITE);
                                }
                            }
                            break;
                        case "favorite":
                            setBusStopFilterChoice(BusArrivalFragment.FILTER_FAVORITE);
                            break;
                        case "recent":
                            setBusStopFilterChoice(BusArrivalFragment.FILTER_RECENT);
                            break;
                        default:
                            setBusStopFilterChoice(BusArrivalFragment.FILTER_NEAREST);
                            break;
                    }
                    EditText keywords = contentView.findViewById(R.id.search_keywords);
                    keywords.setText("");
                    keywords.clearFocus();
                }
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Connects tracking events to this fragment. Locating starts the header spinner, located or
     * updated stops go through setBusStop, and tracking mode reports restyle the locate button.
     */
    private BusStopTrackingModel createBusStopTrackingModel() {
        return new BusStopTrackingModel(getContext(), new BusStopTrackingModel.BusStopTrackingModelListener() {
            @Override
            public void onLocatingBusStop() {
                Logger.debug("#: start locating bus stop..");
                startAnimatingBusStopRefresh();
            }

            @Override
            public void onBusStopLocated(BusStop busStop) {
                if (busStop != null) {
                    Logger.debug("#: bus stop located: %s", busStop.getBusStopId());
                    if (getBusStop() != null && !getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
                        NavigationHistory.push(BusArrivalFragment.this);
                    }
                    setBusStop(busStop, false, true);
                }
                endAnimatingBusStopRefresh();
            }

            @Override
            public void updateBusStop(BusStop busStop) {
                if (busStop != null) {
                    // set default bus stop
                    if (getBusStop() == null) {
                        Logger.debug("#: setting initial bus stop: %s", busStop.getBusStopId());
                        setBusStop(busStop, false, true);
                    } else
                        // set different bus stop
                        if (!getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
                            Logger.debug("#: updating bus stop: %s", busStop.getBusStopId());
                            startAnimatingBusStopRefresh();
                            setBusStop(busStop, false, true);
                            endAnimatingBusStopRefresh();
                        } else {
                            Logger.debug("#: no change to current bus stop: %s", busStop.getBusStopId());
                        }
                }
            }

            @Override
            public void updateLocateButton(String trackingModel, boolean isCloseToBusStop) {
                if (getView() != null) {
                    switch (trackingModel) {
                        case "manual":
                        case "per_view":
                            if (isAnimatingLocateButtonTrackingInProgress()) {
                                endAnimatingLocateButtonTracking();
                            }
                            locateButton.setBackgroundResource(R.drawable.button_locate);
                            break;
                        case "continuous":
                            Logger.debug("#: auto locate button: enabled: %s", isCloseToBusStop);
                            if (!isCloseToBusStop) {
                                if (isAnimatingLocateButtonTrackingInProgress()) {
                                    endAnimatingLocateButtonTracking();
                                }
                            }
                            locateButton.setBackgroundResource(isCloseToBusStop ? R.mipmap.autolocate_enabled : R.mipmap.autolocate_disabled);
                            if (isCloseToBusStop) {
                                if (!isAnimatingLocateButtonTrackingInProgress()) {
                                    startAnimatingLocateButtonTracking();
                                }
                            }
                            break;
                    }
                } else {
                    Logger.warn("#: ignoring button refresh as view have not been created.");
                }
            }
        });
    }

    /**
     * Starts the header spinner and records its earliest end time.
     */
    private void startAnimatingBusStopRefresh() {
        final View contentView = getView();
        if (contentView == null) return;
        SwipeRefreshLayout refreshLayout = contentView.findViewById(R.id.bus_stop_refresh_layout);
        refreshLayout.setRefreshing(true);
        busStopRefreshEndTime = System.currentTimeMillis() + 1000L;
    }

    /**
     * Stops the spinner no earlier than busStopRefreshEndTime. If the lookup took 300 ms, the stop
     * is posted 700 ms later on the main looper; if that time has passed, it stops at once.
     * Exceptions in the delayed stop are ignored.
     */
    private void endAnimatingBusStopRefresh() {
        View contentView = getView();
        if (contentView != null) {
            final SwipeRefreshLayout refreshLayout = contentView.findViewById(R.id.bus_stop_refresh_layout);
            if (refreshLayout.isRefreshing()) {
                long delay = busStopRefreshEndTime - System.currentTimeMillis();
                Logger.debug("#: interval to end animation: %dms", delay);
                if (delay > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            refreshLayout.setRefreshing(false);
                        } catch (Exception ex) {
                        }
                    }, delay);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    }

    private boolean isAnimatingLocateButtonTrackingInProgress() {
        return animateTrackingInProgress;
    }

    /**
     * Starts a pulse with no end of its own. Fade-out waits 500 ms and then runs for 1000 ms, and
     * its end starts fade-in, whose end starts fade-out again, so one cycle lasts 2 × (500 + 1000)
     * = 3000 ms. Any running animation is cancelled first. The flag is set before starting, so the
     * first end callback keeps the loop going.
     */
    private void startAnimatingLocateButtonTracking() {
        try {
            Logger.debug("#: invoked");
            if (getView() == null) {
                Logger.debug("#: view is null, aborting animation..");
                return;
            }

            if (locateButton.getAnimation() != null) {
                locateButton.getAnimation().cancel();
                locateButton.clearAnimation();
            }
            final Animation fadeOut = new AlphaAnimation(1f, .0f);
            final Animation fadeIn = new AlphaAnimation(.0f, 1f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setStartOffset(500L);
            fadeOut.setDuration(1000L);
            fadeOut.setRepeatCount(0);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (animateTrackingInProgress) {
                            locateButton.clearAnimation();
                            fadeIn.reset();
                            locateButton.startAnimation(fadeIn);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setStartOffset(500L);
            fadeIn.setDuration(1000L);
            fadeIn.setRepeatCount(0);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (animateTrackingInProgress) {
                            locateButton.clearAnimation();
                            fadeOut.reset();
                            locateButton.startAnimation(fadeOut);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            animateTrackingInProgress = true;
            locateButton.startAnimation(fadeOut);
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Clears the flag so the next end callback does not chain, and cancels the current animation.
     * Returns without change when the view is gone.
     */
    private void endAnimatingLocateButtonTracking() {
        try {
            Logger.debug("#: invoked");
            if (animateTrackingInProgress) {
                View contentView = getView();
                if (contentView == null) {
                    Logger.debug("#: view is null, aborting animation..");
                    return;
                }
                animateTrackingInProgress = false;
                if (locateButton.getAnimation() != null) {
                    locateButton.getAnimation().cancel();
                    locateButton.clearAnimation();
                }
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Shows the selection spinner for a fixed 1000 ms, not tied to any real work.
     */
    public void flashBusStopSelectionProgress() {
        View contentView = getView();
        if (contentView == null) return;
        SwipeRefreshLayout refreshLayout = contentView.findViewById(R.id.bus_stop_selection_refresh_layout);
        refreshLayout.setRefreshing(true);
        new Handler().postDelayed(() -> {
            try {
                refreshLayout.setRefreshing(false);
            } catch (Exception ex) {
            }
        }, 1000L);
    }

    /**
     * The same one-second flash for swipe refresh. It also makes the refresh-location button
     * INVISIBLE (layout kept) so two progress cues do not show together.
     */
    public void flashBusStopSelectionProgressBySwipe() {
        View contentView = getView();
        if (contentView == null) return;
        final SwipeRefreshLayout refreshLayout = contentView.findViewById(R.id.bus_stop_selection_refresh_layout);
        final ImageButton button = contentView.findViewById(R.id.refresh_location_button);
        button.setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
        new Handler().postDelayed(() -> {
            try {
                refreshLayout.setRefreshing(false);
                button.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                Analytics.trackException(ex);
            }
        }, 1000L);
    }

    /**
     * Only the nearest tab turns this on; setBusStopFilterChoice turns it off for the others.
     */
    public void setBusStopSelectionRefreshBySwipeEnabled(boolean isEnabled) {
        View contentView = getView();
        if (contentView == null) return;
        final SwipeRefreshLayout refreshLayout = contentView.findViewById(R.id.bus_stop_selection_refresh_layout);
        refreshLayout.setEnabled(isEnabled);
    }

    /**
     * Registers under the "BusArrival" key, which stopLocationUpdates uses to unregister. New
     * locations go to the tracking model. Service on and off events change only the selection
     * panel on the nearest tab, and availability is checked again before the message and map
     * change.
     */
    private void startLocationUpdates() {
        LocationHelper.startLocationUpdates(getContext(), "BusArrival", new LocationHelper.LocationListener() {
            @Override
            public void onLocationAvailable(Location location) {
                trackingModel.onLocationUpdated(location);
            }

            @Override
            public void onLocationServiceEnabled() {
                if (currentView == VIEW_BUS_STOP_SELECTION) {
                    View view = getView();
                    if (view == null) return;

                    if (busStopFilterChoice == FILTER_NEAREST && LocationHelper.isLocationServiceAvailable(getContext())) {
                        View noLocationServiceMessage = view.findViewById(R.id.no_loc_service_message);
                        View mapContainer = view.findViewById(R.id.map_container);

                        noLocationServiceMessage.setVisibility(View.GONE);
                        mapContainer.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) && Preferences.isShowNearbyBusStopMap(getContext()) ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public void onLocationServiceDisabled() {
                if (currentView == VIEW_BUS_STOP_SELECTION) {
                    View view = getView();
                    if (view == null) return;

                    if (busStopFilterChoice == FILTER_NEAREST && !LocationHelper.isLocationServiceAvailable(getContext())) {
                        View noLocationServiceMessage = view.findViewById(R.id.no_loc_service_message);
                        View mapContainer = view.findViewById(R.id.map_container);

                        noLocationServiceMessage.setVisibility(View.VISIBLE);
                        mapContainer.setVisibility(View.GONE);
                    }
                }
            }
        }, false, 1);
    }

    private void stopLocationUpdates() {
        LocationHelper.stopLocationUpdates(getContext(), "BusArrival");
    }

    /**
     * Callbacks for result rows. A stop pick goes through showBusStop with history kept. A service
     * pick returns to arrivals and opens the bus guide on that service. A favorite edit refreshes
     * the list, and the header too when the edited stop is the one shown.
     */
    private BusStopListAdapter createBusStopListAdapter() {
        return new BusStopListAdapter(getContext(), new BusStopListAdapter.BusStopListAdapterListener() {
            @Override
            public void selectBusStop(BusStop busStop) {
                showBusStop(busStop, true);
            }

            @Override
            public void selectBusService(BusService busService) {
                switchView(VIEW_BUS_ARRIVAL, false);
                SingBusActivity activity = (SingBusActivity) getActivity();
                activity.getBusGuideFragment().setBusService(busService);
                activity.displayFragment(SingBusActivity.FRAGMENT_BUS_GUIDE, true);
            }

            @Override
            public void editFavoriteBusStop(final BusStop busStop) {
                Logger.debug("#: favorite button clicked, bus stop is %s", busStop.getBusStopId());
                new FavoriteBusStopDialog(getContext(), busStop, new FavoriteBusStopDialog.FavoriteBusStopDialogListener() {
                    @Override
                    public void onFavoriteUpdated(Favorite favorite) {
                        refreshBusStopListForFavoriteChange();
                        if (getBusStop() != null && getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
                            setFavoriteBusStopInfo(Preferences.getFavorite(getContext(), busStop.getBusStopId()));
                        }
                    }

                    @Override
                    public void onResume() {

                    }
                }).show();
            }
        });
    }

    /**
     * Clearing focus lets the focus listener hide the soft keyboard and put the hint back.
     */
    private void hideKeyboard() {
        if (getView() != null) {
            EditText keywords = getView().findViewById(R.id.search_keywords);
            if (keywords != null && keywords.hasFocus()) {
                keywords.clearFocus();
            }
        }
    }

    /**
     * Gives the map back its layout weight of 1 inside its LinearLayout parent, keeping its width
     * and height.
     */
    private void resetMap(View contentView) {
        View mapContainer = contentView.findViewById(R.id.map_container);
        ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
        mapContainer.setLayoutParams(new LinearLayout.LayoutParams(params.width, params.height, 1f));
        mapState = MAP_STATE_NORMAL;
    }

    /**
     * Slides the map by factor 4.0 over 500 ms and runs afterRun when the slide ends. If the map
     * is already expanded, afterRun runs at once; afterRun may be null.
     */
    private void expandMap(View contentView, Runnable afterRun) {
        if (mapState != MAP_STATE_EXPANDED) {
            mapState = MAP_STATE_EXPANDED;
            View mapContainer = contentView.findViewById(R.id.map_container);
            AnimationHelper.slideView(mapContainer, 4.0f, 500L, afterRun);
        } else {
            if (afterRun != null) {
                afterRun.run();
            }
        }
    }

    /**
     * Pull-to-refresh is off while the map shrinks. On the nearest tab it comes back 1000 ms after
     * the 500 ms slide ends, about 1.5 s in all.
     */
    private void collapseMap(View contentView) {
        if (mapState != MAP_STATE_COLLAPSED) {
            mapState = MAP_STATE_COLLAPSED;
            View mapContainer = contentView.findViewById(R.id.map_container);
            // Swipe refresh stays off during the shrink. The re-enable reads the tab at that later
            // moment, so leaving the nearest tab meanwhile keeps it off.
            busStopSelectionRefreshLayout.setEnabled(false);
            AnimationHelper.slideView(mapContainer, .2f, 500L, () -> {
                busStopSelectionRefreshLayout.postDelayed(() -> {
                    busStopSelectionRefreshLayout.setEnabled(busStopFilterChoice == FILTER_NEAREST);
                }, 1000L);
            });
        }
    }

    /**
     * Applies the tracking-dependent preferences again. It recomputes the default tab as in
     * onCreate and shows or hides the nearest tab, the locate button and the autolocate button.
     * Failures, such as a missing view, are logged.
     */
    public void refresh() {
        try {
            busStopFilterChoice = Preferences.isLocationTrackingEnabled(getContext()) ? FILTER_NEAREST : Preferences.getFavoriteBusStopsAsString(getContext()).isEmpty() ? FILTER_RECENT : FILTER_FAVORITE;
            getView().findViewById(R.id.tab_nearest).setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);
            setBusStopFilterChoice(busStopFilterChoice);
            locateButton.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);
            autoLocateButton.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Has effect only while the refresh button is enabled by preference; otherwise the flag and
     * the button stay as they are.
     */
    public void temporaryHideRefreshButton(boolean isTemporaryHideRefreshButton) {
        if (Preferences.isShowRefreshButtonInArrival(getContext())) {
            this.isTemporaryHideRefreshButton = (isTemporaryHideRefreshButton);
            if (isTemporaryHideRefreshButton) {
                refreshButton.setVisibility(View.INVISIBLE);
            } else {
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Syncs the three optional toolbar buttons with preferences and adapter state. The filter
     * button shows only when its preference is on and the adapter allows filtering, and its icon
     * and description name what a tap does. The view button names the other view. The refresh
     * button is GONE when its preference is off and INVISIBLE during a temporary hide.
     */
    public void refreshButtons() {
        if (Preferences.isShowFilterButtonInArrival(getContext())) {
            BusArrivalBaseAdapter adapter = (BusArrivalBaseAdapter) busArrivalListView.getAdapter();
            if (adapter.isFilterEnabled()) {
                filterButton.setVisibility(View.VISIBLE);
                if (adapter.isFilterOn()) {
                    filterButton.setBackgroundResource(R.drawable.button_show);
                    filterButton.setContentDescription(getString(R.string.action_show_all_services));
                    // Tooltips exist only from API 26 (Android O), so older devices get only the
                    // content description.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        filterButton.setTooltipText(getString(R.string.action_show_all_services));
                    }
                } else {
                    filterButton.setBackgroundResource(R.drawable.button_hide);
                    filterButton.setContentDescription(getString(R.string.action_show_selected_services));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        filterButton.setTooltipText(getString(R.string.action_show_selected_services));
                    }
                }
            } else {
                filterButton.setVisibility(View.GONE);
            }
        } else {
            filterButton.setVisibility(View.GONE);
        }

        if (Preferences.isShowViewButtonInArrival(getContext())) {
            viewButton.setVisibility(View.VISIBLE);
            if (getArrivalView() == ARRIVAL_VIEW_LIST) {
                viewButton.setBackgroundResource(R.drawable.button_view_queue);
                viewButton.setContentDescription(getString(R.string.action_switch_queue_view));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewButton.setTooltipText(getString(R.string.action_switch_queue_view));
                }
            } else {
                viewButton.setBackgroundResource(R.drawable.button_view_list);
                viewButton.setContentDescription(getString(R.string.action_switch_list_view));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewButton.setTooltipText(getString(R.string.action_switch_list_view));
                }
            }
        } else {
            viewButton.setVisibility(View.GONE);
        }

        if (Preferences.isShowRefreshButtonInArrival(getContext())) {
            refreshButton.setVisibility(isTemporaryHideRefreshButton ? View.INVISIBLE : View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }
}
