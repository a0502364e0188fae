/*
 * Stores app settings, favorites and recent stops in the preference SQLite database that DBHelper
 * opens. Plain settings are name/value text rows in the preferences table. Favorite stops and
 * their chosen services live in the favorite_bus_stop and favorite_bus_stop_service tables, and
 * recent stops are kept as one delimited string. The typed getters and setters go through
 * getString and setString, which catch and log database errors so that reads fall back to the
 * caller's default. Favorite lists are joined with DataMall stop data, given distances by
 * LocationHelper and sorted by distance, title or a stored custom order. exportPreferences and
 * importPreferences move the same key set to and from an ExternalPreferences text, and the
 * PREF_LAST_UPDATED tick decides which side is newer.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.lorvavex.singbus.App;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.FavoriteBusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.util.DBHelper;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields besides constants. Each method passes its
 * Context on to DBHelper, DataMall, LocationHelper or the activity's synchronizer.
 */
public class Preferences {

    // strings
    private static final String PREF_RECENT_BUS_STOPS = "pref_recent_bus_stops";
    /**
     * exportPreferences and importPreferences use this key only inside the external content.
     * Locally, favorites are rows of favorite_bus_stop, not a preferences entry under this name.
     */
    private static final String PREF_FAVORITE_BUS_STOPS = "pref_favorite_bus_stops";
    /**
     * Also used only in the external content; locally these values are rows of
     * favorite_bus_stop_service, serialized by getAllFavoriteBusStopServiceNumbersAsString.
     */
    private static final String PREF_FAVORITE_BUS_STOP_SERVICES = "pref_favorite_bus_stop_services";
    private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
    /**
     * Written by setView with one of the VIEW_ constants below; getView falls back to VIEW_ARRIVAL
     * when unset.
     */
    private static final String PREV_VIEW = "prev_view";
    private static final String PREV_BUS_STOP_ID = "prev_bus_stop_id";
    private static final String PREV_SERVICE_NUMBER = "prev_service_number";
    private static final String PREV_SERVICE_DIRECTION = "prev_service_direction";
    private static final String LAST_KNOWN_LOCATION = "last_known_location";
    private static final String NOTICES = "notices";

    private static final String UPGRADE_VERSION = "upgrade_version";
    private static final String PREF_STARTUP_SCREEN = "pref_startup_screen";
    private static final String PREF_BUS_STOP_TRACKING_MODE = "pref_bus_stop_tracking_mode";
    private static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE = "pref_bus_stop_tracking_favor_favorite_distance";
    private static final String PREF_BUS_ARR_REFRESH_FREQ = "pref_bus_arr_refresh_freq";
    private static final String PREF_BUS_STOP_PRELOAD_SELECTION = "pref_bus_stop_preload_selection";
    private static final String PREF_STARTUP_BUS_ARR_VIEW = "pref_startup_bus_arr_view";
    private static final String LAST_BUS_ARR_VIEW = "last_bus_arr_view";
    private static final String PREF_AUTO_EXPAND_FAVORITES = "pref_auto_expand_favorites";
    private static final String PREF_BUS_PLATE_COLOR_SCHEME = "pref_bus_plate_color_scheme";
    private static final String PREF_FAVORITES_SORT_BY = "pref_favorites_sort_by";
    private static final String PREF_FAVORITES_CUSTOM_ORDER = "pref_favorites_custom_order";
    /**
     * PREF_LAST_SYNC records the local time at which importPreferences last applied external
     * content. PREF_LAST_UPDATED is the tick compared between the local and external copies to
     * decide whether an import happens at all.
     */
    private static final String PREF_LAST_SYNC = "pref_last_sync";
    private static final String PREF_LAST_UPDATED = "pref_last_updated";
    /**
     * Public, unlike most keys here. Neither this key nor PREF_NOTICES_READ is in the
     * export/import key lists, so their values stay on the device.
     */
    public static final String PREF_BACK_BUTTON_ACTION = "pref_back_button_action";
    public static final String PREF_NOTICES_READ = "pref_notices_read";

    // booleans
    private static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE = "pref_bus_stop_tracking_favor_favorite";
    private static final String PREF_BUS_ARR_DENOTE_SCHEDULED_TIMINGS = "pref_bus_arr_denote_scheduled_timings";
    private static final String PREF_BUS_ARR_SHOW_ABSOLUTE_TIMINGS = "pref_bus_arr_show_absolute_timings";
    private static final String PREF_SHOW_NEARBY_BUS_STOP_MAP = "pref_show_nearby_bus_stop_map";
    private static final String PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE = "pref_show_turn_off_auto_manage_launch_notice";
    private static final String UPGRADE_AVAILABLE = "upgrade_available";
    private static final String PREF_BUS_ARR_SEARCH_BUS_SERVICES = "pref_bus_arr_search_bus_services";
    private static final String PREF_BUS_ARR_SHOW_THIRD_BUS = "pref_bus_arr_show_third_bus";
    private static final String PREF_GOOGLE_ACCOUNT_CONNECTED = "pref_google_account_connected";
    private static final String PREF_GOOGLE_ACCOUNT_AUTHORIZATION_PROMPTED = "pref_google_account_authorization_prompted";
    private static final String PREF_SHOW_SHORT_TRIP_SERVICES = "pref_show_short_trip_services";
    private static final String PREF_LOCATION_TRACKING = "pref_location_tracking";
    private static final String PREF_SWITCH_ARR_VIEW_BY_SWIPE = "pref_switch_arr_view_by_swipe";
    private static final String PREF_BUS_ARR_SHOW_VIEW_BUTTON = "pref_bus_arr_show_view_button";
    private static final String PREF_BUS_ARR_SHOW_FILTER_BUTTON = "pref_bus_arr_show_filter_button";
    private static final String PREF_BUS_ARR_SHOW_REFRESH_BUTTON = "pref_bus_arr_show_refresh_button";

    // others
    private static final String PREV_ALARM_SCHEDULE = "prev_alarm_schedule";
    private static final String NO_ESTIMATION_INFO = "no_est_info";
    private static final String PREV_INSTALLED_MAJOR_VERSION = "prev_installed_major_version";

    // bus-arr pref values
    public static final String PREF_BUS_ARR_REFRESH_FREQ_VALUE_LOW = "low";
    public static final String PREF_BUS_ARR_REFRESH_FREQ_VALUE_MEDIUM = "medium";
    public static final String PREF_BUS_ARR_REFRESH_FREQ_VALUE_HIGH = "high";
    /**
     * getBusArrivalRefreshFrequency returns this when no row exists for PREF_BUS_ARR_REFRESH_FREQ.
     */
    public static final String PREF_BUS_ARR_REFRESH_FREQ_DEFAULT_VALUE = PREF_BUS_ARR_REFRESH_FREQ_VALUE_LOW;

    public static final boolean PREF_BUS_ARR_DENOTE_SCHEDULED_TIMINGS_DEFAULT_VALUE = true;
    public static final boolean PREF_BUS_ARR_SHOW_ABSOLUTE_TIMINGS_DEFAULT_VALUE = false;
    public static final boolean PREF_BUS_ARR_SHOW_THIRD_BUS_DEFAULT_VALUE = true;

    // general pref values
    public static final String PREF_STARTUP_SCREEN_VALUE_BUS_ARRIVAL = "bus_arrival";
    public static final String PREF_STARTUP_SCREEN_VALUE_FAVORITES = "favorites";
    public static final String PREF_STARTUP_SCREEN_VALUE_JOURNEYS = "journeys";
    public static final String PREF_STARTUP_SCREEN_VALUE_BUS_GUIDE = "bus_guide";

    public static final String PREF_STARTUP_SCREEN_DEFAULT_VALUE = PREF_STARTUP_SCREEN_VALUE_BUS_ARRIVAL;

    public static final String PREF_AUTO_EXPAND_FAVORITES_VALUE_NEAREST = "nearest";
    public static final String PREF_AUTO_EXPAND_FAVORITES_VALUE_FIRST = "first";
    public static final String PREF_AUTO_EXPAND_FAVORITES_VALUE_ALL = "all";
    public static final String PREF_AUTO_EXPAND_FAVORITES_VALUE_NONE = "none";

    public static final String PREF_AUTO_EXPAND_FAVORITES_DEFAULT_VALUE = PREF_AUTO_EXPAND_FAVORITES_VALUE_NEAREST;


    public static final String PREF_BUS_PLATE_COLOR_SCHEME_VALUE_CLASSIC = "classic";
    public static final String PREF_BUS_PLATE_COLOR_SCHEME_VALUE_LUSH_GREEN = "lush_green";
    public static final String PREF_BUS_PLATE_COLOR_SCHEME_VALUE_BRIGHT_RED = "bright_red";
    public static final String PREF_BUS_PLATE_COLOR_SCHEME_VALUE_OPERATOR_COLOR = "operator_color";

    public static final String PREF_BUS_PLATE_COLOR_SCHEME_DEFAULT_VALUE = PREF_BUS_PLATE_COLOR_SCHEME_VALUE_CLASSIC;


    /**
     * The default and VALUE_PREVIOUS hold the same text, so an unset preference and a stored
     * "previous" read back identically.
     */
    public static final String PREF_STARTUP_BUS_ARR_VIEW_DEFAULT_VALUE = "previous";
    public static final String PREF_STARTUP_BUS_ARR_VIEW_VALUE_PREVIOUS = "previous";
    public static final String PREF_STARTUP_BUS_ARR_VIEW_VALUE_LIST = "list";
    public static final String PREF_STARTUP_BUS_ARR_VIEW_VALUE_QUEUE = "queue";
    public static final String PREF_STARTUP_BUS_ARR_VIEW_VALUE_SMART = "smart";


    /**
     * As with the startup view, the default equals VALUE_LIST, so an unset last view reads as the
     * list view.
     */
    public static final String LAST_BUS_ARR_VIEW_DEFAULT_VALUE = "list";
    public static final String LAST_BUS_ARR_VIEW_VALUE_LIST = "list";
    public static final String LAST_BUS_ARR_VIEW_VALUE_QUEUE = "queue";


    public static final String PREF_BUS_STOP_TRACKING_MODE_DEFAULT_VALUE = "per_view";
    public static final String PREF_BUS_STOP_TRACKING_MODE_VALUE_MANUAL = "manual";
    public static final String PREF_BUS_STOP_TRACKING_MODE_VALUE_PER_VIEW = "per_view";
    public static final String PREF_BUS_STOP_TRACKING_MODE_VALUE_CONTINUOUS = "continuous";

    /**
     * isFavorFavoriteInBusStopTracking reads its key with a literal false rather than this
     * constant, so changing this value does not change that getter's default.
     */
    public static final boolean PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DEFAULT_VALUE = false;
    public static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_VALUE_MID = "mid";
    public static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_VALUE_NEAR = "near";
    public static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_VALUE_FAR = "far";
    public static final String PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_DEFAULT_VALUE = PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_VALUE_MID;

    public static final boolean PREF_SHOW_NEARBY_BUS_STOP_MAP_DEFAULT_VALUE = true;
    public static final boolean PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE_DEFAULT_VALUE = false;
    public static final boolean PREF_SHOW_SHORT_TRIP_SERVICES_DEFAULT_VALUE = true;
    public static final boolean PREF_SWITCH_ARR_VIEW_BY_SWIPE_DEFAULT_VALUE = false;

    public static final String PREF_FAVORITES_SORT_BY_VALUE_CUSTOM_ORDER = "custom_order";
    public static final String PREF_FAVORITES_SORT_BY_VALUE_ALPHABETIC_ORDER = "alphabetical_order";
    public static final String PREF_FAVORITES_SORT_BY_VALUE_DISTANCE = "distance";
    /**
     * Distance is the default, but getOrderedFavoriteBusStops replaces it with alphabetical order
     * whenever location tracking is switched off.
     */
    public static final String PREF_FAVORITES_SORT_BY_DEFAULT_VALUE = PREF_FAVORITES_SORT_BY_VALUE_DISTANCE;

    /**
     * getPreviousAlarmSchedule returns this when nothing has been stored under
     * PREV_ALARM_SCHEDULE.
     */
    public static final int PREV_ALARM_SCHEDULE_DEFAULT_VALUE = 1;

    public static final String PREF_BUS_STOP_PRELOAD_SELECTION_VALUE_NEARBY = "nearby";
    public static final String PREF_BUS_STOP_PRELOAD_SELECTION_VALUE_RECENT = "recent";
    public static final String PREF_BUS_STOP_PRELOAD_SELECTION_VALUE_FAVORITE = "favorite";
    public static final String PREF_BUS_STOP_PRELOAD_SELECTION_DEFAULT_VALUE = PREF_BUS_STOP_PRELOAD_SELECTION_VALUE_NEARBY;

    /**
     * View names stored under PREV_VIEW by setView; nothing here checks that a stored value is one
     * of these.
     */
    public static final String VIEW_ARRIVAL = "arrival";
    public static final String VIEW_FAVORITES = "favorites";
    public static final String VIEW_JOURNEYS = "journeys";
    public static final String VIEW_GUIDE = "guide";
    public static final String VIEW_JOURNEY_TRACKER = "journey_tracker";

    /**
     * getLastKnownLocation returns this when no location has been stored; the value is handed back
     * as raw text, and nothing here parses it.
     */
    public static final String LAST_KNOWN_LOCATION_DEFAULT_VALUE = "1.290783,103.851795,,0,0";

    public static final String PREF_BACK_BUTTON_ACTION_VALUE_NAVIGATE_BACKWARD = "navigate_backward";
    public static final String PREF_BACK_BUTTON_ACTION_VALUE_NAVIGATE_HOME = "navigate_home";
    public static final String PREF_BACK_BUTTON_ACTION_VALUE_CLOSE_APP = "close_app";

    public static final String PREF_WARN_POWER_OPTIMIZATION = "pref_warn_power_optimization";

    /**
     * Names the external-content entry holding exported journey ids separated by commas; local
     * storage does not read this key directly.
     */
    private static final String JOURNEYS = "journeys";
    /**
     * Each journey is a local preferences row named with this prefix followed by its id.
     * importPreferences deletes every row that starts with the prefix before restoring the listed
     * journeys.
     */
    public static final String JOURNEY_PREFIX = "journey@";

    /**
     *
     * Helper class to simplify read/write of recent bus stops
     *
     */
    private static class RecentBusStop {
        /**
         * Pairs a stop id with its last visit time so that registerRecentBusStop can sort entries
         * newest first before writing them back as text.
         */
        public final String busStopId;
        public final Date time;
        public RecentBusStop(String busStopId, Date time) {
            this.busStopId = busStopId;
            this.time = time;
        }

    }


    /**
     * Get favorite bus stop for given busStopId
     *
     * @param context
     * @param busStopId
     * @return
     */
    public static Favorite getFavorite(Context context, String busStopId) {
        // Stays null when the stop has no favorite row or the query throws, so callers must treat
        // null as "not a favorite".
        Favorite favorite = null;

        try {
            // Only the first matching row is read, so at most one title is used per stop id.
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select title from favorite_bus_stop where bus_stop_id=?", new String[]{ busStopId });

            if (cursor.moveToNext()) {
                String title = cursor.getString(0);
                // A blank stored title falls back to the stop's DataMall title, and to the bare id
                // when DataMall has no such stop. For example, id "123" with an empty title and no
                // DataMall entry yields the title "123".
                if( title == null || title.isBlank() ) {
                    BusStop busStop = DataMall.getBusStopOrNull(context, busStopId);
                    if( busStop != null ) {
                        title = busStop.getTitle();
                    } else {
                        title = busStopId;
                    }
                }
                favorite = new Favorite();
                favorite.setTitle(title);
                favorite.setBusStopID(busStopId);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("#: error getting favorite bus stop: %s", new Object[]{e.getMessage()});
        }

        return favorite;
    }


    /**
     * Remove favorite for given busStopId
     *
     * @param context
     * @param busStopId
     */
    public static void removeFavorite(Context context, String busStopId) {

        try {

            // The sync call shares the try block with the delete, so persistToGoogleDrive runs
            // only when the delete did not throw.
            DBHelper.getPreferenceDatabase(context).execSQL("delete from favorite_bus_stop where bus_stop_id=?", new String[]{ busStopId });

            persistToGoogleDrive(context);


        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }


    /**
     * Add favorite
     * @param context
     * @param favorite
     */
    public static void addFavorite(Context context, Favorite favorite) {

        try {

            // As in removeFavorite, the sync is attempted only after the write succeeds; failures
            // go to Analytics instead of the log.
            DBHelper.getPreferenceDatabase(context).execSQL("insert or replace into favorite_bus_stop(bus_stop_id,title) values (?,?)", new String[]{ favorite.getBusStopID(), favorite.getTitle() });

            persistToGoogleDrive(context);

        } catch (Exception e) {
            Analytics.trackException(e);
        }

    }


    /**
     * Update favorite
     *
     * @param context
     * @param favorite
     */
    public static void updateFavorite(Context context, Favorite favorite) {

        try {
            // Only the title column changes. For a stop that has no favorite row, the update
            // matches nothing and no favorite is created.
            DBHelper.getPreferenceDatabase(context).execSQL("update favorite_bus_stop set title=? where bus_stop_id=?", new String[]{ favorite.getTitle(), favorite.getBusStopID() });
            persistToGoogleDrive(context);
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }


    /**
     * Returns a new list in the order of busStops: favorite stops are wrapped as FavoriteBusStop
     * and the rest pass through as they are. With addDistance true, the wrapper carries the
     * favorite's resolved title; with false, it keeps the stop's own title. If anything throws,
     * the original input list is returned instead of the partly built copy.
     */
    public static List<BusStop> populateBusStopsWithFavoriteTitle(Context context, List<BusStop> busStops, boolean addDistance) {

        List<BusStop> newBusStops = new ArrayList<>();

        // Maps each favorite stop id to its resolved title. The whole favorites table is read
        // once, so the loop over busStops needs no query per stop.
        Map<String, String> _favorites = new HashMap<>();
        try {

            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select bus_stop_id,title from favorite_bus_stop", null);
            while (cursor.moveToNext()) {
                String busStopId = cursor.getString(0);
                String title = cursor.getString(1);

                // Same blank-title fallback as getFavorite: the DataMall title first, then the id
                // itself.
                if( title == null || title.isBlank() ) {
                    BusStop busStop = DataMall.getBusStopOrNull(context, busStopId);
                    if( busStop != null ) {
                        title = busStop.getTitle();
                    } else {
                        title = busStopId;
                    }
                }

                _favorites.put(busStopId, title);
            }
            cursor.close();

            // mark favorites in bus stops list

            for (BusStop busStop : busStops) {

                if(_favorites.containsKey(busStop.getBusStopId())) {
                    if(addDistance) {
                        newBusStops.add(new FavoriteBusStop(busStop, _favorites.get(busStop.getBusStopId())));
                    } else {
                        newBusStops.add(new FavoriteBusStop(busStop, busStop.getTitle()));
                    }
                } else {
                    newBusStops.add(busStop);
                }
            }

        } catch (Exception e) {
            Logger.error("#: error adding favourite title to bus stop list: %s", new Object[]{e.getMessage()});
            return busStops;
        }

        return newBusStops;

    }


    /**
     * Single-stop form of the list method. It wraps the stop with its favorite title from
     * getFavorite, or returns it unchanged when it is not a favorite or the lookup failed.
     */
    public static BusStop populateBusStopWithFavoriteTitle(Context context, BusStop busStop) {

        Favorite favorite = getFavorite(context, busStop.getBusStopId() );
        if( favorite != null ) {
            return new FavoriteBusStop(busStop, favorite.getTitle());
        }

        return busStop;

    }



    /**
     * Get recent bus stops in stored order, without distance
     * @param context
     * @param currentLocationOrNull not used, distance is always set to -1
     * @return
     */
    public static List<BusStop> getRecentBusStops(Context context, Location currentLocationOrNull ) {

        List<BusStop> busStops = new ArrayList<>();

        // The stored form is id:millis;id:millis, newest first, as written by
        // registerRecentBusStop. An unset value gives "", which splits into one empty item that
        // fails the two-part check, so the result is empty.
        String s = Preferences.getString(context, PREF_RECENT_BUS_STOPS, "");
        String[] array = s.split("\\;");

        for (String item : array) {

            String[] parts = item.split("\\:");
            if (parts.length == 2) {
                try {
                    String busStopId = parts[0].trim();
                    Date time = new Date(Long.parseLong(parts[1].trim()));

                    // Ids that DataMall no longer knows are dropped, so the list can be shorter
                    // than the stored string. A malformed timestamp throws NumberFormatException,
                    // which is logged, and only that item is skipped.
                    if( DataMall.existsBusStop(context, busStopId) ) {
                        BusStop busStop = DataMall.getBusStop(context, busStopId);
                        busStops.add(busStop);
                        // A distance of -1 marks the distance as unknown; the favorite methods use
                        // the same marker.
                        busStop.setDistance(-1);
                        busStop.setLastVisited(time);
                    }

                } catch (Exception e) {

                    Logger.error(e);

                }

            }

        }

        Logger.debug("#: total record count: %d data: %s", new Object[]{busStops.size(), s});

        return busStops;

    }


    /**
     * Register recent bus stop
     *
     * @param context
     * @param busStopId
     */
    public static void registerRecentBusStop(Context context, String busStopId) {

        // Collects every parseable stored entry, updates or appends the given stop, sorts newest
        // first, keeps 10 and writes the string back.
        List<RecentBusStop> items = new ArrayList<>();

        // Set when the stop is already stored, so its time is refreshed in place instead of a
        // duplicate entry being appended.
        boolean found = false;
        String s = Preferences.getString(context, PREF_RECENT_BUS_STOPS, "");
        String[] array = s.split("\\;");

        for (String item : array) {

            String[] parts = item.split("\\:");
            if (parts.length == 2) {
                try {
                    String _busStopId = parts[0].trim();
                    Date time = new Date(Long.parseLong(parts[1].trim()));

                    if (_busStopId.equals(busStopId)) {
                        time = new Date();
                        found = true;
                    }
                    items.add(new RecentBusStop(_busStopId, time));
                } catch (Exception e) {
                    Logger.error(e);
                }

            }

        }

        // if busStopId not found, add it

        if (!found) {
            // A new stop gets the current time, so after the descending sort below it is always
            // placed at the front.
            items.add(new RecentBusStop(busStopId, new Date()));
        }

        // sort them according to time descending

        ListHelper.sort(items, (o1, o2) -> Long.compare(o2.time.getTime(), o1.time.getTime()), "PreferencesA");

        // not more than 10 records

        if (items.size() > 10) {
            // Because the entries are sorted newest first, keeping the first 10 drops the oldest.
            // For example, stored A:100;B:200 plus registering C at 300 gives C:300;B:200;A:100.
            // If ten entries already exist and an eleventh is added, the oldest of them falls off.
            items = items.subList(0, 10);
        }

        // produce final string

        StringBuilder sb = new StringBuilder();
        // Rebuilds the same id:millis;... format that getRecentBusStops parses, with ";" only
        // between entries.
        for (RecentBusStop data : items) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(data.busStopId);
            sb.append(":");
            sb.append(data.time.getTime());
        }

        // persist to preference

        Logger.debug("#: saving preferences: %s", new Object[]{sb.toString()});

        // The whole string is overwritten on each call. No Google Drive sync is triggered, and
        // recent stops are not among the exported keys.
        Preferences.setString(context, PREF_RECENT_BUS_STOPS, sb.toString());

    }



    /**
     * Get all registered favorite bus stops
     *
     * @param context
     * @param currentLocationOrNull
     * @param maxDistance if not -1, will only return bus stops closer than this distance
     * @return
     */
    public static List<BusStop> getFavoriteBusStops(Context context, Location currentLocationOrNull, int maxDistance) {
        List<BusStop> favorites = new ArrayList<>();

        // Distances are computed only when the user allows location tracking and the location
        // service is available. Otherwise every stop gets -1 and the list is ordered by title.
        boolean addDistance = Preferences.isLocationTrackingEnabled(context) && LocationHelper.isLocationServiceAvailable(context);
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select bus_stop_id,title from favorite_bus_stop", null);
            while (cursor.moveToNext()) {
                String busStopId = cursor.getString(0);
                if( DataMall.existsBusStop(context, busStopId) ) {
                    // The stored title is passed to FavoriteBusStop exactly as read, without the
                    // blank-title fallback that getFavorite applies.
                    BusStop busStop = new FavoriteBusStop(DataMall.getBusStop(context, cursor.getString(0)), cursor.getString(1));

                    // A stop whose latitude or longitude is exactly 0 counts as having no
                    // coordinates and gets -1, as does every stop when no location is given.
                    if (addDistance && currentLocationOrNull != null && busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                        busStop.setDistance(LocationHelper.computeDistance(currentLocationOrNull, busStop.getLatitude(), busStop.getLongitude()));
                    } else {
                        busStop.setDistance(-1);
                    }
                    // Cleared so that favorites carry no visit time, unlike entries from
                    // getRecentBusStops.
                    busStop.setLastVisited(null);

                    // With a limit, a stop is kept only when its distance is known and strictly
                    // below maxDistance. For example, maxDistance 500 keeps a stop at 499 but
                    // drops one at 500 and any at -1. Passing -1 as maxDistance disables the
                    // filter.
                    if (maxDistance != -1 && (busStop.getDistance() == -1 || maxDistance <= busStop.getDistance())) {
                        continue;
                    }

                    favorites.add(busStop);
                }
            }
            cursor.close();

            // sort them according to distance from current location or alphabetically

            if (favorites.size() > 1) {
                if (addDistance) {
                    // Stops with a known distance come first, nearest first, and stops at -1
                    // follow in title order. For example, 300 m, unknown "Alpha" and 120 m sort as
                    // 120 m, 300 m, then Alpha.
                    ListHelper.sort(favorites, (o1, o2) -> {
                        if (o1.getDistance() != -1 && o2.getDistance() != -1) {
                            return Integer.compare(o1.getDistance(), o2.getDistance());
                        } else if (o1.getDistance() != -1) {
                            return -1;
                        } else if (o2.getDistance() != -1) {
                            return 1;
                        } else {
                            return o1.getTitle().compareTo(o2.getTitle());
                        }
                    }, "PreferencesA");
                } else {
                    ListHelper.sort(favorites, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()), "PreferencesB");
                }
            }

        } catch (Exception e) {
            // An exception stops reading and returns whatever was collected so far, which may not
            // be sorted yet.
            Logger.error("#: error adding favourite bus stop: %s", new Object[]{e.getMessage()});
        }

        Logger.debug("#: returning favourite bus stops!");

        return favorites;

    }


    /**
     * List of all favorite bus stops as string
     *
     * @param context
     * @return
     */
    public static String getFavoriteBusStopsAsString(Context context ) {

        // Produces id:title;id:title with encoded titles, for stops known to DataMall. With no
        // location passed, every distance is -1, so the order is always by title.
        StringBuilder sb = new StringBuilder();
        for (BusStop busStop : Preferences.getFavoriteBusStops(context,null,-1)) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(busStop.getBusStopId());
            sb.append(":");
            sb.append(encodeBusStopTitle(busStop.getTitle()));
        }
        return sb.toString();

    }


    /**
     * Escapes the three separators of the favorites string so that a title cannot break the split
     * in setFavoriteBusStopsFromString. "%" is doubled first, and then ":", "," and ";" become %1,
     * %2 and %3; for example "A:B" becomes "A%1B".
     */
    private static String encodeBusStopTitle( String s ) {

        return s.replace("%", "%%").replace(":", "%1").replace(",", "%2").replace(";", "%3");

    }


    /**
     * Turns %1, %2 and %3 back into ":", "," and ";", and then %% back into "%"; for example
     * "A%1B" becomes "A:B".
     */
    private static String decodeBusStopTitle( String s ) {
        return s.replace("%1", ":").replace("%2", ",").replace("%3", ";").replace("%%", "%");
    }


    /**
     * Get all registered favorite bus stops in order of: custom order, alphabetical or distance from current location
     *
     * @param context
     * @param completeOrderOnly
     * @return
     */
    public static List<BusStop> getOrderedFavoriteBusStops(Context context, boolean completeOrderOnly) {

        List<BusStop> favorites = new ArrayList<>();

        try {

            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select bus_stop_id,title from favorite_bus_stop", null);
            while (cursor.moveToNext()) {
                // As in getFavoriteBusStops, rows whose bus stop is missing from DataMall are
                // skipped.
                if( DataMall.existsBusStop(context, cursor.getString(0)) ) {
                    BusStop busStop = new FavoriteBusStop(DataMall.getBusStop(context, cursor.getString(0) ), cursor.getString(1));
                    favorites.add(busStop);
                }
            }
            cursor.close();

            // Here distance depends only on the location service being available, not on the
            // tracking preference. That preference is consulted below only to decide whether
            // distance may be the sort key.
            boolean addDistance = LocationHelper.isLocationServiceAvailable(context);
            if (addDistance) {
                LocationHelper.computeDistanceFromCurrentLocation(context, favorites);
            }


            // sort them according to user preference
            // only auto sort by current location if location tracking enabled

            if (favorites.size() > 1) {

                // completeOrderOnly forces the custom order, whatever sort the user has chosen.
                String sortBy = completeOrderOnly ? PREF_FAVORITES_SORT_BY_VALUE_CUSTOM_ORDER : getString(context, PREF_FAVORITES_SORT_BY, PREF_FAVORITES_SORT_BY_DEFAULT_VALUE);

                // With tracking off, a stored distance preference is downgraded to alphabetical
                // order, so the distances computed above do not affect the ordering.
                if (!isLocationTrackingEnabled(context) && PREF_FAVORITES_SORT_BY_VALUE_DISTANCE.equals(sortBy)) {
                    sortBy = PREF_FAVORITES_SORT_BY_VALUE_ALPHABETIC_ORDER;
                }

                switch (sortBy) {

                    case PREF_FAVORITES_SORT_BY_VALUE_CUSTOM_ORDER:

                        // The custom order is a comma-separated list of stop ids. The default ""
                        // splits into one empty id, which is skipped, leaving the favorites in
                        // title order.
                        String _sortOrder = getFavoritesCustomOrder(context);
                        Logger.debug("#: custom sort order: %s", new Object[]{_sortOrder});

                        // first sort alphabetically to add all new bus stops to the end of the list

                        ListHelper.sort(favorites, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()), "PreferencesD" );

                        // then sort according to sort order, if not complete, will leave additional elements at the end with above order

                        String[] values = _sortOrder.split(",");
                        // Walking the ids from last to first and moving each one found to index 0
                        // leaves the listed stops in listed order, ahead of the rest. For example,
                        // Alpha(1), Beta(2), Gamma(3) with order "3,1": moving id 1 to the front
                        // leaves the order unchanged, and then moving id 3 gives Gamma, Alpha,
                        // Beta. Ids with no matching favorite are ignored.
                        for(int i=values.length-1;i>=0; --i ) {
                            String busStopId = values[i];
                            if( !busStopId.isEmpty() ) {
                                BusStop busStop = null;
                                // A linear search for the first favorite with this id, so the
                                // total work grows with the number of ids times the number of
                                // favorites.
                                for(BusStop busStop_ : favorites) {
                                    if(busStop_.getBusStopId().equals(busStopId)) {
                                        busStop = busStop_;
                                        break;
                                    }
                                }

                                if( busStop != null ) {
                                    favorites.remove(busStop);
                                    favorites.add(0, busStop );
                                }

                            }
                        }
                        break;

                    case PREF_FAVORITES_SORT_BY_VALUE_ALPHABETIC_ORDER:

                        ListHelper.sort(favorites, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()), "PreferencesC" );

                        break;


                    // Any stored value not matched above, including an unknown one, falls through
                    // to distance ordering.
                    case PREF_FAVORITES_SORT_BY_VALUE_DISTANCE:
                    default:

                        // When distances could not be computed, the stops are ordered by title.
                        // Otherwise known distances come first in ascending order, and unknown
                        // ones follow in title order.
                        if (addDistance) {
                            ListHelper.sort(favorites, (o1, o2) -> {
                                if (o1.getDistance() != -1 && o2.getDistance() != -1) {
                                    return Integer.compare(o1.getDistance(), o2.getDistance());
                                } else if (o1.getDistance() != -1) {
                                    return -1;
                                } else if (o2.getDistance() != -1) {
                                    return 1;
                                } else {
                                    return o1.getTitle().compareTo(o2.getTitle());
                                }
                            }, "PreferencesE");
                        } else {
                            ListHelper.sort(favorites, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()), "PreferencesF");
                        }
                        break;
                }
            }


        } catch (Exception e) {
            // Errors are logged and the list as built so far is returned, possibly unsorted.
            Logger.error(e);
        }


        return favorites;

    }


    /**
     * This will return the nearest registered favorite bus stop, or if none, the given default bus stop
     *
     * @param context
     * @param location
     * @param nearby
     * @return
     */
    public static BusStop findNearestFavoriteBusStop(Context context, Location location, int nearby, BusStop defaultBusStop) {

        // Relies on getFavoriteBusStops putting the nearest known distance first. When nearby is
        // not -1, only stops with a known distance below that limit survive, so with tracking off
        // or no location the list is empty and defaultBusStop is returned. With nearby -1, the
        // first entry is returned even if its distance is unknown.
        List<BusStop> busStops = Preferences.getFavoriteBusStops(context, location, nearby);
        if (!busStops.isEmpty()) {
            return busStops.get(0);
        }

        return defaultBusStop;

    }


    /**
     * Get registered favorite bus stop services for given busStopId
     *
     * @param context
     * @param busStopId
     * @return
     */
    public static List<String> getFavoriteBusStopServiceNumbers(Context context, String busStopId) {

        // Service numbers come back exactly as stored, in query order. An empty list means either
        // none are stored or the query failed.
        List<String> serviceNumbers = new ArrayList<>();

        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select service_number from favorite_bus_stop_service where bus_stop_id=?", new String[]{ busStopId });

            while (cursor.moveToNext()) {
                serviceNumbers.add(cursor.getString(0));
            }

            cursor.close();
        } catch (Exception e) {
            Logger.error("#: error getting favorite bus stop services: %s", new Object[]{e.getMessage()});
        }

        return serviceNumbers;

    }


    /**
     * Get registered favorite bus stop services for given busStopId
     *
     * @param context
     * @param busStopId
     * @return
     */
    public static List<BusService> getFavoriteBusStopServices(Context context, String busStopId) {

        // Services that DataMall does not know are left out, so for the same stop this list can be
        // shorter than the one from getFavoriteBusStopServiceNumbers.
        List<BusService> busServices = new ArrayList<>();

        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select service_number from favorite_bus_stop_service where bus_stop_id=?", new String[]{ busStopId });

            while (cursor.moveToNext()) {
                BusService busService = DataMall.getBusService( context, cursor.getString(0) );
                if(busService != null ) {
                    busServices.add(busService);
                }
            }

            cursor.close();
        } catch (Exception e) {
            Logger.error("#: error getting favorite bus stop services: %s", new Object[]{e.getMessage()});
        }

        return busServices;

    }


    /**
     * List of all registered favorite bus stop services for all bus stops
     *
     * @param context
     * @return
     */
    public static String getAllFavoriteBusStopServiceNumbersAsString(Context context) {

        // Groups the rows by stop id and writes stop:svc,svc;stop:svc, the format that
        // setFavoriteBusStopServicesFromString parses. The order of stops follows HashMap
        // iteration and is not defined; within a stop, services keep query order.
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> services = new HashMap<>();

        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select bus_stop_id,service_number from favorite_bus_stop_service", null);
            while (cursor.moveToNext()) {
                String busStopId = cursor.getString(0);
                String serviceNumber = cursor.getString(1);

                List<String> list;
                if (services.containsKey(busStopId)) {
                    list = services.get(busStopId);
                } else {
                    list = new ArrayList<>();
                    services.put(busStopId, list);
                }

                list.add(serviceNumber);

            }
            cursor.close();

            for (String busStopId : services.keySet()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(busStopId);
                sb.append(":");

                boolean isFirst = true;
                for (String serviceNumber : services.get(busStopId)) {
                    if( !isFirst ) {
                        sb.append(",");
                    } else {
                        isFirst = false;
                    }
                    sb.append(serviceNumber);
                }
            }

        } catch (Exception e) {
            // A failure partway through returns the partially built string.
            Logger.error("#: error getting all favorite bus stop services: %s", new Object[]{e.getMessage()});
        }

        return sb.toString();

    }


    /**
     * Populate all favorite bus stops from supplied string
     *
     * @param context
     * @param value
     */
    public static void setFavoriteBusStopsFromString(Context context, String value) {

        // A null value leaves the existing favorites untouched. Any non-null value, even "", first
        // deletes every favorite row, so an empty string clears them all.
        if (value != null) {

            try {

                SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

                // delete all favorite bus stops

                db.execSQL("delete from favorite_bus_stop");

                // add all new bus stops

                String[] items = value.split(";");
                for (String item : items) {
                    String[] parts = item.split(":");
                    // Entries that do not split into exactly two parts are skipped. Encoded titles
                    // contain no colon, but an entry with an empty title, such as "123:", splits
                    // into one part and is skipped as well.
                    if (parts.length == 2) {
                        // The title is trimmed before decoding, so leading or trailing spaces in a
                        // restored title are lost.
                        String title = decodeBusStopTitle(parts[1].trim());
                        Logger.debug("Preference.setFavoriteBusStopsFromString(): adding favorite bus stop: %s: %s", new Object[]{parts[0].trim(), title});
                        db.execSQL("insert into favorite_bus_stop (bus_stop_id,title) values (?,?)", new String[]{parts[0].trim(), title});
                    }
                }

            } catch (Exception e) {
                Logger.error("error setting favorite bus stop services: %s", new Object[]{e.getMessage()});
            }

        }
    }


    /**
     * Populate favorite bus stop services from supplied string
     *
     * @param context
     * @param value
     */
    public static void setFavoriteBusStopServicesFromString(Context context, String value) {

        // As with favorite stops, null changes nothing, while any other value first empties the
        // whole services table.
        if (value != null) {

            try {

                SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

                // delete all favorite bus stop services

                db.execSQL("delete from favorite_bus_stop_service");

                // add all new bus stop services

                String[] items = value.split(";");
                for (String item : items) {
                    String[] parts = item.split(":");
                    if (parts.length == 2) {
                        // Each service in the comma list becomes its own row; for example
                        // "123:10,14" inserts (123,10) and (123,14).
                        String[] services = parts[1].split(",");
                        for( String service : services ) {
                            Logger.debug("Preference.setFavoriteBusStopServicesFromString(): adding favorite bus stop service: %s: %s", new Object[]{parts[0].trim(), service.trim() });
                            db.execSQL("insert into favorite_bus_stop_service (bus_stop_id,service_number ) values (?,?)", new String[]{parts[0].trim(), service.trim() });
                        }
                    }
                }


            } catch (Exception e) {
                Logger.error("#: error setting favorite bus stop services: %s", new Object[]{e.getMessage()});
            }

        }
    }


    /**
     * Register favorite bus stop services for given bus stop
     *
     * @param context
     * @param busStopId
     * @param serviceNumbers
     */
    public static void setFavoriteBusStopServiceNumbers(Context context, String busStopId, List<String> serviceNumbers) {

        // A null list changes nothing, and an empty list removes every favorite service of the
        // stop. Unlike the single-item add and remove methods, this method never triggers a Google
        // Drive sync.
        if (serviceNumbers != null) {
            try {

                SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

                // remove all previous

                db.execSQL("delete from favorite_bus_stop_service where bus_stop_id=?", new String[]{ busStopId });

                // re-add all

                for (String serviceNumber : serviceNumbers) {
                    Logger.debug("Preference.setFavoriteBusStopServicesFromString(): adding favorite bus stop service: %s: %s", new Object[]{busStopId, serviceNumber});
                    db.execSQL("insert into favorite_bus_stop_service (bus_stop_id,service_number) values (?,?)", new String[]{busStopId, serviceNumber});
                }

            } catch (Exception e) {
                Logger.error("#: error setting favorite bus stop services: %s", new Object[]{e.getMessage()});
            }
        }
    }


    /**
     * Removed registered favorite bus stop service for given bus stop
     *
     * @param context
     * @param busStopId
     * @param serviceNumber
     * @param persist if True then will attempt to persist changes, should use False if done in bulk
     */
    public static void removeFavoriteBusStopServiceNumber(Context context, String busStopId, String serviceNumber, boolean persist ) {

        // The sync call sits outside the try, so when persist is true a sync is attempted even if
        // the delete failed.
        try {

            DBHelper.getPreferenceDatabase(context).execSQL("delete from favorite_bus_stop_service where bus_stop_id=? and service_number=?", new String[]{ busStopId, serviceNumber });

        } catch (Exception e) {
            Logger.error("#: error removing favourite bus stop service: %s", new Object[]{e.getMessage()});
        }

        if( persist ) {
            persistToGoogleDrive(context);
        }

    }


    /**
     * Register favorite bus stop service for given bus stop
     *
     * @param context
     * @param busStopId
     * @param serviceNumber
     * @param persist if True then will attemp to persist changes, should use False if done in bulk
     */
    public static void addFavoriteBusStopServiceNumber(Context context, String busStopId, String serviceNumber, boolean persist ) {

        try {

            DBHelper.getPreferenceDatabase(context).execSQL("insert or replace into favorite_bus_stop_service (bus_stop_id,service_number) values (?,?)", new String[]{ busStopId, serviceNumber });

        } catch (Exception e) {
            Logger.error("#: error adding favourite bus stop service: %s", new Object[]{e.getMessage()});
        }

        // As in removeFavoriteBusStopServiceNumber, the sync runs whenever persist is true,
        // whether or not the insert succeeded.
        if( persist ) {
            persistToGoogleDrive(context);
        }

    }


    /**
     * Get boolean preference value
     *
     * @param context
     * @param name
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(Context context, String name, boolean defaultValue) {

        // parseBoolean returns true only for "true" in any letter case. Any other stored text,
        // including a corrupt value, reads as false, not as the default.
        return Boolean.parseBoolean(getString(context, name, String.valueOf(defaultValue)));

    }


    /**
     * Set boolean preference value
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setBoolean(Context context, String name, boolean value) {

        // Stored as the text "true" or "false", which getBoolean parses back.
        setString(context, name, String.valueOf(value));

    }


    /**
     * Set boolean preference value and persist to google drive
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setBooleanAndPersist(Context context, String name, boolean value) {

        // The local write comes first, so the value is already in the database when the sync is
        // started.
        setBoolean(context, name, value);
        persistToGoogleDrive(context);

    }


    /**
     * Set string preference value and persist to google drive
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setStringAndPersist(Context context, String name, String value) {

        // Same order as setBooleanAndPersist: store first, then sync.
        setString(context, name, value);
        persistToGoogleDrive(context);

    }


    /**
     * Get int preference value
     *
     * @param context
     * @param name
     * @param defaultValue
     * @return
     */
    public static int getInteger(Context context, String name, long defaultValue) {

        // The default is turned into text and parsed back. A stored value that is not a valid int
        // makes parseInt throw NumberFormatException to the caller, because getString catches only
        // database errors.
        return Integer.parseInt(getString(context, name, String.valueOf(defaultValue)));

    }

    /**
     * Set int preference value
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setInteger(Context context, String name, int value) {

        setString(context, name, String.valueOf(value));
    }


    /**
     * Get long preference value
     *
     * @param context
     * @param name
     * @param defaultValue
     * @return
     */
    public static long getLong(Context context, String name, long defaultValue) {

        // As with getInteger, a non-numeric stored value throws NumberFormatException here instead
        // of falling back to the default.
        return Long.parseLong(getString(context, name, String.valueOf(defaultValue)));

    }


    /**
     * Set long preference value
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setLong(Context context, String name, long value) {

        setString(context, name, String.valueOf(value));

    }


    /**
     * Get string preference value
     *
     * @param context
     * @param name
     * @param defaultValue
     * @return
     */
    public static String getString(Context context, String name, String defaultValue) {

        try {

            // Returns the stored value when a row exists, even if that value is null. With no row,
            // or on any database error, the caller's default comes back unchanged.
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select value from preferences where name=?", new String[]{ name });
            if (cursor.moveToNext()) {
                String value = cursor.getString(0);
                defaultValue = value;
            }
            cursor.close();

        } catch (Exception e) {
            Logger.error("#: error getting value for '%s': %s", new Object[]{name, e.getMessage()});
        }

        return defaultValue;
    }


    /**
     * Set string preference value
     *
     * @param context
     * @param name
     * @param value
     */
    public static void setString(Context context, String name, String value) {

        try {

            SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
            // Failures are logged and not rethrown, so callers cannot tell that a write was lost.
            db.execSQL("insert or replace into preferences (name,value) values (?,?)", new String[]{ name, value });

        } catch (Exception e) {
            Logger.error("#: error setting value for '%s': %s", new Object[]{name, e.getMessage()});
        }



    }


    /**
     * Persist to google drive
     *
     * @param context
     */
    public static void persistToGoogleDrive(Context context) {

        try {
            Logger.debug("#: persisting to google drive ..");
            // An activity context is used directly; any other context goes through the
            // application's current activity, which is cast to SingBusActivity. Any exception,
            // such as a failed cast or a null current activity, is reported to Analytics, so
            // callers never see it.
            if( context instanceof SingBusActivity ) {
                ((SingBusActivity)context).getPreferenceSynchronizer().syncToGoogleDrive();
            } else {
                App app = (App) context.getApplicationContext();
                ((SingBusActivity)app.getCurrentActivity()).getPreferenceSynchronizer().syncToGoogleDrive();
            }
        } catch (Exception e) {
           Analytics.trackException(e);
        }

    }


    /**
     * Read JSON objects from storage
     *
     * @param context
     * @param name
     * @return
     */
    public static List<JSONObject> getJSONObjects(Context context, String name) {
        List<JSONObject> jsonObjects = new ArrayList<>();

        try {

            // Matches every row whose name starts with the given prefix by using LIKE. Single
            // quotes are doubled so that the prefix stays inside the SQL string literal.
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select name, value from preferences where name like '" + name.replace("'", "''") + "%'", null);

            // A row whose value is not valid JSON is logged and skipped, and the remaining rows
            // are still returned.
            while (cursor.moveToNext()) {
                try {
                    String jsonstr = cursor.getString(1);
                    Logger.debug("#: reading: %s", jsonstr);
                    jsonObjects.add(new JSONObject(jsonstr));
                } catch (Exception e) {
                    Logger.error("#: error parsing json string for '%s': %s", new Object[]{cursor.getString(0), e.getMessage()});
                }
            }
            cursor.close();

        } catch (Exception e) {
            Logger.error("#: error getting objects for prefix '%s': %s", new Object[]{name, e.getMessage()});
        }

        return jsonObjects;
    }


    /**
     * Read JSON object from storage
     *
     * @param context
     * @param name
     * @return
     */
    public static JSONObject getJSONObject(Context context, String name) {
        // Null when the row is missing, its value is not valid JSON, or the query fails.
        JSONObject obj = null;

        try {

            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select value from preferences where name=?", new String[]{ name });

            if (cursor.moveToNext()) {
                try {
                    String jsonstr = cursor.getString(0);
                    Logger.debug("#: reading: %s", jsonstr);
                    obj = new JSONObject(jsonstr);
                } catch (Exception e) {
                    Logger.error("#: error parsing json string for '%s': %s", new Object[]{name, e.getMessage()});
                }
            }
            cursor.close();

        } catch (Exception e) {
            Logger.error("#: error getting objects for prefix '%s': %s", new Object[]{name, e.getMessage()});
        }

        return obj;
    }


    /**
     * Write JSON object to preference storage
     *
     * @param context
     * @param name
     * @param object
     */
    public static void setJSONObject(Context context, String name, JSONObject object) {

        try {

            SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

            // Stored as JSON text in the preferences table with the same insert-or-replace
            // statement as setString, so getString on this name returns the raw JSON.
            String jsonstr = object.toString();
            Logger.debug("#: setting: %s",new Object[]{jsonstr});
            db.execSQL("insert or replace into preferences (name,value) values (?,?)", new String[]{ name, jsonstr });

        } catch (Exception e) {
            Logger.error("#: error setting objects for prefix '%s': %s", new Object[]{name, e.getMessage()});
        }

    }


    /**
     * Delete JSON object from preference storage
     *
     * @param context
     * @param name
     */
    public static void deleteJSONObject(Context context, String name) {

        try {

            SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

            Logger.debug("#: deleting: %s", new Object[]{name});
            // Removes only the row with exactly this name; deleteJSONObjects removes by prefix
            // instead.
            db.execSQL("delete from preferences where name=?", new String[]{ name });

        } catch (Exception e) {
            Logger.error("#: error deleting object '%s': %s", new Object[]{name, e.getMessage()});
        }
    }


    /**
     * Delete JSON objects with given prefix from preference storage
     * @param context
     * @param name
     */
    public static void deleteJSONObjects(Context context, String name) {

        try {

            SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);

            Logger.debug("#: deleting objects: %s", new Object[]{name});
            // Deletes every row whose name begins with the prefix, whatever kind of value it
            // holds. importPreferences calls this with JOURNEY_PREFIX.
            db.execSQL("delete from preferences where name like '" + name.replace("'", "''") + "%'");

        } catch (Exception e) {
            Logger.error("#: error deleting objects '%s': %s", new Object[]{name, e.getMessage()});
        }
    }


    /**
     * Get total custom view count
     * @param context
     * @return
     */
    public static int getTotalCustomViews(Context context) {
        int count = 0;
        try {

            // Counts the stops that have at least one favorite service row; for example, rows
            // (123,10), (123,14) and (456,2) count as 2.
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select count(distinct bus_stop_id) from favorite_bus_stop_service", null);
            if( cursor.moveToNext() ) {
                count = cursor.getInt(0);
            } else {
                count = 0;
            }
            cursor.close();

        } catch (Exception e) {
            Logger.error("#: error: %s", new Object[]{e.getMessage()});
        }
        return count;
    }


    /**
     * Export preferences to external content
     *
     * @param context
     * @param content
     * @return
     */
    public static String exportPreferences(Context context, String content) {

        Logger.debug("#: current content:\n%s",new Object[]{content});

        ExternalPreferences ep = new ExternalPreferences(content);

        // set tick
        // will be also set in local storage

        long tick = TimeHelper.getCurrentTime().getTime();
        // The same tick goes to local storage and into the export, so afterwards both
        // PREF_LAST_UPDATED values are equal. An importPreferences call on this device then skips
        // the content it just wrote: both ticks are 1000, and 1000 > 1000 is false.
        setLong(context, PREF_LAST_UPDATED, tick);
        ep.setLong(PREF_LAST_UPDATED, tick);

        // top-level preferences

        ep.fetchStringIfExists(context, PREF_LOCATION_TRACKING);
        // These keys mirror the setStringIfExists list in importPreferences. A key added to one
        // list must be added to the other, or its value will not round-trip.
        ep.fetchStringIfExists(context, PREF_BUS_ARR_REFRESH_FREQ);
        ep.fetchStringIfExists(context, PREF_BUS_ARR_SHOW_THIRD_BUS);
        ep.fetchStringIfExists(context, PREF_STARTUP_SCREEN);
        ep.fetchStringIfExists(context, PREF_BUS_STOP_TRACKING_MODE);
        ep.fetchStringIfExists(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE);
        ep.fetchStringIfExists(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE);
        ep.fetchStringIfExists(context, PREF_SHOW_NEARBY_BUS_STOP_MAP);
        ep.fetchStringIfExists(context, PREF_SWITCH_ARR_VIEW_BY_SWIPE);
        ep.fetchStringIfExists(context, PREF_STARTUP_BUS_ARR_VIEW);
        ep.fetchStringIfExists(context, PREF_AUTO_EXPAND_FAVORITES);
        ep.fetchStringIfExists(context, PREF_BUS_PLATE_COLOR_SCHEME);
        ep.fetchStringIfExists(context, PREF_FAVORITES_SORT_BY);
        ep.fetchStringIfExists(context, PREF_FAVORITES_CUSTOM_ORDER);
        ep.fetchStringIfExists(context, PREF_SHOW_SHORT_TRIP_SERVICES);

        // complex preferences

        String favoriteBusStops = Preferences.getFavoriteBusStopsAsString(context);
        // Written only when at least one favorite exists; with none, this call does not set
        // PREF_FAVORITE_BUS_STOPS.
        if (!favoriteBusStops.isEmpty()) {
            ep.setString(PREF_FAVORITE_BUS_STOPS, favoriteBusStops);
        }
        String favoriteBusStopServices = Preferences.getAllFavoriteBusStopServiceNumbersAsString(context);
        if (!favoriteBusStopServices.isEmpty()) {
            ep.setString(PREF_FAVORITE_BUS_STOP_SERVICES, favoriteBusStopServices);
        }

        // journeys

        StringBuilder sb = new StringBuilder();
        // Journey ids are gathered into a comma list, and each journey's own JOURNEY_PREFIX row is
        // handed to fetchStringIfExists alongside. importPreferences needs both to rebuild the
        // journeys.
        for(Journey journey : Journey.getJourneys(context) ) {
            if(sb.length()>0) {
                sb.append(",");
            }
            sb.append(journey.getId());

            ep.fetchStringIfExists(context, JOURNEY_PREFIX + journey.getId());
        }
        // Set even when there are no journeys, as an empty string; importPreferences then clears
        // all local journeys and restores none.
        ep.setString(JOURNEYS, sb.toString());

        content = ep.export();

        Logger.debug("#: new content:\n%s",new Object[]{content});

        return content;
    }


    /**
     * Import external preferences
     *
     * @param context
     * @param content
     * @return
     */
    public static boolean importPreferences(Context context, String content) {

        Logger.debug("#: current content:\n%s",new Object[]{content});

        ExternalPreferences ep = new ExternalPreferences(content);

        // tick

        long localLastUpdated = getLastUpdated(context);
        long externalLastUpdated = ep.getLong(PREF_LAST_UPDATED,0);
        // There are four cases. A tick of 0 means nothing was exported and returns true at once; a
        // tick later than now is rejected; a tick later than the local one is imported; an equal
        // or older tick is skipped. For example, with local 1000 and now 2000, an external 1500 is
        // imported, while 2500 and 900 are skipped.
        if( externalLastUpdated == 0 ) {

            // nothing exported yet

            return true;

        } else if( externalLastUpdated > TimeHelper.getCurrentTime().getTime()) {
            Logger.debug("#: external last updated newer than current time: %d : %d, skip import.", new Object[]{externalLastUpdated, TimeHelper.getCurrentTime().getTime()});
            return false;
        } else if( externalLastUpdated > localLastUpdated) {
            Logger.debug("#: external last updated newer than local: %d : %d, importing..", new Object[]{externalLastUpdated, localLastUpdated});
        } else {
            Logger.debug("#: external last updated older than local: %d : %d, skip import.", new Object[]{externalLastUpdated, localLastUpdated});
            return false;
        }

        // top-level preferences

        ep.setStringIfExists(context, PREF_LOCATION_TRACKING);
        ep.setStringIfExists(context, PREF_BUS_ARR_REFRESH_FREQ);
        ep.setStringIfExists(context, PREF_BUS_ARR_SHOW_THIRD_BUS);
        ep.setStringIfExists(context, PREF_STARTUP_SCREEN);
        ep.setStringIfExists(context, PREF_BUS_STOP_TRACKING_MODE);
        ep.setStringIfExists(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE);
        ep.setStringIfExists(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE);
        ep.setStringIfExists(context, PREF_SHOW_NEARBY_BUS_STOP_MAP);
        ep.setStringIfExists(context, PREF_SWITCH_ARR_VIEW_BY_SWIPE);
        ep.setStringIfExists(context, PREF_STARTUP_BUS_ARR_VIEW);
        ep.setStringIfExists(context, PREF_AUTO_EXPAND_FAVORITES);
        ep.setStringIfExists(context, PREF_BUS_PLATE_COLOR_SCHEME);
        ep.setStringIfExists(context, PREF_FAVORITES_SORT_BY);
        ep.setStringIfExists(context, PREF_FAVORITES_CUSTOM_ORDER);
        ep.setStringIfExists(context, PREF_SHOW_SHORT_TRIP_SERVICES);

        // complex preferences

        String favoriteBusStops = ep.getString(PREF_FAVORITE_BUS_STOPS, null);
        String favoriteBusStopServices = ep.getString(PREF_FAVORITE_BUS_STOP_SERVICES, null);
        if (favoriteBusStops != null) {
            Logger.debug("#: setting favorite bus stops ..");
            setFavoriteBusStopsFromString(context, favoriteBusStops);
        }
        if (favoriteBusStopServices != null) {
            Logger.debug("#: setting favorite bus stop services ..");
            setFavoriteBusStopServicesFromString(context, favoriteBusStopServices);
        }

        // json preferences

        deleteJSONObjects(context, Preferences.JOURNEY_PREFIX);

        // Local journey rows were cleared just above, and only ids in the JOURNEYS list are
        // restored, so journeys that exist only locally are removed. Blank ids from empty or stray
        // commas are skipped.
        for(String journeyId : ep.getString(JOURNEYS, "").split(",") ) {
            if(!journeyId.trim().isEmpty()) {
                ep.setStringIfExists(context, JOURNEY_PREFIX + journeyId.trim());
            }
        }

        // tick

        ep.setStringIfExists(context, PREF_LAST_UPDATED); // after import
        // The external tick is copied only after all the data, which makes the local tick equal to
        // the external one so that the same content is not imported again. PREF_LAST_SYNC then
        // records the local time of this import.
        Preferences.setLong(context, PREF_LAST_SYNC, TimeHelper.getCurrentTime().getTime());

        return false;
    }


    /**
     * Check if location tracking enabled
     *
     * @param context
     * @return
     */
    public static boolean isLocationTrackingEnabled(Context context) {
        // Defaults to true. getFavoriteBusStops and getOrderedFavoriteBusStops check it before
        // using distance.
        return getBoolean(context, PREF_LOCATION_TRACKING, true);
    }


    /**
     * Set location tracking on/off
     * @param on
     */
    public static void setLocationTrackingEnabled(Context context, boolean on) {
        setBoolean(context, PREF_LOCATION_TRACKING, on);
    }


    /**
     * Check if upgrade is available
     *
     * @param context
     * @return
     */
    public static boolean isUpgradeAvailable(Context context) {
        return getBoolean(context, UPGRADE_AVAILABLE, false);
    }


    /**
     * Set upgrade available
     *
     * @param context
     * @param b
     */
    public static void setUpgradeAvailable(Context context, boolean b) {
        setBoolean(context, UPGRADE_AVAILABLE, b);
    }


    /**
     * Check if show third bus in bus arrival
     *
     * @param context
     * @return
     */
    public static boolean isShowThirdBusInBusArrival(Context context) {
        return getBoolean(context, PREF_BUS_ARR_SHOW_THIRD_BUS, Preferences.PREF_BUS_ARR_SHOW_THIRD_BUS_DEFAULT_VALUE);
    }


    /**
     * Set show third bus in bus arrival
     * @param b
     */
    public static void setShowThirdBusInBusArrival(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SHOW_THIRD_BUS, b);
    }


    /**
     * Check if denote scheduled timings
     *
     * @param context
     * @return
     */
    public static boolean isDenoteScheduledTimings(Context context) {
        return getBoolean(context, PREF_BUS_ARR_DENOTE_SCHEDULED_TIMINGS, Preferences.PREF_BUS_ARR_DENOTE_SCHEDULED_TIMINGS_DEFAULT_VALUE);
    }


    /**
     * Set denote scheduled timings
     *
     * @param context
     * @param b
     */
    public static void setDenoteScheduledTimings(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_DENOTE_SCHEDULED_TIMINGS, b);
    }


    /**
     * Check if show absoute timings
     *
     * @param context
     * @return
     */
    public static boolean isShowAbsoluteTimings(Context context) {
        return getBoolean(context, PREF_BUS_ARR_SHOW_ABSOLUTE_TIMINGS, Preferences.PREF_BUS_ARR_SHOW_ABSOLUTE_TIMINGS_DEFAULT_VALUE);
    }


    /**
     * Set show absolute timings
     *
     * @param context
     * @param b
     */
    public static void setShowAbsoluteTimings(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SHOW_ABSOLUTE_TIMINGS, b);
    }


    /**
     * Check if prioritize favorite bus stops for bus stop tracking
     *
     * @param context
     * @return
     */
    public static boolean isFavorFavoriteInBusStopTracking(Context context) {
        // Uses a literal false as its default, which matches
        // PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DEFAULT_VALUE.
        return getBoolean(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE, false);
    }


    /**
     * Set prioritize favorite bus stops for bus stop tracking
     *
     * @param context
     * @param b
     */
    public static void setFavorFavoriteInBusStopTracking(Context context, boolean b) {
        setBoolean(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE, b);
    }


    /**
     * Check if show short trip bus services
     *
     * @param context
     * @return
     */
    public static boolean isShowShortTripServices(Context context) {
        return getBoolean(context, PREF_SHOW_SHORT_TRIP_SERVICES, Preferences.PREF_SHOW_SHORT_TRIP_SERVICES_DEFAULT_VALUE);
    }


    /**
     * Set show short trip bus services
     *
     * @param context
     * @param b
     */
    public static void setShowShortTripServices(Context context, boolean b) {
        setBoolean(context, PREF_SHOW_SHORT_TRIP_SERVICES, b);
    }


    /**
     * Set google account authorization prompted
     *
     * @param context
     * @param b
     */
    public static void setGoogleAcountAuthorizationPrompted(Context context, boolean b) {
        setBoolean(context, PREF_GOOGLE_ACCOUNT_AUTHORIZATION_PROMPTED, b);
    }


    /**
     * Check if google account connected
     *
     * @param context
     * @return
     */
    public static boolean isGoogleAccountConnected(Context context) {
        return getBoolean(context, PREF_GOOGLE_ACCOUNT_CONNECTED, false);
    }


    /**
     * Set google account connected
     * @param b
     */
    public static void setGoogleAccountConnected(Context context, boolean b) {
        setBoolean(context, PREF_GOOGLE_ACCOUNT_CONNECTED, b);
    }


    /**
     * Check if switch arrival view by swipe
     *
     * @param context
     * @return
     */
    public static boolean isSwitchArrivalViewBySwipe(Context context) {
        return getBoolean(context, PREF_SWITCH_ARR_VIEW_BY_SWIPE, Preferences.PREF_SWITCH_ARR_VIEW_BY_SWIPE_DEFAULT_VALUE);
    }


    /**
     * Set switch arrival view by swipe
     * @param b
     */
    public static void setSwitchArrivalViewBySwipe(Context context, boolean b) {
        setBoolean(context, PREF_SWITCH_ARR_VIEW_BY_SWIPE, b);
    }


    /**
     * Check if search bus services in bus arrival
     *
     * @param context
     * @return
     */
    public static boolean isSearchBusServicesInBusArrival(Context context) {
        // Unlike most bus-arrival flags, this one has its default written inline as true, with no
        // named constant.
        return getBoolean(context, PREF_BUS_ARR_SEARCH_BUS_SERVICES, true);
    }


    /**
     * Set search bus services in bus arrival
     * @param b
     */
    public static void setSearchBusServicesInBusArrival(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SEARCH_BUS_SERVICES, b);
    }


    /**
     * Check show nearby bus stop map markers
     *
     * @return
     */
    public static boolean isShowNearbyBusStopMap(Context context) {
        return getBoolean(context, PREF_SHOW_NEARBY_BUS_STOP_MAP, PREF_SHOW_NEARBY_BUS_STOP_MAP_DEFAULT_VALUE);
    }


    /**
     * Set show nearby bus stop map markers
     *
     * @param b
     */
    public static void setShowNearbyBusStopMap(Context context, boolean b) {
        setBoolean(context, PREF_SHOW_NEARBY_BUS_STOP_MAP, b);
    }


    /**
     * Reads the flag stored under PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE and returns
     * false when it is unset.
     */
    public static boolean isHideTurnOffAutoManageAppLaunchNotice(Context context) {
        return getBoolean(context, Preferences.PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE, PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE_DEFAULT_VALUE);
    }

    /**
     * Turn off auto manage app launch notice
     * @param context
     * @param value
     */
    public static void setHideTurnOffAutoManageAppLaunchNotice(Context context, boolean value) {
        setBoolean(context, Preferences.PREF_HIDE_TURN_OFF_AUTO_MANAGE_APP_LAUNCH_NOTICE, value);
    }


    /**
     * Get upgrade version
     *
     * @param context
     * @return
     */
    public static String getUpgradeVersion(Context context) {
        return getString(context, UPGRADE_VERSION, "2.10.130" );
    }


    /**
     * Set upgrade version
     *
     * @param context
     * @param s
     */
    public static void setUpgradeVersion(Context context, String s) {
        setString(context, UPGRADE_VERSION, s);
    }


    /**
     * Get startup screen
     * @return
     */
    public static String getStartupScreen(Context context) {
        return getString(context, PREF_STARTUP_SCREEN, Preferences.PREF_STARTUP_SCREEN_DEFAULT_VALUE);
    }


    /**
     * Set startup screen
     *
     * @param value
     */
    public static void setStartupScreen(Context context, String value) {
        setString(context, PREF_STARTUP_SCREEN, value);
    }


    /**
     * Get previous screen
     *
     * @param context
     * @return
     */
    public static String getView(Context context) {
        // With nothing stored, the arrival view is returned.
        return getString(context, PREV_VIEW, Preferences.VIEW_ARRIVAL);
    }


    /**
     * Set previous screen
     *
     * @param context
     * @param s
     */
    public static void setView(Context context, String s) {
        setString(context, PREV_VIEW, s);
    }


    /**
     * Get bus stop tracking mode
     *
     * @param context
     * @return
     */
    public static String getBusStopTrackingMode(Context context) {
        return getString(context, PREF_BUS_STOP_TRACKING_MODE, Preferences.PREF_BUS_STOP_TRACKING_MODE_DEFAULT_VALUE);
    }


    /**
     * Set bus stop tracking mode
     *
     * @param value
     */
    public static void setBusStopTrackingMode(Context context, String value) {
        setString(context, PREF_BUS_STOP_TRACKING_MODE, value);
    }


    /**
     * Get auto-expand
     *
     * @param context
     * @return
     */
    public static String getAutoExpandFavorites(Context context) {
        return getString(context, PREF_AUTO_EXPAND_FAVORITES, Preferences.PREF_AUTO_EXPAND_FAVORITES_DEFAULT_VALUE);
    }


    /**
     * Set auto-expand
     *
     * @param value
     */
    public static void setAutoExpandFavorites(Context context, String value) {
        setString(context, PREF_AUTO_EXPAND_FAVORITES, value);
    }


    /**
     * Get bus stop preload selection
     *
     * @param context
     * @return
     */
    public static String getBusStopPreloadSelection(Context context) {
        return getString(context, PREF_BUS_STOP_PRELOAD_SELECTION, Preferences.PREF_BUS_STOP_PRELOAD_SELECTION_DEFAULT_VALUE);
    }


    /**
     * Set bus stop preload selection
     *
     * @param value
     */
    public static void setBusStopPreloadSelection(Context context, String value) {
        setString(context, PREF_BUS_STOP_PRELOAD_SELECTION, value);
    }


    /**
     * Get favorites sort by
     *
     * @param context
     * @return
     */
    public static String getFavoritesSortBy(Context context) {
        return getString(context, PREF_FAVORITES_SORT_BY, Preferences.PREF_FAVORITES_SORT_BY_DEFAULT_VALUE);
    }


    /**
     * Set favorites sort by
     *
     * @param value
     */
    public static void setFavoritesSortBy(Context context, String value) {
        setString(context, PREF_FAVORITES_SORT_BY, value);
    }


    /**
     * Get favorites custom order
     *
     * @param context
     * @return
     */
    public static String getFavoritesCustomOrder(Context context) {
        // Empty by default; an empty order makes custom ordering in getOrderedFavoriteBusStops
        // fall back to title order.
        return getString(context, PREF_FAVORITES_CUSTOM_ORDER, "" );
    }


    /**
     * Set favorites custom order
     *
     * @param order
     */
    public static void setFavouritesCustomOrder(Context context, String order) {
        // Expected as comma-separated bus stop ids, the form that getOrderedFavoriteBusStops
        // splits and applies.
        setString(context, PREF_FAVORITES_CUSTOM_ORDER, order);
    }


    /**
     * Get bus arrival refresh frequency
     *
     * @param context
     * @return
     */
    public static String getBusArrivalRefreshFrequency(Context context) {
        return getString(context, PREF_BUS_ARR_REFRESH_FREQ, Preferences.PREF_BUS_ARR_REFRESH_FREQ_DEFAULT_VALUE);
    }


    /**
     * Set bus arrival refresh frequency
     *
     * @param frequency
     */
    public static void setBusArrivalRefreshFrequency(Context context, String frequency) {
        setString(context, PREF_BUS_ARR_REFRESH_FREQ, frequency);
    }


    /**
     * Get bus stop tracking favor favorite distance
     *
     * @param context
     * @return
     */
    public static String getBusStopTrackingFavorFavoriteDistance(Context context) {
        return getString(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE, Preferences.PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE_DEFAULT_VALUE);
    }


    /**
     * Set bus stop tracking favor favorite distance
     *
     * @param distance
     */
    public static void setBusStopTrackingFavorFavoriteDistance(Context context, String distance) {
        setString(context, PREF_BUS_STOP_TRACKING_FAVOR_FAVORITE_DISTANCE, distance);
    }


    /**
     * Get google account
     *
     * @param context
     * @return
     */
    public static String getGoogleAccount(Context context) {
        // Returns null when no account has been stored, so callers must handle a missing value.
        return getString(context, PREF_GOOGLE_ACCOUNT, null );
    }


    /**
     * Set google account
     *
     * @param s
     */
    public static void setGoogleAccount(Context context, String s) {
        setString(context, PREF_GOOGLE_ACCOUNT, s);
    }


    /**
     * Get previous bus stop id
     *
     * @param context
     * @return
     */
    public static String getPreviousBusStopId(Context context) {
        return getString(context, PREV_BUS_STOP_ID, "14141");
    }


    /**
     * Set previous bus stop id
     *
     * @param s
     */
    public static void setPreviousBusStopId(Context context, String s) {
        setString(context, PREV_BUS_STOP_ID, s);
    }


    /**
     * Get startup bus arrival view
     *
     * @param context
     * @return
     */
    public static String getStartupBusArrivalView(Context context) {
        return getString(context, PREF_STARTUP_BUS_ARR_VIEW, Preferences.PREF_STARTUP_BUS_ARR_VIEW_DEFAULT_VALUE);
    }


    /**
     * Set startup bus arrival view
     *
     * @param view
     */
    public static void setStartupBusArrivalView(Context context, String view) {
        setString(context, PREF_STARTUP_BUS_ARR_VIEW, view);
    }


    /**
     * Get last bus arrival view
     *
     * @param context
     * @return
     */
    public static String getLastBusArrivalView(Context context) {
        return getString(context, LAST_BUS_ARR_VIEW, Preferences.LAST_BUS_ARR_VIEW_DEFAULT_VALUE);
    }


    /**
     * Set last bus arrival view
     *
     * @param view
     */
    public static void setLastBusArrivalView(Context context, String view) {
        setString(context, LAST_BUS_ARR_VIEW, view);
    }


    /**
     * Get previous service number
     *
     * @param context
     * @return
     */
    public static String getPreviousServiceNumber(Context context) {
        return getString(context, PREV_SERVICE_NUMBER, "2");
    }


    /**
     * Set previous service number
     *
     * @param s
     */
    public static void setPreviousServiceNumber(Context context, String s) {
        setString(context, PREV_SERVICE_NUMBER, s);
    }


    /**
     * Get previous service direction
     *
     * @param context
     * @return
     */
    public static String getPreviousServiceDirection(Context context) {
        return getString(context, PREV_SERVICE_DIRECTION, "1");
    }


    /**
     * Set previous service direction
     *
     * @param s
     */
    public static void setPreviousServiceDirection(Context context, String s) {
        setString(context, PREV_SERVICE_DIRECTION, s);
    }


    /**
     * Get bus plate color scheme
     *
     * @param context
     * @return
     */
    public static String getBusPlateColorScheme(Context context) {
        return getString(context, PREF_BUS_PLATE_COLOR_SCHEME, Preferences.PREF_BUS_PLATE_COLOR_SCHEME_DEFAULT_VALUE);
    }


    /**
     * Set bus plate color scheme
     *
     * @param s
     */
    public static void setBusPlateColorScheme(Context context, String s) {
        setString(context, PREF_BUS_PLATE_COLOR_SCHEME, s);
    }


    /**
     * Get last-known location
     *
     * @param context
     * @return
     */
    public static String getLastKnownLocation(Context context) {
        return getString(context, LAST_KNOWN_LOCATION, LAST_KNOWN_LOCATION_DEFAULT_VALUE);
    }


    /**
     * Set last-known location
     *
     * @param s
     */
    public static void setLastKnownLocation(Context context, String s) {
        setString(context, LAST_KNOWN_LOCATION, s);
    }


    /**
     * Set notices json
     *
     * @param notices
     */
    public static void setNotices(Context context, String notices) {
        setString(context, NOTICES, notices );
    }


    /**
     * @return notices json
     */
    public static String getNotices(Context context) {
        return getString(context, NOTICES, "[]" );
    }


    /**
     * Get previous installed major version
     *
     * @param context
     * @return
     */
    public static int getPreviousInstalledMajorVersion(Context context) {
        // Returns -1 when no version has been stored under PREV_INSTALLED_MAJOR_VERSION.
        return getInteger(context, PREV_INSTALLED_MAJOR_VERSION, -1);
    }


    /**
     * Set previous installed major version
     *
     * @param version
     */
    public static void setPreviousInstalledMajorVersion(Context context, int version) {
        setInteger(context, PREV_INSTALLED_MAJOR_VERSION, version);
    }


    /**
     * Get previous arrival reminder schedule
     *
     * @param context
     * @return
     */
    public static int getPreviousAlarmSchedule(Context context) {
        return getInteger(context, PREV_ALARM_SCHEDULE, PREV_ALARM_SCHEDULE_DEFAULT_VALUE);
    }


    /**
     * Set previous instance of last arrival reminder schedule
     *
     * @param instance
     */
    public static void setPreviousAlarmSchedule(Context context, int instance) {
        setInteger(context, PREV_ALARM_SCHEDULE, instance);
    }


    /**
     * Get last update from google drive sync
     *
     * @param context
     * @return
     */
    public static long getLastSync(Context context) {
        // Returns 0 until an import has happened. Within this class, only importPreferences and
        // setLastSync write this private key.
        return getLong(context, PREF_LAST_SYNC, 0);
    }


    /**
     * Set last sync from google drive sync
     *
     * @param tick
     */
    public static void setLastSync(Context context, long tick) {
        setLong(context, PREF_LAST_SYNC, tick);
    }


    /**
     * Get last updated from google drive sync
     *
     * @param context
     * @return
     */
    public static long getLastUpdated(Context context) {
        // Returns 0 until an export or import stamps it. importPreferences compares the external
        // tick with this value, so with 0 stored locally any positive external tick that is not in
        // the future gets imported.
        return getLong(context, PREF_LAST_UPDATED, 0);
    }


    /**
     * Set last updated from google drive sync
     *
     * @param tick
     */
    public static void setLastUpdated(Context context, long tick) {
        // Changing this moves the import threshold: a value at or above the external tick makes
        // importPreferences skip that content.
        setLong(context, PREF_LAST_UPDATED, tick);
    }


    /**
     * Get no estimation info text
     * @param context
     * @return
     */
    public static String getNoEstimationInfo(Context context) {
        // Defaults to "[]", the text of an empty JSON array, as getNotices also does.
        return getString(context, NO_ESTIMATION_INFO, "[]");
    }


    /**
     * Set no estimation info text
     *
     * @param entries
     */
    public static void setNoEstimationInfo(Context context, String entries) {
        setString(context, NO_ESTIMATION_INFO, entries);
    }


    /**
     * Check if show view button in bus arrival is available
     *
     * @param context
     * @return
     */
    public static boolean isShowViewButtonInArrival(Context context) {
        // Defaults to false, whereas the filter and refresh buttons below default to true.
        return getBoolean(context, PREF_BUS_ARR_SHOW_VIEW_BUTTON, false);
    }


    /**
     * Set show view bus arrival button
     *
     * @param b
     */
    public static void setShowViewButtonInArrival(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SHOW_VIEW_BUTTON, b);
    }

    /**
     * Check if show filter button in bus arrival is available
     *
     * @param context
     * @return
     */
    public static boolean isShowFilterButtonInArrival(Context context) {
        return getBoolean(context, PREF_BUS_ARR_SHOW_FILTER_BUTTON, true);
    }


    /**
     * Set show filter bus arrival button
     *
     * @param b
     */
    public static void setShowFilterButtonInArrival(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SHOW_FILTER_BUTTON, b);
    }


    /**
     * Check if show refresh button in bus arrival is available
     *
     * @param context
     * @return
     */
    public static boolean isShowRefreshButtonInArrival(Context context) {
        return getBoolean(context, PREF_BUS_ARR_SHOW_REFRESH_BUTTON, true);
    }


    /**
     * Set show refresh bus arrival button
     *
     * @param b
     */
    public static void setShowRefreshButtonInArrival(Context context, boolean b) {
        setBoolean(context, PREF_BUS_ARR_SHOW_REFRESH_BUTTON, b);
    }


    /**
     * Get notices read tick
     *
     * @param context
     * @return
     */
    public static String getNoticesRead(Context context) {
        // Defaults to "" when no read tick has been stored.
        return getString(context, PREF_NOTICES_READ, "");
    }


    /**
     * Set notices read tick
     *
     * @param tick
     */
    public static void setNoticesRead(Context context, String tick) {
        setString(context, PREF_NOTICES_READ, tick);
    }

    /**
     * Get back button action
     * @param context
     * @return action
     */
    public static String getBackButtonAction(Context context) {
        // Defaults to navigating backward; the other allowed values are the navigate-home and
        // close-app constants.
        return getString(context, PREF_BACK_BUTTON_ACTION, PREF_BACK_BUTTON_ACTION_VALUE_NAVIGATE_BACKWARD);
    }

    /**
     * Set back button action
     * @param context
     * @param action
     */
    public static void setBackButtonAction(Context context, String action) {
        setString(context, PREF_BACK_BUTTON_ACTION, action);
    }

    /**
     * Get warn power optimization
     * @param context
     * @return
     */
    public static boolean isWarnPowerOptimization(Context context) {
        // Defaults to true, and this key is not in the export/import lists.
        return getBoolean(context, PREF_WARN_POWER_OPTIMIZATION, true);
    }

    /**
     * Stored as "true" or "false" like every boolean here, with no Google Drive sync.
     */
    public static void setWarnPowerOptimization(Context context, boolean b) {
        setBoolean(context, PREF_WARN_POWER_OPTIMIZATION, b);
    }
}
