/*
 * Lets the user pick a bus stop from one of five lists (recent, nearest, favorite, terminal or
 * keyword search) and hands the chosen stop's id back to the caller as the activity result. The
 * field busStopFilterChoice is the shared state. Tab clicks, focus on the search field and the
 * saved startup preference set it through setBusStopFilterChoice, and retrieveBusStops reads it to
 * decide which source to query. Most reloads are indirect: handlers first set the filter and then
 * call setText("") on the search field, and its TextWatcher fetches the list with retrieveBusStops
 * before filling the adapter and switching the empty-state messages. The progress helpers only
 * show a spinner for a fixed 1000 ms and do not load any data.
 */
package com.lorvavex.singbus.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusStopListAdapter;
import com.lorvavex.singbus.dialogs.FavoriteBusStopDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.AdHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TaskHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectBusStopActivity extends AppCompatActivity {
    /**
     * Values stored in busStopFilterChoice. FILTER_SEARCH has no tab of its own and is set only
     * when the search field gains focus, so setBusStopFilterChoice highlights no tab for it.
     */
    private static final int FILTER_RECENT = 1;
    private static final int FILTER_NEAREST = 2;
    private static final int FILTER_FAVORITE = 3;
    private static final int FILTER_TERMINAL = 4;
    private static final int FILTER_SEARCH = 5;

    /**
     * Current list source. It is read by retrieveBusStops, by the empty-state checks after each
     * load, and by the delayed callback in flashBusStopSelectionProgressBySwipe, so it must be set
     * before a reload is triggered.
     */
    private int busStopFilterChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bus_stop);

        // Provisional value only; the preload preference below replaces it through
        // setBusStopFilterChoice before the first load.
        busStopFilterChoice = FILTER_NEAREST;

        // set close button behavior
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // set bus stop list adapter
        ListView searchResult = (ListView) findViewById(R.id.search_result);
        // The adapter reports row actions back through this listener. Only stop selection and
        // favorite editing do anything here.
        BusStopListAdapter adapter = new BusStopListAdapter(this,
                new BusStopListAdapter.BusStopListAdapterListener() {
                    @Override
                    public void selectBusStop(BusStop busStop) {
                        // The caller receives the stop under the extra "bus_stop_id" with
                        // RESULT_OK. Closing any other way sets no result.
                        Intent result = new Intent();
                        result.putExtra("bus_stop_id", busStop.getBusStopId());
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void editFavoriteBusStop(BusStop busStop) {
                        Logger.debug("favorite button clicked, bus stop is %s", busStop.getBusStopId());
                        FavoriteBusStopDialog dialog = new FavoriteBusStopDialog(
                                SelectBusStopActivity.this, busStop,
                                new FavoriteBusStopDialog.FavoriteBusStopDialogListener() {
                                    @Override
                                    public void onFavoriteUpdated(Favorite favorite) {
                                        // refresh the bus stop listing
                                        refreshBusStopListForFavoriteChange();
                                    }

                                    @Override
                                    public void onResume() {
                                    }
                                });
                        dialog.show();
                    }

                    @Override
                    public void selectBusService(BusService busService) {
                        // does nothing
                    }
                });
        searchResult.setAdapter(adapter);

        // set search keywords change listener
        final EditText searchKeywords = (EditText) findViewById(R.id.search_keywords);
        // Central loader. Every setText call on this field, including setText("") on text that is
        // already empty, reaches afterTextChanged and reloads the list for the current
        // busStopFilterChoice.
        searchKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Logger.debug("#: invoked!");

                // The list and adapter are looked up on each change rather than captured from
                // onCreate, and are made final so the task callbacks can use them.
                final ListView list = (ListView) findViewById(R.id.search_result);
                final BusStopListAdapter adapter = (BusStopListAdapter) list.getAdapter();
                // Keywords are trimmed and captured here, before the task starts, so that run()
                // never reads the view. With the text "  123 ", search receives "123".
                final String keywords = searchKeywords.getText().toString().trim();
                // run() only performs the lookup and afterRun() makes every view change. The
                // busStops field carries the result from one to the other.
                TaskHelper.execute(new TaskHelper.Task() {
                    private List<BusStop> busStops;

                    @Override
                    public void run() {
                        Logger.debug("#: searching bus stop..");
                        Location loc = LocationHelper.getCachedLatestLocation(SelectBusStopActivity.this);
                        busStops = retrieveBusStops(keywords, loc);
                        Logger.debug("#: bus stops retrieved, switching to ui thread..");
                    }

                    @Override
                    public void afterRun() {
                        Logger.debug("#: ui thread in control, displaying bus stops ..");
                        adapter.setBusStopList(busStops, "", keywords);
                        list.invalidateViews();
                        // Posting delays the scroll back to the top until the list has laid out
                        // its new rows.
                        list.post(new Runnable() {
                            public void run() {
                                list.setSelectionAfterHeaderView();
                            }
                        });

                        View noFavoriteMessage = findViewById(R.id.no_favorite_message);
                        View noLocServiceMessage = findViewById(R.id.no_loc_service_message);
                        View noSearchResult = findViewById(R.id.no_search_result);
                        // Each empty-state message depends on the filter that was active when the
                        // result arrived. The favorite message appears only for an empty favorites
                        // list.
                        if (busStopFilterChoice == FILTER_FAVORITE && busStops.size() == 0) {
                            noFavoriteMessage.setVisibility(View.VISIBLE);
                        } else {
                            noFavoriteMessage.setVisibility(View.GONE);
                        }

                        // Nearest yields an empty list when location service is off, so this
                        // message explains the blank list instead of the favorite or search
                        // message.
                        if (busStopFilterChoice == FILTER_NEAREST && !LocationHelper.isLocationServiceAvailable(SelectBusStopActivity.this)) {
                            noLocServiceMessage.setVisibility(View.VISIBLE);
                        } else {
                            noLocServiceMessage.setVisibility(View.GONE);
                        }

                        // "No result" appears only for non-blank keywords with zero hits. Blank
                        // keywords with an empty favorites list show only the favorite message.
                        if (TextUtils.isEmpty(keywords) || busStops.size() > 0) {
                            noSearchResult.setVisibility(View.GONE);
                        } else {
                            noSearchResult.setVisibility(View.VISIBLE);
                        }
                        Logger.debug("#: completed.");
                    }
                });

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Gaining focus switches to search mode and shows every stop. Losing focus clears the
        // text, which reloads the list for whatever filter is then set.
        searchKeywords.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchKeywords.setHint("");
                    // Set before the load so that later typing reaches the FILTER_SEARCH branch of
                    // retrieveBusStops.
                    setBusStopFilterChoice(FILTER_SEARCH);

                    // All three messages are hidden, because the list of all stops loaded below
                    // needs none of them.
                    View noFavoriteMessage = findViewById(R.id.no_favorite_message);
                    View noLocServiceMessage = findViewById(R.id.no_loc_service_message);
                    View noSearchResult = findViewById(R.id.no_search_result);
                    noFavoriteMessage.setVisibility(View.GONE);
                    noLocServiceMessage.setVisibility(View.GONE);
                    noSearchResult.setVisibility(View.GONE);

                    // Loads the full stop list, not a search result. The flag is false, as in the
                    // search branch of retrieveBusStops and unlike the tab lists.
                    TaskHelper.execute(new TaskHelper.Task() {
                        private List<BusStop> busStops;

                        @Override
                        public void run() {
                            Location loc = LocationHelper.getCachedLatestLocation(SelectBusStopActivity.this);
                            List<BusStop> allBusStops = DataMall.getAllBusStops(SelectBusStopActivity.this, loc);
                            boolean flagTerminal = false;
                            busStops = Preferences.populateBusStopsWithFavoriteTitle(
                                    SelectBusStopActivity.this, allBusStops, flagTerminal);
                        }

                        @Override
                        public void afterRun() {
                            final ListView list = (ListView) findViewById(R.id.search_result);
                            final BusStopListAdapter adapter = (BusStopListAdapter) list.getAdapter();
                            // Passes the untrimmed text, unlike afterTextChanged, which trims it.
                            adapter.setBusStopList(busStops, "", searchKeywords.getText().toString());
                            list.invalidateViews();
                            list.post(new Runnable() {
                                public void run() {
                                    list.setSelectionAfterHeaderView();
                                }
                            });
                        }
                    });
                } else {
                    searchKeywords.setHint(getString(R.string.action_tap_to_search));

                    // getSystemService may return null, so the keyboard is hidden only when the
                    // manager exists.
                    InputMethodManager imm = (InputMethodManager) SelectBusStopActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
                    }
                    // Clearing the text fires the TextWatcher, which reloads the list under the
                    // filter that is current at this moment.
                    searchKeywords.setText("");
                }
            }
        });

        // set filter listeners
        View filterRecent = findViewById(R.id.tab_recent);
        View filterNearest = findViewById(R.id.tab_nearest);
        View filterFavorite = findViewById(R.id.tab_favorite);
        View filterTerminal = findViewById(R.id.tab_terminal);
        // Each tab keeps the same order. Setting the filter first makes setText("") reload the new
        // list, and clearFocus then leaves search mode; if the field had focus, the focus handler
        // clears the text and reloads a second time.
        filterRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBusStopFilterChoice(FILTER_RECENT);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
            }
        });
        filterNearest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBusStopFilterChoice(FILTER_NEAREST);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
            }
        });
        filterFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBusStopFilterChoice(FILTER_FAVORITE);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
            }
        });
        filterTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBusStopFilterChoice(FILTER_TERMINAL);
                searchKeywords.setText("");
                searchKeywords.clearFocus();
            }
        });

        // Swipe-to-refresh on the selection list. setBusStopFilterChoice enables it only for the
        // nearest tab.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_selection_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.green);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cosmetic. The actual reload comes from setText("") on the next
                // line.
                flashBusStopSelectionProgressBySwipe();
                searchKeywords.setText("");
                searchKeywords.clearFocus();
                Analytics.trackRefreshEvent("Refresh Stops", "By Swipe");
            }
        });

        // preload the preferred filter, defaulting to nearby
        String preloadSelection = Preferences.getString(this, "pref_bus_stop_preload_selection", "nearby");
        switch (preloadSelection) {
            case "recent":
                setBusStopFilterChoice(FILTER_RECENT);
                break;
            case "nearby":
                setBusStopFilterChoice(FILTER_NEAREST);
                break;
            case "favorite":
                setBusStopFilterChoice(FILTER_FAVORITE);
                break;
            case "terminal":
                setBusStopFilterChoice(FILTER_TERMINAL);
                break;
            default:
                setBusStopFilterChoice(FILTER_NEAREST);
                break;
        }
        // Triggers the first list load through the TextWatcher, after the filter above has been
        // applied.
        searchKeywords.setText("");
        searchKeywords.clearFocus();

        // add ad to wrapper
        try {
            RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.banner_container);
            AdHelper.addAd(this, wrapper);
        } catch (Exception e) {
            Logger.error(e);
        }

        // track screen view
        Analytics.trackScreenView(this, "Journeys/Select Journey Bus Stop");
    }

    /**
     * Reloads the list directly on the calling thread, unlike the TextWatcher path. It updates
     * only the favorite or location message that matches the current filter and leaves "no result"
     * untouched. Any exception is reported to Analytics rather than thrown.
     */
    public void refreshBusStopListForFavoriteChange() {
        // refresh bus stop list
        try {
            BusStopListAdapter adapter;
            ListView searchResult;
            EditText searchKeywords;
            searchResult = (ListView) findViewById(R.id.search_result);
            adapter = (BusStopListAdapter) searchResult.getAdapter();
            Location loc = LocationHelper.getCachedLatestLocation(this);
            searchKeywords = (EditText) findViewById(R.id.search_keywords);
            String keywords = searchKeywords.getText().toString().trim();
            List<BusStop> busStops = retrieveBusStops(keywords, loc);
            adapter.setBusStopList(busStops, "", keywords);
            searchResult.invalidateViews();

            if (busStopFilterChoice == FILTER_FAVORITE) {
                View noFavoriteMessage = findViewById(R.id.no_favorite_message);
                // Uses the adapter's count after setBusStopList, which reflects the list just
                // passed in.
                if (adapter.getCount() == 0) {
                    noFavoriteMessage.setVisibility(View.VISIBLE);
                } else {
                    noFavoriteMessage.setVisibility(View.GONE);
                }
            } else if (busStopFilterChoice == FILTER_NEAREST) {
                View noLocServiceMessage = findViewById(R.id.no_loc_service_message);
                if (!LocationHelper.isLocationServiceAvailable(this)) {
                    noLocServiceMessage.setVisibility(View.VISIBLE);
                } else {
                    noLocServiceMessage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Ends without setResult, so the caller gets RESULT_CANCELED and no stop id.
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

    /**
     * Maps the current filter to a data source and returns the stops for it. The recent, nearest
     * and terminal lists pass true to populateBusStopsWithFavoriteTitle and search passes false,
     * while favorites come back from Preferences directly. Keywords are used only by
     * FILTER_SEARCH, and loc is passed to each source that is queried. An unknown filter value
     * gives an empty list.
     */
    public List<BusStop> retrieveBusStops(String keywords, Location loc) {
        switch (busStopFilterChoice) {
            case FILTER_RECENT:
                List<BusStop> recentBusStops = Preferences.getRecentBusStops(this, loc);
                return Preferences.populateBusStopsWithFavoriteTitle(this, recentBusStops, true);

            case FILTER_NEAREST:
                // With location service off this returns an empty list rather than querying, and
                // the caller shows the location message for it.
                if (LocationHelper.isLocationServiceAvailable(this)) {
                    List<BusStop> allBusStops = DataMall.findNearestBusStops(this, loc);
                    return Preferences.populateBusStopsWithFavoriteTitle(this, allBusStops, true);
                } else {
                    return new ArrayList<>();
                }

            case FILTER_FAVORITE:
                int favoriteIndex = -1;
                return Preferences.getFavoriteBusStops(this, loc, favoriteIndex);

            case FILTER_TERMINAL:
                List<BusStop> busTerminals = DataMall.getBusTerminals(this, loc);
                return Preferences.populateBusStopsWithFavoriteTitle(this, busTerminals, true);

            case FILTER_SEARCH:
                List<BusStop> searchResultBusStops = DataMall.searchBusStops(this, keywords, loc);
                return Preferences.populateBusStopsWithFavoriteTitle(this, searchResultBusStops, false);

            default:
                return new ArrayList<>();
        }
    }

    /**
     * Records the filter and redraws the tab bar and the nearest-only controls, but does not load
     * data; callers follow it with setText("") or a focus load. All tabs are first reset, swipe is
     * disabled and the refresh button is hidden, so any choice other than the four tab values,
     * such as FILTER_SEARCH, leaves no tab highlighted and no refresh control. Exceptions are
     * reported to Analytics.
     */
    public void setBusStopFilterChoice(int choice) {
        try {
            Logger.debug("#: filter choice: %d", choice);
            this.busStopFilterChoice = choice;

            View filterRecent = findViewById(R.id.tab_recent);
            View filterNearest = findViewById(R.id.tab_nearest);
            View filterFavorite = findViewById(R.id.tab_favorite);
            View filterTerminal = findViewById(R.id.tab_terminal);
            ImageButton refreshLocation = (ImageButton) findViewById(R.id.refresh_location_button);
            final EditText searchKeywords = (EditText) findViewById(R.id.search_keywords);

            filterRecent.setBackgroundResource(R.drawable.background_tab);
            filterNearest.setBackgroundResource(R.drawable.background_tab);
            filterFavorite.setBackgroundResource(R.drawable.background_tab);
            filterTerminal.setBackgroundResource(R.drawable.background_tab);
            setBusStopSelectionRefreshBySwipeEnabled(false);
            refreshLocation.setVisibility(View.GONE);

            switch (choice) {
                case FILTER_RECENT:
                    filterRecent.setBackgroundResource(R.drawable.background_tab_selected);
                    break;

                case FILTER_NEAREST:
                    filterNearest.setBackgroundResource(R.drawable.background_tab_selected);
                    refreshLocation.setVisibility(View.VISIBLE);
                    setBusStopSelectionRefreshBySwipeEnabled(true);
                    // A new listener replaces the previous one each time nearest is chosen, so the
                    // button never holds more than one listener.
                    refreshLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            flashBusStopSelectionProgress();

                            // set button disabled so that see progress will not be by-passed
                            view.setClickable(false);
                            // Shows the spinner of a second layout, bus_stop_refresh_layout, which
                            // flashBusStopProgress checks for null before use.
                            flashBusStopProgress();

                            // handle animation
                            RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
                                    view.getWidth() / 2, view.getHeight() / 2);
                            animation.setDuration(500);
                            animation.setRepeatCount(0);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // set button enabled so user can refresh again
                                    view.setClickable(true);
                                }
                            });
                            view.startAnimation(animation);

                            // reset search keywords
                            searchKeywords.setText("");
                            searchKeywords.clearFocus();
                            Analytics.trackRefreshEvent("Refresh Stops", "By Button");
                        }
                    });
                    break;

                case FILTER_FAVORITE:
                    filterFavorite.setBackgroundResource(R.drawable.background_tab_selected);
                    break;

                case FILTER_TERMINAL:
                    filterTerminal.setBackgroundResource(R.drawable.background_tab_selected);
                    break;

            }

        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Shows the bus_stop_refresh_layout spinner for 1000 ms. The layout is looked up again inside
     * the delayed callback and null-checked both times, so a missing layout just skips the flash.
     */
    public void flashBusStopProgress() {
        try {
            SwipeRefreshLayout progressLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_refresh_layout);
            if (progressLayout != null) {
                progressLayout.setRefreshing(true);
                // The no-argument Handler uses the calling thread's Looper, so this must run on a
                // thread that has one, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SwipeRefreshLayout progressLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_refresh_layout);
                            if (progressLayout != null) {
                                progressLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            // ignore it, nothing we can do
                        }
                    }
                }, 1000L);
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Same 1000 ms flash on the selection layout. It has no null check, so a missing layout throws
     * inside the try and is reported to Analytics.
     */
    public void flashBusStopSelectionProgress() {
        try {
            final SwipeRefreshLayout progressLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_selection_refresh_layout);
            progressLayout.setRefreshing(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressLayout.setRefreshing(false);
                    } catch (Exception e) {
                        // ignore it, nothing we can do
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Swipe variant of the flash. It also hides the location refresh button while the spinner
     * shows and brings it back only if nearest is still selected when the 1000 ms delay ends.
     */
    public void flashBusStopSelectionProgressBySwipe() {
        try {
            final SwipeRefreshLayout progressLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_selection_refresh_layout);
            final ImageButton refreshLocation = (ImageButton) findViewById(R.id.refresh_location_button);
            // INVISIBLE keeps the button's space in the layout while the spinner shows. The button
            // is set VISIBLE again after 1000 ms if the nearest filter is still active by then.
            refreshLocation.setVisibility(View.INVISIBLE);
            progressLayout.setRefreshing(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressLayout.setRefreshing(false);
                        if (busStopFilterChoice == FILTER_NEAREST) {
                            refreshLocation.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    /**
     * Null-safe toggle of swipe-to-refresh on the selection layout. setBusStopFilterChoice calls
     * it to allow swipe on the nearest tab only.
     */
    public void setBusStopSelectionRefreshBySwipeEnabled(boolean enabled) {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.bus_stop_selection_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }
}
