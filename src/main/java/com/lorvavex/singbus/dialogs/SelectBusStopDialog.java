/*
 * Lets the user pick a bus stop from a full-screen list and reports the pick to an
 * OnBusStopSelectListener before closing. The list is filtered by one of four tabs (recent,
 * nearest, favorites, terminals) or by typed keywords. The current filter lives in
 * busStopFilterChoice, and setBusStopFilterChoice updates it along with the tab styling. The list
 * is reloaded by clearing the search box, which fires its TextWatcher to run retrieveBusStops in a
 * TaskHelper task and fill the shared adapter. Callers must set the filter before clearing the
 * text, because the reload reads the field.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusStopListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TaskHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectBusStopDialog extends Dialog {

    /**
     * Filter codes stored in busStopFilterChoice. The first four match a tab; FILTER_SEARCH is set
     * when the search box gains focus and highlights no tab.
     */
    private static final int FILTER_RECENT = 1;
    private static final int FILTER_NEAREST = 2;
    private static final int FILTER_FAVORITE = 3;
    private static final int FILTER_TERMINAL = 4;
    private static final int FILTER_SEARCH = 5;

    private final OnBusStopSelectListener listener;

    /**
     * When false, the favorites tab is hidden, and tapping a stop that is already a favorite shows
     * a message instead of selecting it.
     */
    private final boolean allowFavorites;
    /**
     * Read by retrieveBusStops and by the empty-state checks when a load finishes, so it decides
     * which list each reload shows.
     */
    private int busStopFilterChoice;

    public SelectBusStopDialog(final Context context, final OnBusStopSelectListener listener, final boolean allowFavorites) {
        super(context);
        this.listener = listener;
        this.allowFavorites = allowFavorites;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_bus_stop);

        // Initial value only; every path at the end of onCreate sets the filter again before the
        // first load.
        busStopFilterChoice = FILTER_NEAREST;

        final ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> dismiss());

        final ListView searchResultList = findViewById(R.id.search_result);

        // One adapter is shared by all filters, and each load replaces its list through
        // setBusStopList. Only stop selection is handled; service selection and favorite editing
        // do nothing in this dialog.
        final BusStopListAdapter adapter = new BusStopListAdapter(getContext(), new BusStopListAdapter.BusStopListAdapterListener() {
            @Override
            public void selectBusService(BusService busService) {
                // disable
            }

            @Override
            public void selectBusStop(BusStop busStop) {
                if (!allowFavorites) {
                    // Example: with allowFavorites false and the tapped stop already stored as a
                    // favorite, the snackbar appears and the dialog stays open with no callback.
                    if (Preferences.getFavorite(getContext(), busStop.getBusStopId()) != null) {
                        SnackbarHelper.show(findViewById(R.id.panel), getContext().getString(R.string.msg_favorite_already_added));
                        return;
                    }
                }
                // The only place a selection is reported: the listener gets the stop first, then
                // the dialog closes.
                listener.onBusStopSelect(busStop);
                dismiss();
            }

            @Override
            public void editFavoriteBusStop(BusStop busStop) {
                // disable
            }
        });
        searchResultList.setAdapter(adapter);

        final EditText searchKeywords = findViewById(R.id.search_keywords);
        searchKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Logger.debug("#: invoked!");

                final ListView list = findViewById(R.id.search_result);
                final BusStopListAdapter adapter = (BusStopListAdapter) list.getAdapter();
                // The trimmed keywords are captured at this change, while the filter is read from
                // the field when the task's run step executes.
                final String keywords = searchKeywords.getText().toString().trim();

                TaskHelper.execute(new TaskHelper.Task() {
                    private List<BusStop> busStops;

                    @Override
                    public void run() {
                        Logger.debug("#: searching bus stop..");
                        final Location currentLocation = LocationHelper.getCachedLatestLocation(getContext());
                        // retrieveBusStops picks the source by busStopFilterChoice; the keywords
                        // matter only under FILTER_SEARCH.
                        busStops = retrieveBusStops(keywords, currentLocation);
                        Logger.debug("#: bus stops retrieved, switching to ui thread..");
                    }

                    @Override
                    public void afterRun() {
                        Logger.debug("#: ui thread in control, displaying bus stops ..");
                        // Shows the list that run stored in busStops. invalidateViews redraws the
                        // rows, and the posted call scrolls back to the top once the list has laid
                        // out.
                        adapter.setBusStopList(busStops, "", keywords);
                        list.invalidateViews();
                        list.post(() -> list.setSelectionAfterHeaderView());

                        final View noFavoriteMessage = findViewById(R.id.no_favorite_message);
                        final View noLocServiceMessage = findViewById(R.id.no_loc_service_message);
                        final View noSearchResult = findViewById(R.id.no_search_result);

                        // Each empty-state view is set both ways on every load, so a message from
                        // an earlier filter does not linger. Example: on the search filter,
                        // keywords "zzz" with no match show only the no-search-result view.
                        if (busStopFilterChoice == FILTER_FAVORITE && busStops.isEmpty()) {
                            noFavoriteMessage.setVisibility(View.VISIBLE);
                        } else {
                            noFavoriteMessage.setVisibility(View.GONE);
                        }
                        // Under the nearest filter this message shows whenever the location
                        // service is unavailable, which is also when retrieveBusStops returns an
                        // empty list.
                        if (busStopFilterChoice == FILTER_NEAREST && !LocationHelper.isLocationServiceAvailable(getContext())) {
                            noLocServiceMessage.setVisibility(View.VISIBLE);
                        } else {
                            noLocServiceMessage.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(keywords) && busStops.isEmpty()) {
                            noSearchResult.setVisibility(View.VISIBLE);
                        } else {
                            noSearchResult.setVisibility(View.GONE);
                        }
                        Logger.debug("#: completed.");
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // Gaining focus enters search mode. The filter becomes FILTER_SEARCH, which clears tab
        // highlighting, hides the refresh button and disables swipe refresh, and every empty-state
        // message is hidden before the list is filled.
        searchKeywords.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                searchKeywords.setHint("");
                setBusStopFilterChoice(FILTER_SEARCH);

                final View noFavoriteMessage = findViewById(R.id.no_favorite_message);
                final View noLocServiceMessage = findViewById(R.id.no_loc_service_message);
                final View noSearchResult = findViewById(R.id.no_search_result);

                noFavoriteMessage.setVisibility(View.GONE);
                noLocServiceMessage.setVisibility(View.GONE);
                noSearchResult.setVisibility(View.GONE);

                TaskHelper.execute(new TaskHelper.Task() {
                    private List<BusStop> busStops;
                    @Override
                    public void run() {
                        final Location currentLocation = LocationHelper.getCachedLatestLocation(getContext());
                        // On focus the list shows every stop rather than a keyword search; the
                        // current box text is still handed to the adapter in afterRun.
                        busStops = DataMall.getAllBusStops(getContext(), currentLocation);
                        busStops = Preferences.populateBusStopsWithFavoriteTitle(getContext(), busStops, false);
                    }

                    @Override
                    public void afterRun() {
                        final ListView list = findViewById(R.id.search_result);
                        final BusStopListAdapter adapter = (BusStopListAdapter) list.getAdapter();
                        adapter.setBusStopList(busStops, "", searchKeywords.getText().toString());
                        list.invalidateViews();
                        list.post(() -> list.setSelectionAfterHeaderView());
                    }
                });
            } else {
                // Losing focus restores the hint, hides the keyboard and clears the box. The
                // cleared text fires the watcher, which reloads the list for the filter set at
                // that moment.
                searchKeywords.setHint(getContext().getString(R.string.action_tap_to_search));

                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
                }
                searchKeywords.setText("");
            }
        });

        final View tabRecent = findViewById(R.id.tab_recent);
        final View tabNearest = findViewById(R.id.tab_nearest);
        final View tabFavorite = findViewById(R.id.tab_favorite);
        final View tabTerminal = findViewById(R.id.tab_terminal);

        // Each tab sets its filter first and then clears the box, because clearing fires the
        // watcher that reloads using busStopFilterChoice. If the box had focus, clearFocus then
        // leaves search mode, and the focus handler clears the box again, which runs a second
        // load.
        tabRecent.setOnClickListener(view -> {
            setBusStopFilterChoice(FILTER_RECENT);
            searchKeywords.setText("");
            searchKeywords.clearFocus();
        });
        tabNearest.setOnClickListener(view -> {
            setBusStopFilterChoice(FILTER_NEAREST);
            searchKeywords.setText("");
            searchKeywords.clearFocus();
        });
        tabFavorite.setOnClickListener(view -> {
            setBusStopFilterChoice(FILTER_FAVORITE);
            searchKeywords.setText("");
            searchKeywords.clearFocus();
        });
        tabTerminal.setOnClickListener(view -> {
            setBusStopFilterChoice(FILTER_TERMINAL);
            searchKeywords.setText("");
            searchKeywords.clearFocus();
        });

        // The nearest tab is offered only when location tracking is enabled; the default choice
        // below also picks nearest only in that case.
        final boolean isLocServiceEnabled = Preferences.isLocationTrackingEnabled(getContext());
        tabNearest.setVisibility(isLocServiceEnabled ? View.VISIBLE : View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.bus_stop_selection_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.green);
        // Swipe refresh is enabled only under the nearest filter (see setBusStopFilterChoice). A
        // swipe shows the spinner for a second and reloads by clearing the search box.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            flashBusStopSelectionProgressBySwipe();
            searchKeywords.setText("");
            searchKeywords.clearFocus();
            Analytics.trackRefreshEvent("Refresh Stops", "By Swipe");
        });

        // The stored preload choice picks the first filter. The "favorite" and "recent" branches
        // return early, and "nearby" or any other value continues to the default choice below.
        // Example: "favorite" with allowFavorites false opens on recent with the favorites tab
        // hidden.
        final String busStopPreloadSelection = Preferences.getBusStopPreloadSelection(getContext());
        switch (busStopPreloadSelection) {
            case "favorite":
                setBusStopFilterChoice(allowFavorites ? FILTER_FAVORITE : FILTER_RECENT);
                tabFavorite.setVisibility(allowFavorites ? View.VISIBLE : View.GONE);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
                return;
            case "recent":
                setBusStopFilterChoice(FILTER_RECENT);
                tabFavorite.setVisibility(allowFavorites ? View.VISIBLE : View.GONE);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
                return;
            case "nearby":
                // handled by the default selection below
        }
        // Default: nearest when tracking is on, otherwise favorites if allowed and any are stored,
        // otherwise recent.
        if (Preferences.isLocationTrackingEnabled(getContext())) {
            setBusStopFilterChoice(FILTER_NEAREST);
        } else {
            if (!allowFavorites || Preferences.getFavoriteBusStopsAsString(getContext()).isEmpty()) {
                setBusStopFilterChoice(FILTER_RECENT);
            } else {
                setBusStopFilterChoice(FILTER_FAVORITE);
            }
        }
        tabFavorite.setVisibility(allowFavorites ? View.VISIBLE : View.GONE);
        // Clearing the box triggers the first load for the chosen filter; the same pair of calls
        // ends each early-return branch above.
        searchKeywords.setText("");
        searchKeywords.clearFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to full screen width and height each time it starts.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Retrieves bus stops based on the current bus stop filter choice.
     * @param keywords Keywords for search.
     * @param location Current location.
     * @return List of bus stops.
     */
    public List<BusStop> retrieveBusStops(final String keywords, final Location location) {
        // Only the search branch uses the keywords. The favorite branch returns its list without
        // the favorite-title step, and an unknown filter yields an empty list.
        switch (busStopFilterChoice) {
            case FILTER_RECENT:
                return Preferences.populateBusStopsWithFavoriteTitle(getContext(), Preferences.getRecentBusStops(getContext(), location), true);
            case FILTER_NEAREST:
                // Example: with FILTER_NEAREST and the location service off, no lookup is made and
                // an empty list is returned; the nearest empty-state message then explains why.
                if (LocationHelper.isLocationServiceAvailable(getContext())) {
                    return Preferences.populateBusStopsWithFavoriteTitle(getContext(), DataMall.findNearestBusStops(getContext(), location), true);
                }
                return new ArrayList<>();
            case FILTER_FAVORITE:
                return Preferences.getFavoriteBusStops(getContext(), location, -1);
            case FILTER_TERMINAL:
                return Preferences.populateBusStopsWithFavoriteTitle(getContext(), DataMall.getBusTerminals(getContext(), location), true);
            case FILTER_SEARCH:
                return Preferences.populateBusStopsWithFavoriteTitle(getContext(), DataMall.searchBusStops(getContext(), keywords, location), false);
            default:
                return new ArrayList<>();
        }
    }

    /*
     ************************** Controller ****************************
     */

    public void setBusStopFilterChoice(final int which) {
        // Exceptions from the view updates are reported to Analytics and swallowed, so the caller
        // still goes on to reload.
        try {
            Logger.debug("#: filter choice: %d", which);

            // The field is assigned before any view work, so the next reload uses the new filter
            // even if a view lookup below fails.
            busStopFilterChoice = which;

            final View tabRecent = findViewById(R.id.tab_recent);
            final View tabNearest = findViewById(R.id.tab_nearest);
            final View tabFavorite = findViewById(R.id.tab_favorite);
            final View tabTerminal = findViewById(R.id.tab_terminal);
            final ImageButton refreshLocationButton = findViewById(R.id.refresh_location_button);
            final EditText searchKeywords = findViewById(R.id.search_keywords);

            // All tabs are reset first, and swipe refresh and the refresh button are turned off,
            // so only the nearest branch turns them back on. FILTER_SEARCH matches no case and
            // leaves every tab unselected.
            tabRecent.setBackgroundResource(R.drawable.background_tab);
            tabNearest.setBackgroundResource(R.drawable.background_tab);
            tabFavorite.setBackgroundResource(R.drawable.background_tab);
            tabTerminal.setBackgroundResource(R.drawable.background_tab);

            setBusStopSelectionRefreshBySwipeEnabled(false);
            refreshLocationButton.setVisibility(View.GONE);

            switch (which) {
                case FILTER_RECENT:
                    tabRecent.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
                case FILTER_NEAREST:
                    tabNearest.setBackgroundResource(R.drawable.background_tab_selected);

                    refreshLocationButton.setVisibility(View.VISIBLE);
                    setBusStopSelectionRefreshBySwipeEnabled(true);
                    // setOnClickListener replaces any earlier listener, so choosing nearest
                    // repeatedly does not stack handlers.
                    refreshLocationButton.setOnClickListener(view -> {
                        flashBusStopSelectionProgress();

                        // Taps are ignored until the spin ends, when onAnimationEnd makes the
                        // button clickable again.
                        refreshLocationButton.setClickable(false);

                        flashBusStopProgress();

                        // start rotating
                        final RotateAnimation rotate = new RotateAnimation(0, 360, refreshLocationButton.getWidth() / 2, refreshLocationButton.getHeight() / 2);
                        // The pivot is given in pixels at half the button's width and height, so a
                        // 48-pixel button spins about (24, 24), its centre. It makes a single
                        // 0–360 degree turn lasting 500 ms.
                        rotate.setDuration(500);
                        rotate.setRepeatCount(0);
                        rotate.setAnimationListener(new Animation.AnimationListener() {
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
                        refreshLocationButton.startAnimation(rotate);

                        // Clearing the box reloads the nearest list through the watcher, which
                        // reads the latest cached location.
                        searchKeywords.setText("");
                        searchKeywords.clearFocus();
                        Analytics.trackRefreshEvent("Refresh Stops", "By Button");
                    });
                    break;
                case FILTER_FAVORITE:
                    tabFavorite.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
                case FILTER_TERMINAL:
                    tabTerminal.setBackgroundResource(R.drawable.background_tab_selected);
                    break;
            }

        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Shows the spinner of the bus_stop_refresh_layout view for 1000 ms. If this dialog's layout
     * has no such view, findViewById returns null and nothing is shown. The view is looked up
     * again when the delay ends.
     */
    public void flashBusStopProgress() {
        try {
            final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.bus_stop_refresh_layout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
                new Handler().postDelayed(() -> {
                    try {
                        final SwipeRefreshLayout swipeRefreshLayout1 = findViewById(R.id.bus_stop_refresh_layout);
                        if (swipeRefreshLayout1 != null) {
                            swipeRefreshLayout1.setRefreshing(false);
                        }
                    } catch (final Exception ignored) {
                    }
                }, 1000);
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * Shows the selection list's spinner for a fixed 1000 ms. The delayed post is what turns it
     * off, and errors there are ignored.
     */
    public void flashBusStopSelectionProgress() {
        try {
            final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.bus_stop_selection_refresh_layout);
            swipeRefreshLayout.setRefreshing(true);
            new Handler().postDelayed(() -> {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (final Exception ignored) {
                }
            }, 1000);
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    public void flashBusStopSelectionProgressBySwipe() {
        try {
            final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.bus_stop_selection_refresh_layout);
            final ImageButton refreshLocationButton = findViewById(R.id.refresh_location_button);

            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // while the spinner shows. The button is made visible again after 1000 ms if the nearest
            // filter is still active by then.
            refreshLocationButton.setVisibility(View.INVISIBLE);
            // A swipe already starts the spinner, but the refresh listener never stops it; setting
            // it here and clearing it after 1000 ms gives it a fixed length.
            swipeRefreshLayout.setRefreshing(true);
            new Handler().postDelayed(() -> {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    if (busStopFilterChoice == FILTER_NEAREST) {
                        refreshLocationButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }, 1000);
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * A disabled SwipeRefreshLayout ignores the pull gesture. The null check skips the call when
     * the layout has no such view.
     */
    public void setBusStopSelectionRefreshBySwipeEnabled(boolean flag) {
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.bus_stop_selection_refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(flag);
        }
    }

    /**
     * Receives the chosen stop once, just before the dialog dismisses itself. It is not called
     * when a selection is refused because the stop is already a favorite.
     */
    public interface OnBusStopSelectListener {
        void onBusStopSelect(BusStop busStop);
    }
}
