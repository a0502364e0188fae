/*
 * Keeps the app's tuning values in static fields: location request settings, journey tracker
 * ranges, SNTP servers, network timeouts, nearby bus stop limits, session length and the ad banner
 * ratio. initialize loads local defaults from string resources, setRemoteConfigDefaults hands
 * those values to Firebase Remote Config as its defaults, and readFromRemoteConfig then replaces
 * them with fetched values. The call order matters, because until initialize runs, the int fields
 * are 0 and the string fields are null. Getters apply lower or upper bounds, so callers get a
 * usable value even when a resource or remote value is out of range.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.Logger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

/**
 * All state is static, so every caller in the process reads and changes the same single set of
 * values.
 */
public class Configurations {
    // [START configuration parameters]
    private static final String LOCATION_REQUEST_INTERVAL = "location_request_interval";
    private static final String LOCATION_REQUEST_SMALLEST_DISPLACEMENT = "location_request_smallest_displacement";
    private static final String JOURNEY_TRACKER_AT_BUS_STOP_RANGE = "journey_tracker_at_bus_stop_range";
    private static final String JOURNEY_TRACKER_ALERT_RANGE = "journey_tracker_alert_range";
    private static final String JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL = "journey_tracker_location_request_interval";
    private static final String JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT = "journey_tracker_location_request_smallest_displacement";
    private static final String SNTP_SERVERS = "sntp_servers";
    private static final String CONNECTION_TIMEOUT = "connection_timeout";
    private static final String READ_TIMEOUT = "read_timeout";
    private static final String SOCKET_TIMEOUT = "socket_timeout";
    private static final String NEARBY_BUS_STOPS_DISTANCE_RANGE = "nearby_bus_stops_distance_range";
    private static final String MINIMUM_NEARBY_BUS_STOPS = "minimum_nearby_bus_stops";
    private static final String LOCATION_REQUEST_TIMEOUT = "location_request_timeout";
    private static final String LOCATION_UPDATE_RESTART_INTERVAL = "location_update_restart_interval";
    private static final String SESSION_TIMEOUT_IN_MIN = "session_timeout_in_min";
    /**
     * Only this key is also kept in preferences, as "config_ad_banner_types_ratio", so the last
     * fetched ratio survives a restart. The other parameters start from resources again each time.
     */
    private static final String AD_BANNER_TYPES_RATIO = "ad_banner_types_ratio";
    // [END configuration parameters]

    // [START configuration values]
    private static int locationRequestInterval;
    private static int locationRequestSmallestDisplacement;
    private static int journeyTrackerAtBusStopRange;
    private static int journeyTrackerAlertRange;
    private static int journeyTrackerLocationRequestInterval;
    private static int journeyTrackerLocationRequestSmallestDisplacement;
    /**
     * Unlike the numeric fields, this is replaced as-is from remote config, with no fallback to
     * the earlier value.
     */
    private static String sntpServers;
    private static int connectionTimeout;
    private static int readTimeout;
    private static int socketTimeout;
    private static int nearbyBusStopsDistanceRange;
    private static int minimumNearbyBusStops;
    private static long locationRequestTimeout;
    private static long locationUpdateRestartInterval;
    private static int sessionTimeoutInMinutes;
    private static String adBannerTypesRatio;
    // [END configuration values]

    private static long parseLong(String longStr, long defaultLong) {
        // Any parse failure returns the default: null, "", "abc", "1.5" or a number beyond long
        // range. For example, parseLong("abc", 5000) gives 5000.
        try {
            return Long.parseLong(longStr);
        } catch (Exception e) {
            return defaultLong;
        }
    }

    /**
     * Same rule for int: "2147483648" overflows int, so parseInteger("2147483648", 10) returns 10
     * rather than throwing.
     */
    private static int parseInteger(String integerStr, int defaultInteger) {
        try {
            return Integer.parseInt(integerStr);
        } catch (Exception e) {
            return defaultInteger;
        }
    }

    /**
     * The "config_" prefix keeps configuration entries apart from other preference keys, so
     * "ad_banner_types_ratio" is stored as "config_ad_banner_types_ratio".
     */
    private static String getString(Context context, String key, String defaultString) {
        return Preferences.getString(context, "config_" + key, defaultString);
    }

    private static int getInteger(Context context, String key, int defaultInteger) {
        return Preferences.getInteger(context, "config_" + key, defaultInteger);
    }

    private static void setString(Context context, String key, String value) {
        Preferences.setString(context, "config_" + key, value);
    }

    private static void setInteger(Context context, String key, int value) {
        Preferences.setInteger(context, "config_" + key, value);
    }

    /**
     * All parses run inside one try, in this order. If one resource string is not a number, the
     * error is logged and every field after it keeps its previous value, which is 0 or null on
     * first start. Getter bounds then decide what callers see.
     */
    public static void initialize(Context context) {
        try {
            locationRequestInterval = Integer.parseInt(context.getString(R.string.location_request_interval));
            locationRequestSmallestDisplacement = Integer.parseInt(context.getString(R.string.location_request_smallest_displacement));
            journeyTrackerAtBusStopRange = Integer.parseInt(context.getString(R.string.journey_tracker_at_bus_stop_range));
            journeyTrackerAlertRange = Integer.parseInt(context.getString(R.string.journey_tracker_alert_range));
            journeyTrackerLocationRequestInterval = Integer.parseInt(context.getString(R.string.journey_tracker_location_request_interval));
            journeyTrackerLocationRequestSmallestDisplacement = Integer.parseInt(context.getString(R.string.journey_tracker_location_request_smallest_displacement));
            sntpServers = context.getString(R.string.sntp_servers);
            connectionTimeout = Integer.parseInt(context.getString(R.string.connection_timeout));
            readTimeout = Integer.parseInt(context.getString(R.string.read_timeout));
            socketTimeout = Integer.parseInt(context.getString(R.string.socket_timeout));
            nearbyBusStopsDistanceRange = Integer.parseInt(context.getString(R.string.nearby_bus_stops_distance_range));
            minimumNearbyBusStops = Integer.parseInt(context.getString(R.string.minimum_nearby_bus_stops));
            locationRequestTimeout = Long.parseLong(context.getString(R.string.location_request_timeout));
            locationUpdateRestartInterval = Long.parseLong(context.getString(R.string.location_update_restart_interval));
            sessionTimeoutInMinutes = Integer.parseInt(context.getString(R.string.session_timeout_in_min));
            // A ratio saved by an earlier readFromRemoteConfig wins, and the resource string is
            // used only when nothing has been saved yet.
            adBannerTypesRatio = getString(context, AD_BANNER_TYPES_RATIO, context.getString(R.string.ad_banner_types_ratio));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Each value is put into the caller's map as a string under its remote parameter name. Raw
     * fields are used, not getters, so an alert range of 100 from resources is published as "100"
     * even though its getter would return 200, unless a getter has already written its bound back.
     */
    public static void setRemoteConfigDefaults(Map<String, Object> configMap) {
        configMap.put(LOCATION_REQUEST_INTERVAL, String.valueOf(locationRequestInterval));
        configMap.put(LOCATION_REQUEST_SMALLEST_DISPLACEMENT, String.valueOf(locationRequestSmallestDisplacement));
        configMap.put(JOURNEY_TRACKER_AT_BUS_STOP_RANGE, String.valueOf(journeyTrackerAtBusStopRange));
        configMap.put(JOURNEY_TRACKER_ALERT_RANGE, String.valueOf(journeyTrackerAlertRange));
        configMap.put(JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL, String.valueOf(journeyTrackerLocationRequestInterval));
        configMap.put(JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT, String.valueOf(journeyTrackerLocationRequestSmallestDisplacement));
        configMap.put(SNTP_SERVERS, sntpServers);
        configMap.put(CONNECTION_TIMEOUT, String.valueOf(connectionTimeout));
        configMap.put(READ_TIMEOUT, String.valueOf(readTimeout));
        configMap.put(SOCKET_TIMEOUT, String.valueOf(socketTimeout));
        configMap.put(NEARBY_BUS_STOPS_DISTANCE_RANGE, String.valueOf(nearbyBusStopsDistanceRange));
        configMap.put(MINIMUM_NEARBY_BUS_STOPS, String.valueOf(minimumNearbyBusStops));
        configMap.put(LOCATION_REQUEST_TIMEOUT, String.valueOf(locationRequestTimeout));
        configMap.put(LOCATION_UPDATE_RESTART_INTERVAL, String.valueOf(locationUpdateRestartInterval));
        configMap.put(SESSION_TIMEOUT_IN_MIN, String.valueOf(sessionTimeoutInMinutes));
        configMap.put(AD_BANNER_TYPES_RATIO, adBannerTypesRatio);
    }

    /**
     * Each numeric parameter falls back to its current value when the fetched string does not
     * parse. For example, an empty or "ten" remote value leaves locationRequestInterval unchanged.
     */
    public static void readFromRemoteConfig(Context context, FirebaseRemoteConfig mFirebaseRemoteConfig) {
        locationRequestInterval = parseInteger(mFirebaseRemoteConfig.getString(LOCATION_REQUEST_INTERVAL), locationRequestInterval);
        locationRequestSmallestDisplacement = parseInteger(mFirebaseRemoteConfig.getString(LOCATION_REQUEST_SMALLEST_DISPLACEMENT), locationRequestSmallestDisplacement);
        journeyTrackerAtBusStopRange = parseInteger(mFirebaseRemoteConfig.getString(JOURNEY_TRACKER_AT_BUS_STOP_RANGE), journeyTrackerAtBusStopRange);
        journeyTrackerAlertRange = parseInteger(mFirebaseRemoteConfig.getString(JOURNEY_TRACKER_ALERT_RANGE), journeyTrackerAlertRange);
        journeyTrackerLocationRequestInterval = parseInteger(mFirebaseRemoteConfig.getString(JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL), journeyTrackerLocationRequestInterval);
        journeyTrackerLocationRequestSmallestDisplacement =  parseInteger(mFirebaseRemoteConfig.getString(JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT), journeyTrackerLocationRequestSmallestDisplacement);
        // No fallback here: whatever string remote config returns, even an empty one, replaces the
        // current SNTP server list.
        sntpServers = mFirebaseRemoteConfig.getString(SNTP_SERVERS);
        connectionTimeout = parseInteger(mFirebaseRemoteConfig.getString(CONNECTION_TIMEOUT), connectionTimeout);
        readTimeout = parseInteger(mFirebaseRemoteConfig.getString(READ_TIMEOUT), readTimeout);
        socketTimeout = parseInteger(mFirebaseRemoteConfig.getString(SOCKET_TIMEOUT), socketTimeout);
        nearbyBusStopsDistanceRange = parseInteger(mFirebaseRemoteConfig.getString(NEARBY_BUS_STOPS_DISTANCE_RANGE), nearbyBusStopsDistanceRange);
        minimumNearbyBusStops = parseInteger(mFirebaseRemoteConfig.getString(MINIMUM_NEARBY_BUS_STOPS), minimumNearbyBusStops);
        locationRequestTimeout = parseLong(mFirebaseRemoteConfig.getString(LOCATION_REQUEST_TIMEOUT), locationRequestTimeout);
        locationUpdateRestartInterval = parseLong(mFirebaseRemoteConfig.getString(LOCATION_UPDATE_RESTART_INTERVAL), locationUpdateRestartInterval);
        sessionTimeoutInMinutes = parseInteger(mFirebaseRemoteConfig.getString(SESSION_TIMEOUT_IN_MIN), sessionTimeoutInMinutes);
        // Also taken as-is, then saved at once, so the next initialize starts from this ratio
        // instead of the resource default.
        adBannerTypesRatio = mFirebaseRemoteConfig.getString(AD_BANNER_TYPES_RATIO);
        setString(context, AD_BANNER_TYPES_RATIO, adBannerTypesRatio);

        // Values are logged through the getters, so the log shows bounded values. The getters that
        // write their bound back also change the fields here.
        Logger.info("#: locationRequestInterval: %s", getLocationRequestInterval());
        Logger.info("#: locationRequestSmallestDisplacement: %s", getLocationRequestSmallestDisplacement());
        Logger.info("#: journeyTrackerAtBusStopRange: %s", getJourneyTrackerAtBusStopRange());
        Logger.info("#: journeyTrackerAlertRange: %s", getJourneyTrackerAlertRange());
        Logger.info("#: journeyTrackerLocationRequestInterval: %s", getJourneyTrackerLocationRequestInterval());
        Logger.info("#: journeyTrackerLocationRequestSmallestDisplacement: %s", getJourneyTrackerLocationRequestSmallestDisplacement());
        Logger.info("#: sntpServers: %s", getSntpServers());
        Logger.info("#: connectionTimeout: %s", getConnectionTimeout());
        Logger.info("#: readTimeout: %s", getReadTimeout());
        Logger.info("#: socketTimeout: %s", getSocketTimeout());
        Logger.info("#: nearbyBusStopsDistanceRange: %s", getNearbyBusStopsDistanceRange());
        Logger.info("#: minimumNearbyBusStops: %s", getMinimumNearbyBusStops());
        Logger.info("#: locationRequestTimeout: %s", getLocationRequestTimeout());
        Logger.info("#: locationUpdateRestartInterval: %s", getLocationUpdateRestartInterval());
        Logger.info("#: sessionTimeoutInMinutes: %s", getSessionTimeoutInMinutes());
        Logger.info("#: adBannerTypesRatio: %s", getAdBannerTypesRatio());
    }

    /**
     * A negative value is raised to 0 and stored back into the field, so later raw reads, such as
     * in setRemoteConfigDefaults, also see 0.
     */
    public static int getLocationRequestInterval() {
        if (locationRequestInterval < 0) locationRequestInterval = 0;
        return locationRequestInterval;
    }

    public static int getLocationRequestSmallestDisplacement() {
        if (locationRequestSmallestDisplacement < 0) locationRequestSmallestDisplacement = 0;
        return locationRequestSmallestDisplacement;
    }

    /**
     * Lower bound 25, written back. For example, a fetched "10" is returned as 25 from then on.
     */
    public static int getJourneyTrackerAtBusStopRange() {
        if (journeyTrackerAtBusStopRange < 25) journeyTrackerAtBusStopRange = 25;
        return journeyTrackerAtBusStopRange;
    }

    /**
     * Lower bound 200, written back. A remote "150" becomes 200, while "350" is kept.
     */
    public static int getJourneyTrackerAlertRange() {
        if (journeyTrackerAlertRange < 200) journeyTrackerAlertRange = 200;
        return journeyTrackerAlertRange;
    }

    /**
     * Same bound and write-back as getLocationRequestInterval, with 0 as the floor.
     */
    public static int getJourneyTrackerLocationRequestInterval() {
        if (journeyTrackerLocationRequestInterval < 0) journeyTrackerLocationRequestInterval = 0;
        return journeyTrackerLocationRequestInterval;
    }

    public static int getJourneyTrackerLocationRequestSmallestDisplacement() {
        if (journeyTrackerLocationRequestSmallestDisplacement < 0) journeyTrackerLocationRequestSmallestDisplacement = 0;
        return journeyTrackerLocationRequestSmallestDisplacement;
    }

    public static String getSntpServers() {
        return sntpServers;
    }

    /**
     * Math.max does not write back: with a field of 1000 this returns 3000, but
     * setRemoteConfigDefaults would still publish "1000".
     */
    public static int getConnectionTimeout() {
        return Math.max(connectionTimeout, 3000);
    }

    public static int getReadTimeout() {
        return Math.max(readTimeout, 3000);
    }

    /**
     * Lower bound 500, not stored. A value of 0 returns 500.
     */
    public static int getSocketTimeout() {
        return Math.max(socketTimeout, 500);
    }

    /**
     * Lower bound 200, written back. For example, 50 becomes 200.
     */
    public static int getNearbyBusStopsDistanceRange() {
        if (nearbyBusStopsDistanceRange < 200) nearbyBusStopsDistanceRange = 200;
        return nearbyBusStopsDistanceRange;
    }

    /**
     * At least 5, written back, so a fetched "0" or "3" yields 5.
     */
    public static int getMinimumNearbyBusStops() {
        if (minimumNearbyBusStops < 5) minimumNearbyBusStops = 5;
        return minimumNearbyBusStops;
    }

    /**
     * Upper bound only: 15000 becomes 10000, but a negative or zero value passes through
     * unchanged.
     */
    public static long getLocationRequestTimeout() {
        if (locationRequestTimeout > 10000) locationRequestTimeout = 10000;
        return locationRequestTimeout;
    }

    /**
     * Lower bound only: 2000 becomes 10000, and larger values are kept.
     */
    public static long getLocationUpdateRestartInterval() {
        if (locationUpdateRestartInterval < 10000) locationUpdateRestartInterval = 10000;
        return locationUpdateRestartInterval;
    }

    /**
     * Upper bound of 10 minutes, written back. Values of 10 or less, negative ones included, are
     * returned as they are.
     */
    public static int getSessionTimeoutInMinutes() {
        if (sessionTimeoutInMinutes > 10) sessionTimeoutInMinutes = 10;
        return sessionTimeoutInMinutes;
    }

    public static String getAdBannerTypesRatio() {
        return adBannerTypesRatio;
    }

    /**
     * Fixed at 200 ms. It has no resource or remote parameter, so it cannot be tuned remotely.
     */
    public static int getDuplicatedClickIntervalInMilliseconds() {
        return 200;
    }

    /**
     * Fixed; the same startup screen as Preferences.getStartupScreen defaults to.
     */
    public static String getPrefStartupScreenDefaultValue() {
        return Preferences.PREF_STARTUP_SCREEN_DEFAULT_VALUE;
    }
}
