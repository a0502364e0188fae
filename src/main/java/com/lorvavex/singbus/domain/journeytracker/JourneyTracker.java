/*
 * Drives a journey to a destination stop: it feeds device locations into a composite tracking
 * model and runs the onDestinationArrived callback when that model reports arrival. The alerted
 * flag makes the callback fire at most once per monitoring session, because the model may report
 * arrival on every location fix inside the alert range and from more than one inner model.
 * startMonitoring and stopMonitoring pair up through the shared "DestinationTracker" tag.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.content.Context;
import android.location.Location;

import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;

public class JourneyTracker {
    private final Context context;
    private final JourneyTrackerCompositeModel tracker;
    private final Runnable onDestinationArrived;
    private JourneyTrackerInfo trackerInfo;

    private boolean monitoring;
    private boolean alerted;

    public JourneyTracker(Context context,
                          JourneyTrackerInfo trackerInfo,
                          Runnable onDestinationArrived) {
        this.context = context;
        this.onDestinationArrived = onDestinationArrived;
        // Route-position updates are not wanted here, hence the null listener; only the arrival
        // callback is wired.
        this.tracker = new JourneyTrackerCompositeModel(null, () -> {
            if (!alerted) {
                alerted = true;
                if (this.onDestinationArrived != null)
                    this.onDestinationArrived.run();
            }
        });

        tracker.setJourneyTrackerInfo(context, trackerInfo);
        monitoring = false;
        alerted = false;
        this.trackerInfo = trackerInfo;
    }

    public void setJourneyTrackerInfo(JourneyTrackerInfo journeyTrackerInfo) {
        tracker.setJourneyTrackerInfo(context, journeyTrackerInfo);
        this.trackerInfo = journeyTrackerInfo;
    }

    public void startMonitoring() {
        if (!monitoring) {
            LocationHelper.startLocationUpdates(context,
                    "DestinationTracker",
                    new LocationHelper.LocationListener() {
                        @Override
                        public void onLocationAvailable(Location location) {
                            // Once alerted is set, further fixes are not passed to the model until
                            // monitoring is restarted.
                            if (!alerted && location != null) {
                                Logger.debugTrace("#: tracking journey: %f, %f", location.getLatitude(), location.getLongitude());
                                tracker.update(location);
                            }
                        }

                        @Override
                        public void onLocationServiceEnabled() {
                        }

                        @Override
                        public void onLocationServiceDisabled() {
                        }
                    },
                    true,
                    2);

            monitoring = true;
            // Resetting alerted lets a new monitoring session raise the arrival callback again.
            alerted = false;
        }
    }

    public void stopMonitoring() {
        if (monitoring) {
            // The tag must match the one used in startMonitoring for the same updates to be
            // stopped.
            LocationHelper.stopLocationUpdates(context, "DestinationTracker");
            monitoring = false;
        }
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public String getConcludedBusStopId() {
        // Non-null only when the composite model is in sticky mode and its sticky model has
        // concluded a stop.
        if (tracker != null && tracker.getConcludedBusStop() != null)
            return tracker.getConcludedBusStop().getBusStopId();

        return null;
    }
}
