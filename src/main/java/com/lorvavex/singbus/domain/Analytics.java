/*
 * Sends app usage to Firebase Analytics through one static handle that initialize sets; until that
 * succeeds, each tracking call returns without sending anything. Public track methods wrap the
 * private trackEvent, which rewrites the event name and parameter key to lowercase with
 * underscores and attaches at most one string parameter. setUserDemography reads stored
 * preferences, location availability and the journey list, turning each into a display string that
 * it sets as a user property. Exception reports are keyed by source or by message and, under a
 * shared lock, each key is sent at most once per process, while critical reports skip that check.
 * Failures inside tracking are caught and logged, not thrown to callers.
 */
package com.lorvavex.singbus.domain;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so callers use the class directly and never need an instance.
 */
public class Analytics {

    /**
     * Null until initialize obtains the instance. setUserDemography, trackScreenView and
     * trackEvent check it first, so calls made before initialize, or after a failed initialize,
     * are dropped without any error.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static final List<String> reportedExceptions = new ArrayList<>(); /* exceptions already reported, each is sent once */
    /**
     * Guards the check-then-add on reportedExceptions so two threads reporting the same key cannot
     * both pass contains before either adds. trackCritical also takes it, which serializes
     * critical reports with the other two reporting methods.
     */
    private static final Object lock = new Object();

    /**
     * Must run before the other methods here for anything to be sent. If getInstance throws, the
     * error is logged, the handle stays null, and later tracking does nothing.
     */
    public static void initialize(Context context) {
        try {
            Logger.debug("#: initializing..");
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Analytics.setUserDemography(context);
        } catch (Exception error) {
            Logger.error("#: error initializing analytics: %s", error.getMessage());
        }
    }

    /**
     * Reads each value fresh and overwrites all nine user properties, so calling it again after a
     * setting changes refreshes them. One failing getter, such as a switch on a null preference
     * string, stops the remaining properties in order; those already set keep their new values.
     */
    public static void setUserDemography(Context context) {
        if (firebaseAnalytics == null) {
            return;
        }

        try {
            firebaseAnalytics.setUserProperty("tracking_mode", getTrackingMode(context));
            firebaseAnalytics.setUserProperty("auto_refresh", getAutoRefresh(context));
            firebaseAnalytics.setUserProperty("location_service", getLocationService(context));
            firebaseAnalytics.setUserProperty("arrival_readings", getArrivalReadings(context));
            firebaseAnalytics.setUserProperty("favor_favorite", getFavorFavorite(context));
            firebaseAnalytics.setUserProperty("custom_views", getCustomViews(context));
            firebaseAnalytics.setUserProperty("account_sync", getAccountSync(context));
            firebaseAnalytics.setUserProperty("journeys", getJourneysCount(context));
            firebaseAnalytics.setUserProperty("location_tracking", getLocationTrackingEnabled(context));
        } catch (Exception error) {
            Logger.error(error);
        }
    }

    /**
     * The screen name is passed unchanged, unlike event names, so a slash path such as
     * "Arrival/Service/Route" reaches the analytics library as written.
     */
    public static void trackScreenView(Activity activity, String screenName) {
        try {
            if (firebaseAnalytics == null) {
                return;
            }
            firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* User Properties */

    public static final int PROPERTY_TRACKING_MODE = 0x01;
    /**
     * Numeric property identifiers, one per property, numbered 1 through 8; the user-property
     * names set in setUserDemography are separate string literals.
     */
    public static final int PROPERTY_AUTO_REFRESH = 0x02;
    public static final int PROPERTY_LOCATION_SERVICE = 0x03;
    public static final int PROPERTY_ACCOUNT_SYNC = 0x04;
    public static final int PROPERTY_ARRIVAL_READINGS = 0x05;
    public static final int PROPERTY_FAVOR_FAVORITE = 0x06;
    public static final int PROPERTY_CUSTOM_VIEWS = 0x07;
    public static final int PROPERTY_JOURNEYS = 0x08;

    /**
     * Display labels returned by getTrackingMode for the stored keys "manual", "continuous" and
     * "per_view".
     */
    public static final String PROPERTY_TRACKING_MODE_VALUE_MANUAL = "Manual";
    public static final String PROPERTY_TRACKING_MODE_VALUE_CONTINUOUS = "Continuous";
    public static final String PROPERTY_TRACKING_MODE_VALUE_PER_VIEW = "Per View";

    /**
     * Display labels returned by getAutoRefresh for the stored keys "high", "medium" and "low".
     */
    public static final String PROPERTY_AUTO_REFRESH_VALUE_OFF = "Off";
    public static final String PROPERTY_AUTO_REFRESH_VALUE_HIGH = "High";
    public static final String PROPERTY_AUTO_REFRESH_VALUE_MEDIUM = "Medium";
    public static final String PROPERTY_AUTO_REFRESH_VALUE_LOW = "Low";

    /**
     * Labels for location availability; getLocationService chooses between GPS and Off from a
     * single boolean.
     */
    public static final String PROPERTY_LOCATION_SERVICE_VALUE_OFF = "Off";
    public static final String PROPERTY_LOCATION_SERVICE_VALUE_GPS = "GPS";
    public static final String PROPERTY_LOCATION_SERVICE_VALUE_NETWORK = "Network";

    /**
     * Kept as strings because user property values are strings; getArrivalReadings picks one from
     * the show-third-bus setting.
     */
    public static final String PROPERTY_ARRIVAL_READINGS_VALUE_TWO = "2";
    public static final String PROPERTY_ARRIVAL_READINGS_VALUE_THREE = "3";

    /**
     * Labels returned by getFavorFavorite: No when the setting is off, otherwise one of the
     * distances chosen from the stored "near", "mid" or "far".
     */
    public static final String PROPERTY_FAVOR_FAVORITE_VALUE_NO = "No";
    public static final String PROPERTY_FAVOR_FAVORITE_VALUE_FAR = "200m";
    public static final String PROPERTY_FAVOR_FAVORITE_VALUE_MID = "100m";
    public static final String PROPERTY_FAVOR_FAVORITE_VALUE_NEAR = "50m";

    /**
     * The switch jumps to the matching case wherever default is written, so "manual" gives Manual,
     * and only an unrecognized key reaches default and returns an empty string.
     */
    private static String getTrackingMode(Context context) {
        String mode = Preferences.getBusStopTrackingMode(context);
        switch (mode) {
            default:
                return "";
            case "manual":
                return PROPERTY_TRACKING_MODE_VALUE_MANUAL;
            case "continuous":
                return PROPERTY_TRACKING_MODE_VALUE_CONTINUOUS;
            case "per_view":
                return PROPERTY_TRACKING_MODE_VALUE_PER_VIEW;
        }
    }

    /**
     * Same mapping pattern for refresh frequency: "high", "medium" or "low" become High, Medium or
     * Low, and any other stored value falls to the default branch.
     */
    private static String getAutoRefresh(Context context) {
        String mode = Preferences.getBusArrivalRefreshFrequency(context);
        switch (mode) {
            default:
                return "";
            case "high":
                return PROPERTY_AUTO_REFRESH_VALUE_HIGH;
            case "medium":
                return PROPERTY_AUTO_REFRESH_VALUE_MEDIUM;
            case "low":
                return PROPERTY_AUTO_REFRESH_VALUE_LOW;
        }
    }

    /**
     * Reports the stored location-tracking switch as Yes or No, reusing the event data constants.
     */
    private static String getLocationTrackingEnabled(Context context) {
        boolean useGps = Preferences.isLocationTrackingEnabled(context);
        return useGps ? EVENT_DATA_PREF_YES : EVENT_DATA_PREF_NO;
    }

    /**
     * Depends on what LocationHelper reports at call time, not on a stored preference, so the
     * property can change between calls without any setting change.
     */
    private static String getLocationService(Context context) {
        boolean useGps = LocationHelper.isLocationServiceAvailable(context);
        return useGps ? PROPERTY_LOCATION_SERVICE_VALUE_GPS : PROPERTY_LOCATION_SERVICE_VALUE_OFF;
    }

    /**
     * Three readings when the third bus is shown, otherwise two.
     */
    private static String getArrivalReadings(Context context) {
        boolean showThird = Preferences.isShowThirdBusInBusArrival(context);
        return showThird ? PROPERTY_ARRIVAL_READINGS_VALUE_THREE : PROPERTY_ARRIVAL_READINGS_VALUE_TWO;
    }

    private static String getFavorFavorite(Context context) {
        boolean enabled = Preferences.isFavorFavoriteInBusStopTracking(context);
        // A disabled setting returns No without reading the stored distance.
        if (!enabled) {
            return PROPERTY_FAVOR_FAVORITE_VALUE_NO;
        }

        String distance = Preferences.getBusStopTrackingFavorFavoriteDistance(context);
        // default has no return of its own and falls through into the near case, so any
        // unrecognized distance is reported as the near label; a null distance throws on the
        // string switch.
        switch (distance) {
            default:
            case "near":
                return PROPERTY_FAVOR_FAVORITE_VALUE_NEAR;
            case "mid":
                return PROPERTY_FAVOR_FAVORITE_VALUE_MID;
            case "far":
                return PROPERTY_FAVOR_FAVORITE_VALUE_FAR;
        }
    }

    private static String getCustomViews(Context context) {
        // The count is turned into text, e.g. 3 becomes "3", because user property values are
        // strings.
        int total = Preferences.getTotalCustomViews(context);
        return String.valueOf(total);
    }

    private static String getJourneysCount(Context context) {
        // Loads the whole journey list just to report its size.
        List<Journey> journeys = Journey.getJourneys(context);
        return String.valueOf(journeys.size());
    }

    private static String getAccountSync(Context context) {
        String account = Preferences.getGoogleAccount(context);
        // Yes only when a non-null, non-empty account name is stored; null and "" both give No.
        boolean sync = (account != null) && !account.equals("");
        return sync ? EVENT_DATA_PREF_YES : EVENT_DATA_PREF_NO;
    }

    /* Events */

    private static void trackEvent(String event) {
        // Passes null for both key and value so the three-argument version takes its no-parameter
        // branch.
        trackEvent(event, null, null);
    }

    /**
     * Attaches a parameter only when both key and value are non-null; if either is null the event
     * is logged bare. Only the event name and key are rewritten; the value is sent exactly as
     * given.
     */
    private static void trackEvent(String event, String dataKey, String dataValue) {
        if (firebaseAnalytics == null) {
            return;
        }

        try {
            // Rewrites names, e.g. "Exit App" becomes "exit_app" and "Arrival/Service/Route"
            // becomes "arrival_service_route"; toLowerCase uses the default locale.
            event = event.toLowerCase().replace(' ', '_').replace('/', '_');
            if ((dataKey != null) && (dataValue != null)) {
                Bundle data = new Bundle();
                // The key gets the same rewrite, so keys already written like "search_text" pass
                // through unchanged.
                dataKey = dataKey.toLowerCase().replace(' ', '_').replace('/', '_');
                data.putString(dataKey, dataValue);
                firebaseAnalytics.logEvent(event, data);
            } else {
                firebaseAnalytics.logEvent(event, null);
            }
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* app-based */

    public static void trackExitEvent(String referrer) {
        try {
            trackEvent("Exit App", "referrer", referrer);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* favorites */

    public static void trackAddFavoriteEvent(String title) {
        try {
            // sampleString runs here, outside trackEvent's own catch, so a null title that throws
            // there is logged by this block. A 25-character title is sent as its first 18
            // characters plus "..".
            trackEvent("Add Favorite", "title", sampleString(0, title));
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackEditFavoriteEvent(String title) {
        try {
            trackEvent("Update Favorite", "title", sampleString(0, title));
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackRemoveFavoriteEvent() {
        try {
            // Sent with no parameters, so nothing identifies which favorite was removed.
            trackEvent("Remove Favorite");
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* searching/picking data */

    public static final String EVENT_DATA_TERMINAL = "Terminal";
    public static final String EVENT_DATA_LIST = "List";
    public static final String EVENT_DATA_FAVORITE = "Favorite";
    public static final String EVENT_DATA_NEARBY = "Nearby";

    public static void trackPickBusStopEvent(String referrer) {
        try {
            // The referrer, such as EVENT_DATA_NEARBY, is sent unchanged as the referrer
            // parameter.
            trackEvent("Pick Stop", "referrer", referrer);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackSearchBusStopEvent(String name) {
        try {
            // The search text is trimmed to at most 20 characters, the same way as favorite
            // titles.
            trackEvent("Search Stop", "search_text", sampleString(0, name));
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackPickBusServiceEvent(String referrer) {
        try {
            trackEvent("Pick Service", "referrer", referrer);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackSearchBusServiceEvent(String name) {
        try {
            trackEvent("Search Service", "search_text", sampleString(0, name));
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* refresh arrivals/stops/etc */

    public static void trackRefreshEvent(String screen, String reference) {
        try {
            // The screen argument becomes the event name itself, so EVENT_REFRESH_ARRIVAL is sent
            // as "refresh_arrival" with the reference as its referrer.
            trackEvent(screen, "referrer", reference);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* choosing services */

    public static void trackServiceSelectionEvent(String screen, String reference) {
        try {
            // Same shape as trackRefreshEvent: the screen is the event name, e.g. EVENT_SHOW_ALL
            // becomes "show_all".
            trackEvent(screen, "referrer", reference);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* bus journey tracking */

    public static void trackLocateEvent(Context context) {
        // Event and data depend on the stored mode: "continuous" sends Toggle Locate with empty
        // data, "manual" sends Locate with Manual, "per_view" sends Locate with Per View, and any
        // other mode sends Locate with empty data. A null mode throws at equals and is logged by
        // the catch.
        try {
            String event = EVENT_LOCATE;
            String mode = Preferences.getBusStopTrackingMode(context);
            if (mode.equals("continuous")) {
                event = EVENT_TOGGLE_LOCATE;
            }

            // Starts empty rather than null so the mode key is still attached; a null value would
            // make trackEvent drop the parameter entirely.
            String data = "";
            if (mode.equals("manual")) {
                data = EVENT_DATA_PREF_MANUAL;
            } else if (mode.equals("per_view")) {
                data = EVENT_DATA_PREF_PER_VIEW;
            }

            Logger.debug("#: sending event: %s", event);
            trackEvent(event, "mode", data);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* launch apps */

    public static final String EVENT_OPEN_SINGCARD = "Open SingCARD";
    /**
     * Fixed event names sent without parameters by the launch methods below; trackEvent lowercases
     * them and turns their spaces into underscores.
     */
    public static final String EVENT_OPEN_SINGMRT = "Open SingMRT";
    public static final String EVENT_OPEN_SINGSAFE = "Open SingSafe";
    public static final String EVENT_OPEN_SINGTRAFFIC = "Open SingTraffic";

    public static void trackOpenSingCARDEvent() {
        try {
            trackEvent(EVENT_OPEN_SINGCARD);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackOpenSingMRTEvent() {
        try {
            trackEvent(EVENT_OPEN_SINGMRT);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackOpenSingTrafficEvent() {
        try {
            trackEvent(EVENT_OPEN_SINGTRAFFIC);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* others */

    public static void trackSetPreferenceEvent(String preference, String value) {
        try {
            Logger.debug("#: sending event, preference: %s, value: %s", preference, value);
            // The preference label becomes the event name, e.g. EVENT_SET_PREF_SHOW_THIRD_BUS is
            // sent as "show_3rd_bus", with the chosen setting in the value parameter.
            trackEvent(preference, "value", value);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackViewFAQEvent(String question) {
        try {
            Logger.debug("#: sending event, question: %s", question);
            // Skips the first nine characters before trimming: a 40-character question leaves 31
            // characters, which become the first 18 plus "..". A question of nine characters or
            // fewer is not skipped.
            trackEvent(EVENT_VIEW_FAQ, "question", sampleString(9, question));
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackViewAlertEvent(String title) {
        // A null status makes the other overload send the bare event.
        trackViewAlertEvent(title, null);
    }

    /**
     * The title is used as the event name; the status, when given, is attached under the status
     * key.
     */
    public static void trackViewAlertEvent(String title, String status) {
        try {
            Logger.debug("#: sending event: %s", title);
            if (status != null) {
                trackEvent(title, "status", status);
            } else {
                trackEvent(title);
            }
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /**
     * Returns at most 20 characters: after the optional skip, anything longer than 20 keeps its
     * first 18 and gains "..", so exactly 20 stays whole and 21 becomes 20. A null str throws,
     * which the callers' catch blocks log.
     */
    private static String sampleString(int skip, String str) {
        // The skip applies only when the string is longer than skip, so the substring always keeps
        // at least one character.
        if ((skip > 0) && (str.length() > skip)) {
            str = str.substring(skip);
        }
        if (str.length() > 20) {
            return str.substring(0, 18) + "..";
        }
        return str;
    }

    public static void trackViewUpgradeEvent(String reference) {
        try {
            Logger.debug("#: sending event, referrer: %s", reference);
            // The referrer, e.g. EVENT_DATA_REFERRER_SWIPE, is sent unchanged as the referrer
            // parameter.
            trackEvent(EVENT_VIEW_UPGRADE, "referrer", reference);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackBusStopStreetViewEvent(String code) {
        try {
            trackEvent(EVENT_STREET_VIEW);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackNavigateToBusStopEvent() {
        try {
            trackEvent(EVENT_NAVIGATE_TO);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackJourneyTrackerAlertEvent() {
        try {
            trackEvent(EVENT_ALERT_SUCCESS);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    public static void trackUnknownRoute(String bus, String stop) {
    }

    public static void trackUnknownBusService(String title, String code) {
    }

    public static void trackSwitchArrivalView(String type, String reference) {
        try {
            Logger.debug("#: sending event, view: %s, reference: %s", type, reference);
            // Type and reference are joined with one space into a single value, e.g. "Queue" and
            // "Favorite" give "Queue Favorite"; a null part appears as the text null.
            trackEvent(EVENT_SWITCH_ARRIVAL_VIEW, "reference", type + " " + reference);
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /* SCREENS */

    /* bus arrival */

    public static final String SCREEN_BUS_ARRIVAL = "Arrival";
    /**
     * Slash-separated screen paths; passed to trackScreenView they stay as written, but used as an
     * event name they would become underscored.
     */
    public static final String SCREEN_BUS_ARRIVAL_SERVICE_INFO_ARRIVAL = "Arrival/Service/Arrival";
    public static final String SCREEN_BUS_ARRIVAL_SERVICE_INFO_LOCATION = "Arrival/Service/Location";
    public static final String SCREEN_BUS_ARRIVAL_SERVICE_INFO_ROUTE = "Arrival/Service/Route";
    public static final String SCREEN_BUS_ARRIVAL_SERVICE_INFO_SCHEDULE = "Arrival/Service/Schedule";
    public static final String SCREEN_BUS_ARRIVAL_SERVICE_INFO_ALARM = "Arrival/Service/Alarm";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX = "Arrival/Road Index";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX_SERVICE_INFO_ARRIVAL = "Arrival/Index/Service/Arrival";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX_SERVICE_INFO_LOCATION = "Arrival/Index/Service/Location";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX_SERVICE_INFO_ROUTE = "Arrival/Index/Service/Route";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX_SERVICE_INFO_SCHEDULE = "Arrival/Index/Service/Schedule";
    public static final String SCREEN_BUS_ARRIVAL_ROAD_INDEX_SERVICE_INFO_ALARM = "Arrival/Index/Service/Alarm";

    /* bus guide */

    public static final String SCREEN_BUS_GUIDE_ROAD_INDEX = "Guide/Index";
    public static final String SCREEN_BUS_GUIDE_MAP = "Guide/Map";
    public static final String SCREEN_BUS_GUIDE_ROUTE = "Guide/Route";
    public static final String SCREEN_BUS_GUIDE_SCHEDULE = "Guide/Schedule";
    public static final String SCREEN_BUS_GUIDE_OVERVIEW = "Guide/Overview";
    public static final String SCREEN_BUS_GUIDE_SERVICE_INFO_ROUTE = "Guide/Service/Route";
    public static final String SCREEN_BUS_GUIDE_SERVICE_INFO_SCHEDULE = "Guide/Service/Schedule";
    public static final String SCREEN_BUS_GUIDE_SERVICE_INFO_ALARM = "Guide/Service/Alarm";

    /* bus journeys */

    public static final String SCREEN_JOURNEYS = "Journeys";
    public static final String SCREEN_JOURNEYS_SELECT_JOURNEY_BUS_STOP = "Journeys/Select Journey Bus Stop";
    public static final String SCREEN_JOURNEYS_EDIT_JOURNEY = "Journeys/Edit Journey";
    public static final String SCREEN_JOURNEYS_EDIT_JOURNEY_SCHEDULE = "Journeys/Edit Journey Schedule";

    /* bus journey tracker */

    public static final String SCREEN_JOURNEY_TRACKER = "Journey Tracker";

    /* preferences */

    public static final String SCREEN_PREFERENCES_BASIC = "Preferences/Basic";
    public static final String SCREEN_PREFERENCES_ADVANCED = "Preferences/Advanced";

    /* help */

    public static final String SCREEN_HELP_FAQS = "Help/FAQs";
    public static final String SCREEN_HELP_QUICKSTART = "Help/Quick Start";
    public static final String SCREEN_HELP_LEGENDS = "Help/Legends";

    /* favorites */

    public static final String SCREEN_FAVORITES = "Favorites";
    public static final String SCREEN_FAVORITES_SERVICE_INFO_ARRIVAL = "Favorites/Service/Arrival";
    public static final String SCREEN_FAVORITES_SERVICE_INFO_LOCATION = "Favorites/Service/Location";
    public static final String SCREEN_FAVORITES_SERVICE_INFO_ROUTE = "Favorites/Service/Route";
    public static final String SCREEN_FAVORITES_SERVICE_INFO_SCHEDULE = "Favorites/Service/Schedule";
    public static final String SCREEN_FAVORITES_SERVICE_INFO_ALARM = "Favorites/Service/Alarm";

    /* about */

    public static final String SCREEN_ABOUT = "About";

    /* EVENTS */

    /* categories */
    public static final String EVENT_CATEGORY_APP = "Application";
    public static final String EVENT_CATEGORY_BUS_ARRIVAL = "Arrival";
    public static final String EVENT_CATEGORY_BUS_GUIDE = "Guide";
    public static final String EVENT_CATEGORY_JOURNEY_TRACKER = "Journey Tracker";
    public static final String EVENT_CATEGORY_FAVORITE = "Favorites";
    public static final String EVENT_CATEGORY_PREFERENCE = "Preferences";
    public static final String EVENT_CATEGORY_HELP = "Help";

    /* app */
    public static final String EVENT_EXIT_APP = "Exit App";

    /* events */
    // upgrade and referrers
    public static final String EVENT_VIEW_UPGRADE = "View Upgrade";
    /**
     * Referrer values sent unchanged as parameter values, so their capitals and spaces are kept.
     */
    public static final String EVENT_DATA_REFERRER_PROMPT = "By Prompt";
    public static final String EVENT_DATA_REFERRER_SWIPE = "By Swipe";
    public static final String EVENT_DATA_REFERRER_MENU = "By Menu";
    public static final String EVENT_DATA_REFERRER_JOURNEY_TRACKER = "From Journey Tracker";
    public static final String EVENT_DATA_REFERRER_MORE_OPTION = "By More Options";
    public static final String EVENT_DATA_REFERRER_BACK_BUTTON = "By Back Button";

    /* bus arrival */
    public static final String EVENT_REFRESH_ARRIVAL = "Refresh Arrival";
    /**
     * When used as an event name, each is rewritten by trackEvent, e.g. "Refresh Bus Loc Map"
     * becomes "refresh_bus_loc_map".
     */
    public static final String EVENT_REFRESH_BUS_LOC_MAP = "Refresh Bus Loc Map";
    public static final String EVENT_REFRESH_BUS_LOC = "Refresh Bus Loc";
    public static final String EVENT_REFRESH_STOPS = "Refresh Stops";
    public static final String EVENT_SWITCH_ARRIVAL_VIEW = "Switch Arrival View";
    public static final String EVENT_DATA_PREF_LIST_VIEW = "List";
    public static final String EVENT_DATA_PREF_QUEUE_VIEW = "Queue";
    public static final String EVENT_TOGGLE_LOCATE = "Toggle Locate";
    public static final String EVENT_LOCATE = "Locate";
    public static final String EVENT_NAVIGATE_TO = "Navigate to Stop";
    public static final String EVENT_STREET_VIEW = "Street View";
    public static final String EVENT_UNKNOWN_SERVICE = "Unknown Service";

    // search related
    public static final String EVENT_SEARCH_SERVICE = "Search Service";
    /**
     * Match the literals that the search and pick methods above pass directly to trackEvent.
     */
    public static final String EVENT_SEARCH_STOP = "Search Stop";
    public static final String EVENT_PICK_STOP = "Pick Stop";
    public static final String EVENT_PICK_SERVICE = "Pick Service";

    // sources
    public static final String EVENT_DATA_REFERRER_LINK = "By Link";
    /**
     * Sent as values, which trackEvent does not rewrite, so "Arrival/Map" keeps its slash.
     */
    public static final String EVENT_DATA_REFERRER_BUTTON = "By Button";
    public static final String EVENT_DATA_REFERRER_BUS_ARRIVAL = "Arrival";
    public static final String EVENT_DATA_REFERRER_BUS_ARRIVAL_MAP = "Arrival/Map";
    public static final String EVENT_DATA_REFERRER_BUS_ARRIVAL_ROUTE = "From Arr/Route";
    public static final String EVENT_DATA_REFERRER_BUS_ARRIVAL_SERVICE = "From Arr/Service";
    public static final String EVENT_DATA_REFERRER_BUS_GUIDE_ROUTE = "From Guide/Route";
    public static final String EVENT_DATA_REFERRER_FAVORITE = "Favorite";

    // actions
    public static final String EVENT_DATA_ARRIVAL_VIEW_QUEUE = "Queue";
    public static final String EVENT_DATA_ARRIVAL_VIEW_LIST = "List";
    /**
     * The Manual and Per View labels here are the ones trackLocateEvent attaches as mode data.
     */
    public static final String EVENT_DATA_PREF_CONTINUOUS = "Continuous";
    public static final String EVENT_DATA_PREF_MANUAL = "Manual";
    public static final String EVENT_DATA_PREF_PER_VIEW = "Per View";

    // preference values
    public static final String EVENT_DATA_PREF_ARRIVAL = "Arrival";
    public static final String EVENT_DATA_PREF_SMART = "Smart";
    public static final String EVENT_DATA_PREF_NEARBY = "Nearby";
    public static final String EVENT_DATA_PREF_EXIT_APP = "Exit App";
    public static final String EVENT_DATA_PREF_OPEN_MENU = "Open Menu";
    public static final String EVENT_DATA_PREF_NAVIGATE_BACKWARD = "Navigate Backward";
    public static final String EVENT_DATA_PREF_NAVIGATE_HOME = "Navigate Home";
    /**
     * Also used by getLocationTrackingEnabled and getAccountSync as user property values.
     */
    public static final String EVENT_DATA_PREF_YES = "Yes";
    public static final String EVENT_DATA_PREF_NO = "No";

    /* routes and alerts */
    public static final String EVENT_TOGGLE_ROUTE = "Toggle Route";
    public static final String EVENT_SET_ALERT = "Set Alert";
    public static final String EVENT_CLEAR_ALERT = "Clear Alert";
    public static final String EVENT_CLEAR_ALL_ALERTS = "Clear All Alerts";

    // exceptions
    public static final String EVENT_EXCEPTION = "Exception";
    /**
     * trackException sends this as the event name "exception".
     */
    public static final String EVENT_UNKNOWN_ROUTE = "Unknown Route";

    // critical exception
    public static final String EVENT_CRITICAL = "Critical";

    /* service selection */
    public static final String EVENT_SELECT_SERVICES = "Select Services";
    public static final String EVENT_SHOW_SELECTED = "Show Selected";
    public static final String EVENT_SHOW_ALL = "Show All";

    /* favorites */
    public static final String EVENT_ADD_FAVORITE = "Add Favorite";
    /**
     * Same text as the literals used by the favorite tracking methods above.
     */
    public static final String EVENT_UPDATE_FAVORITE = "Update Favorite";
    public static final String EVENT_REMOVE_FAVORITE = "Remove Favorite";

    // sources
    public static final String EVENT_DATA_REF_FAVORITES = "Favorites";

    /* journeys */
    public static final String EVENT_ALERT_SUCCESS = "Alert Success";
    public static final String EVENT_ALERT_FAILED = "Alert Failed";

    /* help and info */
    public static final String EVENT_VIEW_FAQ = "View FAQ";
    public static final String EVENT_DATA_REF_JOURNEYS = "Journeys";
    public static final String EVENT_DATA_REF_GUIDE = "Guide";

    /* preferences */
    // values
    public static final String EVENT_DATA_PREF_TIME = "Time";
    public static final String EVENT_DATA_PREF_DATA_HIGH = "High";
    public static final String EVENT_DATA_PREF_DATA_MEDIUM = "Medium";
    public static final String EVENT_DATA_PREF_DATA_LOW = "Low";
    public static final String EVENT_DATA_PREF_PREVIOUS = "Previous";
    public static final String EVENT_DATA_PREF_NONE = "None";
    public static final String EVENT_DATA_PREF_NEAREST = "Nearest";
    public static final String EVENT_DATA_PREF_RECENT = "Recent";
    public static final String EVENT_DATA_PREF_ALL = "All";
    public static final String EVENT_DATA_PREF_FAVORITES = "Favorites";
    public static final String EVENT_DATA_PREF_TERMINALS = "Terminals";
    public static final String EVENT_DATA_PREF_SERVICE = "Service";

    // event
    public static final String EVENT_SET_PREF_BACK_BUTTON = "Back Button";
    /**
     * Labels passed as the preference argument become event names; only spaces and slashes are
     * replaced, so "Move Non-Operating Below" becomes "move_non-operating_below" with its hyphen
     * kept.
     */
    public static final String EVENT_SET_PREF_SHOW_ABSOLUTE_TIMINGS = "Show Absolute Timings";
    public static final String EVENT_SET_PREF_MOVE_NON_OPERATING_BELOW = "Move Non-Operating Below";
    public static final String EVENT_SET_PREF_SHOW_THIRD_BUS = "Show 3rd Bus";
    public static final String EVENT_SET_PREF_REFRESH_RATE = "Refresh Rate";
    public static final String EVENT_SET_PREF_PRELOAD_SELECTION = "Preload Stops";
    public static final String EVENT_SET_PREF_LOCATE = "Locate";
    public static final String EVENT_SET_PREF_USE_GPS = "GPS";
    public static final String EVENT_SET_PREF_STARTUP_SCREEN = "Startup Screen";
    public static final String EVENT_SET_PREF_STARTUP_BUS_ARR_VIEW = "Initial Arrival View";
    public static final String EVENT_SET_PREF_SHOW_NEARBY_BUS_STOP_MAP = "Show Nearby Stop Map";
    public static final String EVENT_SET_PREF_SWITCH_ARR_VIEW_BY_SWIPE = "Switch Arrival View by Swipe";
    public static final String EVENT_SET_PREF_SORT_ARRIVAL = "Sort Arrival";
    public static final String EVENT_SET_PREF_AUTO_REFRESH = "Auto Refresh";
    public static final String EVENT_SET_PREF_BASIC_AUTO_LOCATE = "Basic Auto Locate";
    public static final String EVENT_SET_PREF_BASIC_AUTO_REFRESH = "Basic Auto Refresh";
    public static final String EVENT_SET_PREF_TRACKING_FAVOR_FAVORITE = "Tracking Favor Favorite";
    public static final String EVENT_SET_PREF_TRACKING_FAVOR_FAVORITE_DISTANCE = "Tracking Favor Favorite Distance";
    public static final String EVENT_SET_PREF_AUTO_EXPAND_FAVORITES = "Auto Expand Favorites";
    public static final String EVENT_SET_PREF_BUS_ARR_SEARCH_BUS_SERVICES = "Search Bus Services in Arrival";
    public static final String EVENT_SET_PREF_DENOTE_SCHEDULED_TIMINGS = "Denote Scheduled Timings";

    /* data */
    public static final String EVENT_DATA_SWIPE_LEFT = "Swipe Left";
    public static final String EVENT_DATA_SWIPE_RIGHT = "Swipe Right";
    public static final String EVENT_DATA_ROAD_INDEX = "Road Index";
    public static final String EVENT_DATA_TRACKING_FAVOR_FAVORITE_DISTANCE_FAR = "100m";
    public static final String EVENT_DATA_TRACKING_FAVOR_FAVORITE_DISTANCE_MID = "50m";
    public static final String EVENT_DATA_TRACKING_FAVOR_FAVORITE_DISTANCE_NEAR = "20m";

    /* Errors */

    public static void trackException(Exception exception) {
        // Logs the exception, then reports it only the first time its key is seen; the whole
        // check-and-send runs under the shared lock.
        try {
            synchronized (lock) {
                Logger.error(exception);
                StackTraceElement[] stack = exception.getStackTrace();
                // Only the top frame is used. An exception with an empty stack trace throws here;
                // the outer catch logs it and nothing is sent or recorded.
                String filename = stack[0].getFileName();
                String message = "";

                if (filename != null) {
                    filename = filename.replace(".java", "");
                    message = filename + ":" + stack[0].getLineNumber() + ":" + exception.getClass().getSimpleName();
                } else {
                    // Without a file name the key falls back to class and method, e.g.
                    // "a.b.Foo.run:IllegalStateException", which merges every throw site of that
                    // type within the method.
                    message = stack[0].getClassName() + "." + stack[0].getMethodName() + ":" + exception.getClass().getSimpleName();
                }

                // The list is never cleared and contains scans it linearly, so each key is sent at
                // most once for the life of the process.
                if (reportedExceptions.contains(message)) {
                    Logger.warn("#: similar exception already reported, ignoring: %s", message);
                    return;
                }

                // Recorded before sending, so if trackEvent drops the event because the handle is
                // null, the key still counts as reported and later repeats stay silent.
                reportedExceptions.add(message);
                Logger.debug("#: sending event, filename/line: %s", message);
                trackEvent(EVENT_EXCEPTION, "source", message);
            }
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /**
     * Uses the raw message as the key in the same list as the stack-derived keys, and sends it
     * under the message parameter instead of source.
     */
    public static void trackException(String message) {
        try {
            synchronized (lock) {
                Logger.error(message);
                if (reportedExceptions.contains(message)) {
                    Logger.warn("#: similar exception already reported, ignoring: %s", message);
                    return;
                }

                reportedExceptions.add(message);

                Logger.debug("#: sending event, message: %s", message);
                trackEvent(EVENT_EXCEPTION, "message", message);
            }
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

    /**
     * Builds the same source key as trackException but neither checks nor records it, so every
     * critical report is sent, including repeats, while still holding the shared lock.
     */
    public static void trackCritical(Throwable throwable) {
        try {
            synchronized (lock) {
                Logger.error(throwable);
                StackTraceElement[] stack = throwable.getStackTrace();
                String filename = stack[0].getFileName();
                String message = "";

                if (filename != null) {
                    filename = filename.replace(".java", "");
                    message = filename + ":" + stack[0].getLineNumber() + ":" + throwable.getClass().getSimpleName();
                } else {
                    message = stack[0].getClassName() + "." + stack[0].getMethodName() + ":" + throwable.getClass().getSimpleName();
                }

                trackEvent(EVENT_CRITICAL, "source", message);
            }
        } catch (Exception error) {
            Logger.error("#: error tracking analytics: %s", error.getMessage());
        }
    }

}
