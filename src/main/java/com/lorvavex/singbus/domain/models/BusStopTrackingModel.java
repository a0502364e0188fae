/*
 * Chooses which bus stop a screen shows, following one of three tracking models held as strings:
 * manual, per_view and continuous. On each resume, onResume decides whether to restore the last
 * saved stop, locate the nearest stop, or keep the current choice. onLocateButtonPressed and
 * onManualSelectBusStop react to user actions. onLocationUpdated follows location changes only in
 * continuous mode, and only while tracking is enabled and not paused. Results go out through the
 * listener, updateUI keeps the locate button in step with the model, and the nearest-stop lookup
 * can prefer a favourite within a distance set in preferences.
 */
package com.lorvavex.singbus.domain.models;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.SnackbarHelper;

public class BusStopTrackingModel {
    public interface BusStopTrackingModelListener {
        void updateLocateButton(String model, boolean on);
        void onLocatingBusStop();
        void onBusStopLocated(BusStop busStop);
        void updateBusStop(BusStop busStop);
    }

    private final Context context;
    /**
     * Set when the user picks a stop by hand; in per_view mode it stops onResume from relocating
     * until the session timeout has passed.
     */
    private boolean isBusStopManuallySelected;
    private long busStopManuallySelectedTime;
    /**
     * True until onResume has made its first choice, so restoring or locating on resume happens
     * only once in the manual and continuous paths.
     */
    private boolean isFirstLoad;
    /**
     * In continuous mode, this flag decides whether location updates move the stop; it also drives
     * the locate button state.
     */
    private boolean continuousTrackingEnabled;
    private String trackingModel;
    /**
     * Pause switch set by pauseBusStopTracking; it blocks onLocationUpdated only.
     */
    private boolean freezeTracking;
    private final BusStopTrackingModelListener listener;

    public BusStopTrackingModel(Context context, BusStopTrackingModelListener listener) {
        this.context = context;
        this.isBusStopManuallySelected = false;
        this.busStopManuallySelectedTime = 0;
        this.isFirstLoad = true;
        this.continuousTrackingEnabled = true;
        this.freezeTracking = false;
        this.trackingModel = "per_view";

        // Every other method calls the listener without a null check, so a listener is required
        // here.
        if (listener == null) throw new IllegalArgumentException("listener cannot be null");
        this.listener = listener;
    }

    public String getTrackingModel() {
        return trackingModel;
    }

    public void setTrackingModel(String trackingModel) {
        // Any value other than the three known models falls back to per_view. Changing the model
        // also re-enables continuous tracking and lifts any pause.
        if (trackingModel == null || (!trackingModel.equals("manual") &&
                !trackingModel.equals("per_view") &&
                !trackingModel.equals("continuous"))) {
            Logger.warn("#: unknown model: %s, using default", trackingModel);
            trackingModel = "per_view";
        }

        this.trackingModel = trackingModel;
        this.continuousTrackingEnabled = true;
        this.freezeTracking = false;
        updateUI();
    }

    public void onResume(Runnable callback) {
        updateUI();
        Logger.debug("#: model: %s", trackingModel);
        // With location tracking switched off in preferences, the first resume restores the last
        // saved stop and later resumes change nothing. The callback runs on every path through
        // this method.
        if (!Preferences.isLocationTrackingEnabled(context)) {
            if (isFirstLoad) {
                Logger.debug("#: first load, locating bus stop..");

                String busStopId = Preferences.getPreviousBusStopId(context);
                listener.updateBusStop(DataMall.getBusStop(context, busStopId));

                isBusStopManuallySelected = false;
                isFirstLoad = false;
            }
            callback.run();
            return;
        }

        // Manual mode, and a missing location service, are handled the same way as tracking
        // switched off.
        if ("manual".equals(trackingModel) || !LocationHelper.isLocationServiceAvailable(context)) {
            if (isFirstLoad) {
                Logger.debug("#: first load, locating bus stop..");

                String busStopId = Preferences.getPreviousBusStopId(context);
                listener.updateBusStop(DataMall.getBusStop(context, busStopId));

                isBusStopManuallySelected = false;
                isFirstLoad = false;
            }
            callback.run();
            return;
        }

        // Continuous mode locates the nearest stop only on the first resume; after that,
        // onLocationUpdated keeps the stop current.
        if ("continuous".equals(trackingModel)) {
            isBusStopManuallySelected = false;

            if (isFirstLoad) {
                // if location service is not available, ignore continuous model
                if (LocationHelper.isLocationServiceAvailable(context)) {
                    Logger.debug("#: first load, locating bus stop on tracking..");
                    pickNearestBusStop(() -> {
                        continuousTrackingEnabled = true;
                        callback.run();
                    });
                } else {
                    Logger.debug("#: first load, location service not available, locate bus stop and disable tracking..");
                    pickNearestBusStop(callback);
                    continuousTrackingEnabled = false;
                }

                isFirstLoad = false;
            } else {
                callback.run();
            }
            return;
        }

        Logger.debug("#: first load: %s manually selected: %s", isFirstLoad, isBusStopManuallySelected);
        // per_view relocates on first load, when the stop was not picked by hand, or when the
        // manual pick is at least the session timeout old. For example, a 5-minute timeout gives
        // 300000 ms.
        if (isFirstLoad || !isBusStopManuallySelected ||
                (System.currentTimeMillis() - busStopManuallySelectedTime >= 1000L * 60 * Configurations.getSessionTimeoutInMinutes())) {
            Logger.debug("#: locating bus stop..");
            pickNearestBusStop(callback);
            // The flags are reset right after the lookup starts, not when it completes.
            isBusStopManuallySelected = false;
            isFirstLoad = false;
        } else {
            Logger.debug("#: ignore trigger..");
            callback.run();
        }
    }

    public void onLocateButtonPressed() {
        // Clears the manual flag so that a later resume in per_view mode relocates.
        isBusStopManuallySelected = false;
        Logger.debug("#: invoked, mode is %s", trackingModel);
        switch (trackingModel) {
            case "manual":
            case "per_view":
                Logger.debug("#: locating bus stop..");
                if (LocationHelper.isLocationServiceAvailable(context)) {
                    // Permission is requested before locating, but the lookup starts straight away
                    // without waiting for the permission result.
                    LocationHelper.requestForPermissionIfRequired((Activity) context, 1, 4);
                    pickNearestBusStop(null);
                } else {
                    SnackbarHelper.show((Activity) context, R.string.msg_prompt_enable_loc_services);
                }
                break;
            case "continuous":
                if (continuousTrackingEnabled) {
                    // Turning tracking off only updates the button; the current stop stays as it
                    // is.
                    continuousTrackingEnabled = false;
                    updateUI();
                } else {
                    if (!LocationHelper.isLocationServiceAvailable(context)) {
                        SnackbarHelper.show((Activity) context, R.string.msg_prompt_enable_loc_services);
                        return;
                    }

                    LocationHelper.requestForPermissionIfRequired((Activity) context, 1, 4);
                    // Tracking is turned back on only after a location has arrived and the nearest
                    // stop has gone to the listener. updateUI is posted to the main looper so the
                    // button changes on the UI thread, whatever thread the callback runs on.
                    pickNearestBusStop(() -> {
                        continuousTrackingEnabled = true;

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> updateUI());
                    });
                }
                break;
        }
    }

    public void onManualSelectBusStop() {
        // A manual pick in continuous mode turns following off, so location updates do not
        // override it.
        if (trackingModel.equals("continuous")) {
            continuousTrackingEnabled = false;
            updateUI();
        }
        isBusStopManuallySelected = true;
        // onResume compares this timestamp against the session timeout.
        busStopManuallySelectedTime = System.currentTimeMillis();
    }

    public void onLocationUpdated(Location location) {
        // Updates are ignored unless the model is continuous, tracking is enabled and not paused;
        // a null stop from a failed lookup is ignored as well.
        if (!trackingModel.equals("continuous") ||
                !continuousTrackingEnabled ||
                freezeTracking) return;

        BusStop busStop = findNearestBusStopByLocation(location);
        if (busStop != null) {
            listener.updateBusStop(busStop);
        }
    }

    public void resumeBusStopTracking() {
        this.freezeTracking = false;
    }

    public void pauseBusStopTracking() {
        this.freezeTracking = true;
    }

    private void updateUI() {
        // The button is shown as on only when continuous tracking is enabled and location services
        // are available; the flag is passed in the other models too.
        listener.updateLocateButton(trackingModel,
                continuousTrackingEnabled && LocationHelper.isLocationServiceAvailable(context));
    }

    private void pickNearestBusStop(Runnable callback) {
        // The listener hears that locating has started before the location request goes out.
        listener.onLocatingBusStop();

        LocationHelper.requestLatestLocation(context, new LocationHelper.LocationListener() {
            @Override
            public void onLocationAvailable(Location location) {
                // The stop passed here may be null if the lookup failed. The callback runs only
                // after a location arrives, because the disabled and enabled notifications below
                // call neither the listener nor the callback.
                listener.onBusStopLocated(findNearestBusStopByLocation(location));

                if (callback != null) callback.run();
            }

            @Override
            public void onLocationServiceDisabled() {

            }

            @Override
            public void onLocationServiceEnabled() {

            }
        });
    }

    private BusStop findNearestBusStopByLocation(Location location) {
        try {
            BusStop nearest;
            Logger.debug("#: location: %s", location);

            // check if favorites are favored in bus stop tracking
            if (Preferences.isFavorFavoriteInBusStopTracking(context)) {
                // favors favorite
                int distance = 50;
                // The distance preference maps near to 50 m, mid to 100 m and far to 200 m; any
                // other value keeps 50 m.
                switch (Preferences.getBusStopTrackingFavorFavoriteDistance(context)) {
                    case "near":
                    default:
                        break;
                    case "mid":
                        distance = 100;
                        break;
                    case "far":
                        distance = 200;
                        break;
                }
                Logger.debug("#: favoring favorite within %dm", distance);

                // With favouring on, a favourite within that range wins over a closer ordinary
                // stop.
                nearest = Preferences.findNearestFavoriteBusStop(context, location, distance, null);
                if (nearest == null) {
                    Logger.debug("#: no favorite bus stop within range, proceed to find nearest bus stop..");
                    nearest = DataMall.findNearestBusStop(context, location);
                }
            } else {
                Logger.debug("#: finding nearest bus stop..");
                nearest = DataMall.findNearestBusStop(context, location);
                // Without favouring, a favourite is consulted only when no ordinary stop is found,
                // and -1 is passed as the distance.
                if (nearest == null) {
                    nearest = Preferences.findNearestFavoriteBusStop(context, location, -1, null);
                }
            }

            // As a last resort a fixed stop id is loaded, so null is returned only if that lookup
            // also gives null or something throws.
            if (nearest == null) {
                // fall back to a default bus stop
                nearest = DataMall.getBusStop(context, "14141");
            }

            return nearest;
        } catch (Exception e) {
            // Errors are logged and turned into null, which onLocationUpdated skips but
            // pickNearestBusStop passes on to the listener.
            Logger.error("#: error tracking bus stop: %s", e.getMessage());
            return null;
        }
    }
}
