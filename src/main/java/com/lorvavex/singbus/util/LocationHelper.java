/*
 * Provides the device location through one of two back ends: the fused provider from Google Play
 * services when it is available, otherwise the platform LocationManager with its GPS and network
 * providers. One-shot calls answer a LocationListener once. They fall back in order from the
 * in-memory fix, to a provider query, to the fix stored in Preferences. Continuous updates are
 * shared: named requesters register in a static map, the first one starts the provider and the
 * last one stops it, and a LocationHandler fans each accepted fix out to all of them under the
 * map's lock. Sensitivity rises when any requester asks for high and drops when none remains, and
 * a timer restarts the updates periodically. Accepted fixes are written to Preferences so that
 * getCachedLatestLocation can serve them later.
 */
package com.lorvavex.singbus.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder: all state below is class-wide, so every caller in the process shares one set
 * of provider registrations and one in-memory fix.
 */
public final class LocationHelper {

    /**
     * Registered requesters keyed by name, with at most one entry per name. Its monitor also
     * guards sensitivity changes, restarts and the fan-out in LocationHandler, so registration
     * changes and delivery never interleave.
     */
    private final static Map<String, LocationRequester> requesters = new HashMap<>();
    /**
     * True while the running registration uses the journey tracker settings;
     * restartLocationUpdates reads it to choose the hint it restarts with.
     */
    private static boolean usingHighSensitivity;
    /**
     * Handlers currently registered with the network provider, the GPS provider and the fused
     * client; null means nothing is registered on that channel. The stop methods remove them and
     * set them back to null.
     */
    private static LocationHandler networkListener = null;
    private static LocationHandler gpsListener = null;
    private static LocationHandler googleListener = null;
    /**
     * Drives the periodic restart set up by scheduleLocationUpdateRestart and stopped by
     * cancelLocationUpdateRestart.
     */
    private final static TimerClock timer = new TimerClock();

    /**
     * Any hint other than HINT_HIGH_SENSITIVITY is handled as normal, because every check compares
     * against the high value only.
     */
    public final static int HINT_NORMAL_SENSITIVITY = 1;
    public final static int HINT_HIGH_SENSITIVITY = 2;

    /**
     * Keys for the requester map; a second registration under a key that is already present is
     * refused.
     */
    public final static String REQUESTER_APP = "App";
    public final static String REQUESTER_BUS_ARRIVAL = "BusArrival";
    public final static String REQUESTER_DESTINATION_TRACKER = "DestinationTracker";
    public final static String REQUESTER_JOURNEY_TRACKER = "JourneyTracker";

    /**
     * Answers the listener with one location, trying in order: the stored Preferences fix when
     * location is off or permission is missing, then the in-memory fix from running updates, then
     * the provider's last known fix. Because requestSingleUpdate is true, a missing last known fix
     * may chain to one fresh single update.
     */
    public static void requestLastKnownLocation(Context context, LocationListener locationListener) {

        if (!isLocationServiceAvailable(context) || !hasLocationAccessPermission(context)) {
            Logger.error("#: no location service available, returning cached location..");
            locationListener.onLocationAvailable(getCachedLatestLocation(context));
            return;
        }

        // A fix already accepted by a running LocationHandler is reused without any provider call;
        // it is null when no updates have run yet or after a reset.
        Location lastKnownLocation = LocationHandler.getLastLocation();
        if (lastKnownLocation != null) {
            locationListener.onLocationAvailable(lastKnownLocation);
            return;
        }

        if (useLocationService(context)) {
            requestLastKnownLocationFromLocationService(context, locationListener, true);
        }
        else {
            requestLastKnownLocationFromLocationAPI(context, locationListener, true);
        }
    }

    /**
     * Follows the same ladder as requestLastKnownLocation, but the provider step asks for a fresh
     * single update first and falls back to the last known fix if that yields nothing or times
     * out. Example: updates are stopped and the fused client is used, the update times out,
     * requestLastKnownLocationFromLocationService(..., false) runs, and if that is also null the
     * stored fix is returned.
     */
    public static void requestLatestLocation(Context context, LocationListener locationListener) {

        if (!isLocationServiceAvailable(context) || !hasLocationAccessPermission(context)) {
            Logger.error("#: no location service available, returning cached location..");
            locationListener.onLocationAvailable(getCachedLatestLocation(context));
            return;
        }

        Location lastKnownLocation = LocationHandler.getLastLocation();
        if (lastKnownLocation != null) {
            locationListener.onLocationAvailable(lastKnownLocation);
            return;
        }

        if (useLocationService(context)) {
            requestLatestLocationFromLocationService(context, locationListener, true);
        }
        else {
            requestLatestLocationFromLocationAPI(context, locationListener, true);
        }
    }

    /**
     * Registers a named requester for continuous fixes. The optional last-known request runs
     * before the duplicate check, so the listener gets that one fix even when the name is already
     * taken and the method then returns without registering.
     */
    public static void startLocationUpdates(Context context, String requester, LocationListener listener, boolean requestLastKnownLocation, int hint) {

        if (requestLastKnownLocation) {
            requestLastKnownLocation(context, listener);
        }

        synchronized (requesters) {
            if (requesters.containsKey(requester)) {
                Logger.error("#: requester already registered: [%s]", requester);
                return;
            }

            Logger.debug("#: registering requester: [%s]", requester);
            boolean needsHighSensitivity = (hint == HINT_HIGH_SENSITIVITY);

            // First requester: clear the in-memory fix so an old one cannot make
            // chooseBetterLocation reject the first fresh reading, then start the back end and the
            // periodic restart.
            if (requesters.isEmpty()) {
                LocationHandler.resetLastLocation();
                if (useLocationService(context)) {
                    startLocationUpdatesInLocationService(context, hint);
                }
                else {
                    startLocationUpdatesInLocationAPI(context, hint);
                }
                scheduleLocationUpdateRestart(context);
                usingHighSensitivity = needsHighSensitivity;
            }
            else if (needsHighSensitivity && !usingHighSensitivity) {
                cancelLocationUpdateRestart();
                if (useLocationService(context)) {
                    stopLocationUpdatesInLocationService(context);
                    startLocationUpdatesInLocationService(context, hint);
                }
                else {
                    stopLocationUpdatesInLocationAPI(context);
                    startLocationUpdatesInLocationAPI(context, hint);
                }
                scheduleLocationUpdateRestart(context);
                usingHighSensitivity = true;
            }

            // Stored last, still inside the lock; handleLocation takes the same lock, so it never
            // sees the map mid-change.
            requesters.put(requester, new LocationRequester(listener, hint));
        }
    }

    /**
     * Unregisters a requester. Removing the last one stops the back end, cancels the restart timer
     * and clears the high flag. Removing one while high is active lowers sensitivity only if no
     * remaining requester asked for high.
     */
    public static void stopLocationUpdates(Context context, String requester) {

        synchronized (requesters) {
            if (requesters.containsKey(requester)) {
                requesters.remove(requester);
                Logger.debug("#: unregistering requester: [%s]", requester);

                if (requesters.isEmpty()) {
                    cancelLocationUpdateRestart();
                    if (isGooglePlayServicesAvailable(context)) {
                        stopLocationUpdatesInLocationService(context);
                    }
                    else {
                        stopLocationUpdatesInLocationAPI(context);
                    }
                    usingHighSensitivity = false;
                }
                else if (usingHighSensitivity) {
                    // Linear scan of the remaining hints, where one high requester is enough to
                    // keep high sensitivity. Example: JourneyTracker (high) and BusArrival
                    // (normal) are registered and JourneyTracker leaves; the scan finds no high
                    // hint and updates restart at normal.
                    boolean needsHighSensitivity = false;
                    for (LocationRequester r : requesters.values()) {
                        if (r.hint == HINT_HIGH_SENSITIVITY) {
                            needsHighSensitivity = true;
                            break;
                        }
                    }
                    if (!needsHighSensitivity) {
                        if (useLocationService(context)) {
                            stopLocationUpdatesInLocationService(context);
                            startLocationUpdatesInLocationService(context, HINT_NORMAL_SENSITIVITY);
                        }
                        else {
                            stopLocationUpdatesInLocationAPI(context);
                            startLocationUpdatesInLocationAPI(context, HINT_NORMAL_SENSITIVITY);
                        }
                        usingHighSensitivity = false;
                    }
                }
            }
            else {
                Logger.error("#: requester not registered: [%s]", requester);
            }
        }
    }

    /**
     * This restarts with the sensitivity given by usingHighSensitivity and does not change it.
     * It does nothing when no requester is registered.
     */
    public static void restartLocationUpdates(Context context) {

        synchronized (requesters) {
            if (!requesters.isEmpty()) {
                // Stop comes before start so the old fused callback or platform handlers are
                // unregistered before new ones are created.
                int hint = usingHighSensitivity ? HINT_HIGH_SENSITIVITY : HINT_NORMAL_SENSITIVITY;
                if (useLocationService(context)) {
                    stopLocationUpdatesInLocationService(context);
                    startLocationUpdatesInLocationService(context, hint);
                }
                else {
                    stopLocationUpdatesInLocationAPI(context);
                    startLocationUpdatesInLocationAPI(context, hint);
                }
            }
        }
    }

    /**
     * Asks the fused client for its last fix asynchronously. The stored fix is read up front so
     * every fallback branch can answer without another Preferences read. A non-null result is
     * stored and delivered. A null result either chains to one fresh single update (only when
     * requestSingleUpdate is true) or delivers the stored fix.
     */
    private static void requestLastKnownLocationFromLocationService(Context context, LocationListener locationListener, boolean requestSingleUpdate) {

        Location cachedLatestLocation = getCachedLatestLocation(context);

        try {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            Logger.debug("#: requesting last known location from google location service..");

            locationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            Logger.debug("#: last known location found: %s", location);
                            updateLastLocationToDB(context, location);
                            locationListener.onLocationAvailable(location);
                        }
                        else if (requestSingleUpdate) {
                            Logger.warn("#: last known location not found, requesting one time update..");
                            // Passing false ends the chain: if this single update also fails, it
                            // returns the stored fix instead of coming back here.
                            requestLatestLocationFromLocationService(context, locationListener, false);
                        }
                        else {
                            locationListener.onLocationAvailable(cachedLatestLocation);
                        }
                    })
                    .addOnFailureListener(e -> locationListener.onLocationAvailable(cachedLatestLocation));
        }
        catch (Exception ex) {
            // Only synchronous exceptions reach here, since asynchronous task failures go to the
            // failure listener; the platform path then handles the same request with the same
            // flag.
            Logger.error(ex);
            // fall back to the underlying API
            requestLastKnownLocationFromLocationAPI(context, locationListener, requestSingleUpdate);
        }
    }

    /**
     * Platform version of the last-known lookup: it reads each enabled provider's last fix, keeps
     * the better of the two via chooseBetterLocation, then compares the winner with the stored
     * fix.
     */
    private static void requestLastKnownLocationFromLocationAPI(Context context, LocationListener locationListener, boolean requestSingleUpdate) {

        Location cachedLatestLocation = getCachedLatestLocation(context);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Location networkLocation = null;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            Location gpsLocation = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Neither provider has a fix, so one fresh single update is tried when allowed;
            // otherwise the stored fix is returned.
            if (networkLocation == null && gpsLocation == null) {
                if (requestSingleUpdate) {
                    Logger.error("#: no location available, using stored location, request for one!");
                    requestLatestLocationFromLocationAPI(context, locationListener, false);
                } else {
                    locationListener.onLocationAvailable(cachedLatestLocation);
                }
            }
            else {
                // Nested choice: network against GPS first, then the winner against the stored
                // fix. Example: a GPS fix three minutes old against the default stored fix with
                // time 0 is more than a minute newer, so the GPS fix wins.
                Location selectedLocation = chooseBetterLocation(chooseBetterLocation(networkLocation, gpsLocation), cachedLatestLocation);
                Logger.debug("#: last known location available: network: %s, gps: %s, cache: %s, select: %s", networkLocation, gpsLocation, cachedLatestLocation, selectedLocation);
                // Identity check: only a fix that beat the stored one is written back, so the
                // stored value is never rewritten with itself.
                if (selectedLocation != null && selectedLocation != cachedLatestLocation) {
                    updateLastLocationToDB(context, selectedLocation);
                }
                locationListener.onLocationAvailable(selectedLocation);
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
            // Any exception, including a SecurityException from the provider calls, ends with the
            // stored fix.
            locationListener.onLocationAvailable(cachedLatestLocation);
        }
    }

    /**
     * Requests one fresh fused fix and guards it with a watchdog. The request is single-shot and
     * expires after the configured timeout. On the listener side, whichever comes first, the
     * timeout or the callback, decides the answer; a later callback finds the timer timed out and
     * returns.
     */
    private static void requestLatestLocationFromLocationService(Context context, LocationListener locationListener, boolean requestLastKnownLocationIfLatestLocationUnavailable) {

        Location cachedLatestLocation = getCachedLatestLocation(context);

        try {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);

            TimeoutTimer locationUpdateTimeoutTimer = new TimeoutTimer();
            // The timeout body is posted to the main looper, so the fallback runs on the same
            // thread as the callback below.
            locationUpdateTimeoutTimer.setTimeout(Configurations.getLocationRequestTimeout(), () -> {
                Logger.debug("#: one time update time out! returning cached location..");
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (requestLastKnownLocationIfLatestLocationUnavailable) {
                        requestLastKnownLocationFromLocationService(context, locationListener, false);
                    }
                    else {
                        locationListener.onLocationAvailable(cachedLatestLocation);
                    }
                });
            });

            // Single-update request. The anonymous callback is held nowhere else, so it removes
            // itself through cleanUp on every exit.
            locationProviderClient.requestLocationUpdates(createLocationRequest(context, HINT_NORMAL_SENSITIVITY, true), new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    try {
                        // A result arriving after the timeout comes after the listener was already
                        // answered; it is dropped, but the callback is still removed.
                        if (locationUpdateTimeoutTimer.isTimeout()) {
                            cleanUp();
                            return; // do not process if single update already timed out
                        }
                        locationUpdateTimeoutTimer.cancel();

                        // The first non-null location in the batch is delivered and the rest are
                        // skipped.
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                Logger.debug("#: one time update returning location: %s", location);
                                updateLastLocationToDB(context, location);
                                locationListener.onLocationAvailable(location);
                                cleanUp();
                                return;
                            }
                        }

                        // An empty batch takes the same fallback choice as the timeout branch.
                        if (requestLastKnownLocationIfLatestLocationUnavailable) {
                            requestLastKnownLocationFromLocationService(context, locationListener, false);
                        }
                        else {
                            Logger.error("#: one time update fail to get location, returning cached location..");
                            locationListener.onLocationAvailable(cachedLatestLocation);
                        }
                        cleanUp();
                    }
                    catch (Exception e) {
                        cleanUp();
                        Analytics.trackException(e);
                    }
                }

                // Removes this exact callback instance from the fused client; errors are only
                // tracked, because the caller has already been answered.
                private void cleanUp() {
                    try {
                        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this);
                    }
                    catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }

            }, Looper.getMainLooper());
        }
        catch (Exception ex) {
            // The fused path failed synchronously, so the platform path takes over with the same
            // fallback flag.
            Logger.error(ex);
            // fall back to the underlying API
            requestLatestLocationFromLocationAPI(context, locationListener, requestLastKnownLocationIfLatestLocationUnavailable);
        }
    }

    /**
     * Platform single-update version of the fresh request, with the same rule: timeout, then
     * fallback.
     */
    private static void requestLatestLocationFromLocationAPI(Context context, LocationListener locationListener, boolean requestLastKnownLocationIfLatestLocationUnavailable) {

        Location cachedLatestLocation = getCachedLatestLocation(context);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // With neither provider enabled no single update could arrive, so the stored fix is
            // returned at once instead of waiting for the timeout.
            if (!isLocationServiceAvailable(context)) {
                locationListener.onLocationAvailable(cachedLatestLocation);
                return;
            }

            // One-element array so the timeout lambda, created before the listener exists, can
            // read it later; a plain local assigned inside the call would not be effectively
            // final.
            final android.location.LocationListener[] singleUpdateListener = new android.location.LocationListener[1];
            TimeoutTimer locationUpdateTimeoutTimer = new TimeoutTimer();
            locationUpdateTimeoutTimer.setTimeout(Configurations.getLocationRequestTimeout(), () -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The timeout removes the platform listener itself, because
                    // requestSingleUpdate takes no expiration of its own.
                    if (singleUpdateListener[0] != null) {
                        locationManager.removeUpdates(singleUpdateListener[0]);
                    }
                    if (requestLastKnownLocationIfLatestLocationUnavailable) {
                        requestLastKnownLocationFromLocationAPI(context, locationListener, false);
                    }
                    else {
                        locationListener.onLocationAvailable(cachedLatestLocation);
                    }
                });
            });

            // The provider is picked by the platform from this criteria rather than named here.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestSingleUpdate(criteria, singleUpdateListener[0] = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        // After a timeout the caller has already been answered, so a delivery that
                        // slips in afterwards is dropped.
                        if (locationUpdateTimeoutTimer.isTimeout()) {
                            return; // do not process if single update already timed out
                        }
                        locationUpdateTimeoutTimer.cancel();

                        if (location != null) {
                            updateLastLocationToDB(context, location);
                            locationListener.onLocationAvailable(location);
                        }
                        else if (requestLastKnownLocationIfLatestLocationUnavailable) {
                            requestLastKnownLocationFromLocationAPI(context, locationListener, false);
                        }
                        else {
                            locationListener.onLocationAvailable(cachedLatestLocation);
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        }
        catch (Exception ex) {
            Logger.error(ex);
            locationListener.onLocationAvailable(cachedLatestLocation);
        }
    }

    /**
     * Registers continuous fused updates with the shared googleListener on the main looper. The
     * handler is kept across calls and replaced only after stopLocationUpdatesInLocationService
     * clears it, so the instance removed later is the one that was registered.
     */
    private static void startLocationUpdatesInLocationService(Context context, int hint) {

        try {
            Logger.debug("#: starting google location updates (sensitivity: %s)..", hint == HINT_HIGH_SENSITIVITY ? "high" : "normal");

            if (!isLocationServiceAvailable(context) || !hasLocationAccessPermission(context)) {
                Logger.error("#: location service unavailable or no location access permission.");
                return;
            }

            if (googleListener == null) {
                // false: fused fixes skip the chooseBetterLocation check in onLocationChanged, but
                // onLocationResult filters each one anyway.
                googleListener = new LocationHandler(context, false);
            }

            LocationRequest mLocationRequest = createLocationRequest(context, hint, false);
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            locationProviderClient.requestLocationUpdates(mLocationRequest, googleListener, Looper.getMainLooper());
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Removes the shared fused callback and nulls it; a second call does nothing because of the
     * null check.
     */
    private static void stopLocationUpdatesInLocationService(Context context) {

        try {
            Logger.debug("#: stopping google location updates..");
            if (googleListener != null) {
                FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
                locationProviderClient.removeLocationUpdates(googleListener);
                googleListener = null;
            }
        }
        catch (Exception ex) {
            Logger.error("#: fail to remove google location update: %s", ex.getMessage());
        }
    }

    /**
     * Registers a new LocationHandler on each enabled platform provider, using the journey tracker
     * distance and interval for high sensitivity. Each call overwrites gpsListener and
     * networkListener, so earlier handlers must be removed with stopLocationUpdatesInLocationAPI
     * first; otherwise they stay registered with no reference left to remove them.
     */
    private static void startLocationUpdatesInLocationAPI(Context context, int hint) {

        try {
            Logger.debug("#: starting android location updates (sensitivity: %s)...", hint == HINT_HIGH_SENSITIVITY ? "high" : "normal");

            if (!isLocationServiceAvailable(context) || !hasLocationAccessPermission(context)) {
                Logger.error("#: location service unavailable or no location access permission.");
                return;
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean needsHighSensitivity = (hint == HINT_HIGH_SENSITIVITY);
            float smallestDisplacement = needsHighSensitivity ?
                    Configurations.getJourneyTrackerLocationRequestSmallestDisplacement() :
                    Configurations.getLocationRequestSmallestDisplacement();
            long interval = needsHighSensitivity ?
                    Configurations.getJourneyTrackerLocationRequestInterval() :
                    Configurations.getLocationRequestInterval();

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.debug("#: adding gps listener..");
                // true: GPS and network readings both feed the shared last fix, so each reading is
                // checked against it and worse ones are dropped.
                gpsListener = new LocationHandler(context, true);
                try {
                    // A SecurityException is caught per provider, so a GPS failure still lets the
                    // network listener register.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, smallestDisplacement, gpsListener, Looper.getMainLooper());
                }
                catch (SecurityException se) {
                    Logger.error("#: fail to register listener for gps location updates: %s", se.getMessage());
                }
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Logger.debug("#: adding network listener..");
                networkListener = new LocationHandler(context, true);
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, smallestDisplacement, networkListener, Looper.getMainLooper());
                }
                catch (SecurityException se) {
                    Logger.error("#: fail to register listener for network location updates: %s", se.getMessage());
                }
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Removes and clears whichever platform handlers exist; a provider that was disabled at start
     * has a null handler and is skipped.
     */
    private static void stopLocationUpdatesInLocationAPI(Context context) {

        try {
            Logger.debug("#: stopping google location updates..");

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (gpsListener != null) {
                Logger.debug("#: removing gps listener..");
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }

            if (networkListener != null) {
                Logger.debug("#: removing network listener..");
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
        }
        catch (Exception ex) {
            Logger.error("#: fail to remove google location update: %s", ex.getMessage());
        }
    }

    /**
     * Builds a fused request. A single update asks for one high-accuracy fix at once, with no
     * spacing or distance filter, and expires after the request timeout. Continuous updates set
     * the interval and the fastest interval to the same configured period.
     */
    private static LocationRequest createLocationRequest(Context context, int hint, boolean forSingleUpdate) {

        boolean needsHighSensitivity = (hint == HINT_HIGH_SENSITIVITY);
        float smallestDisplacement = needsHighSensitivity ?
                Configurations.getJourneyTrackerLocationRequestSmallestDisplacement() :
                Configurations.getLocationRequestSmallestDisplacement();
        long interval = needsHighSensitivity ?
                Configurations.getJourneyTrackerLocationRequestInterval() :
                Configurations.getLocationRequestInterval();

        LocationRequest mLocationRequest = LocationRequest.create();
        if (forSingleUpdate) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(0);
            mLocationRequest.setFastestInterval(0);
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setNumUpdates(1);
            mLocationRequest.setExpirationDuration(Configurations.getLocationRequestTimeout());
        }
        else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(interval);
            mLocationRequest.setSmallestDisplacement(smallestDisplacement);
        }
        return mLocationRequest;
    }

    /**
     * Converts a kilometre string into whole metres, returning -1 for null, empty, "-" or
     * unparsable input. Example: "1.25" gives 1250, while "0.0004" gives 0 because the cast
     * truncates 0.4.
     */
    public static int parseDistance(String distance) {
        try {
            if (distance != null && !distance.isEmpty() && !distance.equals("-")) {
                return (int)(Float.parseFloat(distance) * 1000F);
            }
        }
        catch (Exception ex) {
            Logger.error("#: error parsing: %s", distance);
        }
        return -1;
    }

    /**
     * Returns metres rounded to the nearest whole number, or Integer.MAX_VALUE - 1 when the
     * computation throws, for example on a null location, so such entries read as farther than any
     * real distance. Example: 1.2345 km gives 1234.5, which rounds to 1235.
     */
    public static int computeDistance(Location currentLocation, double toLatitude, double toLongitude) {
        try {
            double distanceInKM = distance(currentLocation.getLatitude(), currentLocation.getLongitude(), toLatitude, toLongitude, 'K');
            return (int) Math.round(distanceInKM * 1000);
        }
        catch (Exception ex) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Same as the coordinate overload, but takes the target from a second Location; a null for
     * either location yields Integer.MAX_VALUE - 1.
     */
    public static int computeDistance(Location currentLocation, Location otherLocation) {
        try {
            double distanceInKM = distance(currentLocation.getLatitude(), currentLocation.getLongitude(), otherLocation.getLatitude(), otherLocation.getLongitude(), 'K');
            return (int) Math.round(distanceInKM * 1000);
        }
        catch (Exception ex) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Fills in each stop's distance from the stored fix rather than a live reading, so results are
     * only as fresh as the last write to Preferences. A stop with either coordinate exactly 0.0
     * counts as having no position and gets -1.
     */
    public static void computeDistanceFromCurrentLocation(Context context, List<BusStop> stops) {
        Location location = getCachedLatestLocation(context);
        for (BusStop stop : stops) {
            if (stop.getLatitude() != 0.0d && stop.getLongitude() != 0.0d) {
                stop.setDistance(computeDistance(location, stop.getLatitude(), stop.getLongitude()));
            }
            else {
                stop.setDistance(-1);
            }
        }
    }

    /**
     * Shows one decimal in kilometres above 1000, otherwise whole metres: 1500 gives "1.5km", 1049
     * gives "1.0km", 1000 gives "1000m" and -1 gives "-1m".
     */
    public static String displayDistance(int distance) {
        if (distance > 1000) { // display km
            return String.format("%.1fkm", distance / 1000D);
        }
        else { // display m
            return String.format("%dm", distance);
        }
    }

    /* Great-circle distance between two coordinates, in statute miles by default.
             :: unit = 'K' is Kilometers *
             :: unit = 'N' is Nautical Miles *  */
    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        // Spherical law of cosines: dist starts as the cosine of the central angle, acos turns it
        // into radians, and rad2deg turns that into degrees. Multiplying by 60 * 1.1515 turns
        // degrees into statute miles. Any unit other than 'K' or 'N' leaves the value in miles.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // For equal or very close points, rounding can push the cosine just above 1, where acos
        // returns NaN; computeDistance then rounds NaN to 0.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        }
        else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Callback for both one-shot and continuous requests. One-shot paths only call
     * onLocationAvailable; the enabled and disabled callbacks come only from LocationHandler to
     * registered requesters.
     */
    public interface LocationListener {
        void onLocationAvailable(Location location);
        void onLocationServiceEnabled();
        void onLocationServiceDisabled();
    }

    /**
     * Map value that pairs a listener with the hint it registered with, so stopLocationUpdates can
     * tell whether any remaining requester still needs high sensitivity.
     */
    private static class LocationRequester {
        public final LocationListener listener;
        public final int hint;

        public LocationRequester(LocationListener listener, int hint) {
            this.listener = listener;
            this.hint = hint;
        }
    }

    /**
     * One class serves both back ends, as a fused LocationCallback and as a platform
     * LocationListener. All instances share the static lastLocation, so a fix accepted from GPS
     * becomes the baseline that network readings are compared against.
     */
    private static class LocationHandler extends LocationCallback implements android.location.LocationListener {

        private final Context context;
        private final boolean chooseBetterLocation;
        /**
         * Latest accepted fix across all handlers; the one-shot requests also return it before
         * querying any provider.
         */
        private static Location lastLocation;

        private LocationHandler(Context context, boolean chooseBetterLocation) {
            this.context = context;
            this.chooseBetterLocation = chooseBetterLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            if (chooseBetterLocation) {
                // chooseBetterLocation returns one of its two arguments, so identity with
                // lastLocation means the new reading lost; when lastLocation is null, the new
                // reading always wins.
                if (chooseBetterLocation(location, lastLocation) == lastLocation) {
                    // location is not better than the previous one, ignore
                    Logger.warn("#: ignoring location: %s", location);
                    return;
                }
            }

            // Persist, then set the baseline, then fan out, so a listener that calls a one-shot
            // request during delivery already gets this fix.
            updateLastLocationToDB(context, location);
            lastLocation = location;
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            handleLocationAvailability(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clearing the baseline lets the next reading from any provider be accepted whatever
            // its age or accuracy. A single provider turning off sends the disabled notice to
            // every requester.
            resetLastLocation();
            handleLocationAvailability(false);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            // Each location in the batch is filtered on its own against the running baseline,
            // whatever the chooseBetterLocation flag holds.
            for (Location location : locationResult.getLocations()) {
                if (location == null) {
                    continue;
                }

                if (chooseBetterLocation(location, lastLocation) == lastLocation) {
                    // location is not better than the previous one, ignore it
                    Logger.warn("#: ignoring location: %s", location);
                    continue;
                }

                updateLastLocationToDB(context, location);
                lastLocation = location;
                handleLocation(location);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Fused availability changes map straight onto the enabled and disabled callbacks.
            handleLocationAvailability(locationAvailability.isLocationAvailable());
        }

        /**
         * Delivers to every requester while holding the requesters lock, so registration changes
         * wait until delivery ends. Each listener's exceptions are caught separately, so one
         * failing listener does not stop the others.
         */
        private void handleLocation(Location location) {
            try {
                synchronized (requesters) {
                    for (String requester : requesters.keySet()) {
                        try {
                            Logger.debug("#: sending location to [%s]: %s", requester, location);
                            requesters.get(requester).listener.onLocationAvailable(location);
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        /**
         * Same lock and per-listener error handling as handleLocation, applied to the provider
         * status.
         */
        private void handleLocationAvailability(boolean available) {
            try {
                synchronized (requesters) {
                    for (String requester : requesters.keySet()) {
                        try {
                            if (available) {
                                Logger.debug("#: sending location status to [%s]: location available", requester);
                                requesters.get(requester).listener.onLocationServiceEnabled();
                            }
                            else {
                                Logger.debug("#: sending location status to [%s]: location unavailable", requester);
                                requesters.get(requester).listener.onLocationServiceDisabled();
                            }
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        private static void resetLastLocation() {
            Logger.debug("#: resetting last location to null");
            lastLocation = null;
        }

        private static Location getLastLocation() {
            return lastLocation;
        }
    }

    /**
     * Milliseconds, matching the unit of Location.getTime().
     */
    private static final int ONE_MINUTE = 60000;

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private static Location chooseBetterLocation(Location location, Location currentBestLocation) {
        // Always returns one of its two arguments, never a new object, which the identity
        // comparisons in LocationHandler and the last-known lookup rely on.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return location;
        }

        if (location == null) {
            return currentBestLocation;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a new time of 200000 ms against a current time of 110000 ms gives a timeDelta
        // of 90000, which exceeds ONE_MINUTE, so the new fix wins whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
        boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
        boolean isNewer = timeDelta > 0;

        // If it's been more than a minute since the current location, use the new location
        if (isSignificantlyNewer) {
            return location;
            // If the new location is more than a minute older, it must be worse
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Check whether the new location fix is more or less accurate
        int errorDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = errorDelta > 0;
        boolean isMoreAccurate = errorDelta < 0;
        boolean isSignificantlyLessAccurate = errorDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // Example within the minute: new accuracy 30 against current 50 gives an errorDelta of
            // -20, so the new fix wins. New 250 against current 20 gives 230, which is over 200,
            // so even a newer fix from the same provider is rejected.
            return location;
        } else if (isNewer && !isLessAccurate) {
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Parses the "lat,lon,provider,accuracy,time" string written by updateLastLocationToDB, and
     * never returns null. A null or malformed stored value, including one with fewer than five
     * parts, yields a fixed default coordinate with accuracy 0 and time 0. With time 0, any real
     * fix compared in chooseBetterLocation is more than a minute newer and replaces it.
     */
    public static Location getCachedLatestLocation(Context context) {
        String lastLocation = Preferences.getLastKnownLocation(context);
        try {
            String[] parts = lastLocation.split(",");
            Location location = new Location(parts[2]);
            location.setLatitude(Double.parseDouble(parts[0]));
            location.setLongitude(Double.parseDouble(parts[1]));
            location.setAccuracy(Float.parseFloat(parts[3]));
            location.setTime(Long.parseLong(parts[4]));
            return location;
        }
        catch (Exception ex) {
            Logger.error("#: error parsing cached location: %s, returning default", lastLocation);
            Location location = new Location("");
            location.setLatitude(1.290783);
            location.setLongitude(103.851795);
            location.setAccuracy(0F);
            location.setTime(0);
            return location;
        }
    }

    private static void updateLastLocationToDB(Context context, Location location) {
        if (location != null) {
            // The field order here must match the parse order in getCachedLatestLocation.
            Preferences.setLastKnownLocation(context, String.valueOf(location.getLatitude()) + "," + location.getLongitude() + "," + location.getProvider() + "," + location.getAccuracy() + "," + location.getTime());
        }
    }

    /**
     * Cancels any running schedule first so only one restart cycle exists, then schedules
     * restartLocationUpdates at the configured interval. The task posts to the main looper, so
     * restarts run on the thread the updates were registered on.
     */
    private static void scheduleLocationUpdateRestart(Context context) {

        if (timer.isRunning()) {
            timer.cancel();
        }

        Logger.debug("#: start scheduling location updates restart..");
        timer.schedule(() -> new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Logger.debug("#: restarting location updates..");
                restartLocationUpdates(context);
            }
            catch (Exception ex) {
                Analytics.trackException(ex);
            }
        }), Configurations.getLocationUpdateRestartInterval(), 0, Configurations.getLocationUpdateRestartInterval());
    }

    private static void cancelLocationUpdateRestart() {
        // Does nothing when the timer is not running.
        if (timer.isRunning()) {
            Logger.debug("#: stop scheduling location updates restart");
            timer.cancel();
        }
    }

    /**
     * Chooses the back end: the fused provider whenever Google Play services reports success,
     * otherwise the platform LocationManager. It is re-evaluated on every start, restart and
     * one-shot request.
     */
    private static boolean useLocationService(Context context) {
        return isGooglePlayServicesAvailable(context);
    }

    /**
     * Only fine location is checked, so coarse-only permission counts as no permission.
     */
    public static boolean hasLocationAccessPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests both fine and coarse permission when fine is missing; the result arrives in the
     * activity's permission callback under requestCode.
     */
    public static void requestForPermissionIfRequired(Activity activity, int requestCode, int flags) {
        if (!hasLocationAccessPermission(activity)) {
            Logger.debug("#: location permission not granted, requesting ..");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode);
        }
    }

    public static boolean isGPSLocationServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True if either platform provider is enabled; permission is not checked here.
     */
    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Checks the device location settings against a default fused request. When the failure can be
     * resolved, it shows the system dialog, whose result returns to the activity under
     * requestCode. It does nothing without Google Play services, and other failure codes are only
     * logged.
     */
    public static void checkLocationServices(Activity activity, int requestCode) {

        try {
            if (!LocationHelper.isGooglePlayServicesAvailable(activity)) return;
            // Check whether location settings are satisfied
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(new LocationRequest());

            LocationSettingsRequest locationSettingsRequest = builder.build();
            SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(locationSettingsResponse -> Logger.debug("#: google location service check successfully"))
                    .addOnFailureListener(exception -> {
                        try {
                            Logger.debug("#: google location service check failed: %s", exception.getMessage());
                            if (exception instanceof ApiException) {
                                switch (((ApiException) exception).getStatusCode()) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                                        // Location settings are not satisfied, but this can be fixed
                                        // by showing the user a dialog.
                                        if (exception instanceof ResolvableApiException) {
                                            try {
                                                // Show the dialog by calling startResolutionForResult()
                                                Logger.debug("#: resolving google location services issue ..");
                                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                                resolvable.startResolutionForResult(activity, requestCode);
                                            } catch (Exception ex) {
                                                Logger.error(ex);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    });
        }
        catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }
}
