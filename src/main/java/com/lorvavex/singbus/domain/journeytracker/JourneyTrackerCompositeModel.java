/*
 * Combines two tracking strategies: a sticky model fed with every fix and an ad hoc model fed only
 * while the composite is in ad hoc mode. The sticky model's route listener decides the mode: a
 * reported stop switches to sticky mode, passes the sticky position to the ad hoc model as a hint
 * and forwards the update outward, while a null stop switches back to ad hoc mode and hints the
 * sticky model with the ad hoc position. Both inner models share the caller's arrival listener, so
 * arrival can be reported twice for one fix.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.content.Context;
import android.location.Location;

import com.lorvavex.singbus.domain.BusStop;

public class JourneyTrackerCompositeModel extends JourneyTrackerModel {
    public static final int MODE_ADHOC = 1;
    public static final int MODE_STICKY = 2;

    private final JourneyTrackerAdhocModel adhocModel;
    private final JourneyTrackerStickyModel stickyModel;

    private int mode;

    public JourneyTrackerCompositeModel(final OnUpdateRouteListener onUpdateRouteListener,
                                        final OnArrivingDestinationListener onArrivingDestinationListener) {
        // The composite's own listeners stay null; all reporting goes through the inner models.
        super(null, null);
        // The caller's route listener is given directly to the ad hoc model, so in ad hoc mode
        // route updates reach the caller without passing through the composite.
        adhocModel = new JourneyTrackerAdhocModel(onUpdateRouteListener, onArrivingDestinationListener);
        stickyModel = new JourneyTrackerStickyModel(new OnUpdateRouteListener() {
            @Override
            public void onUpdateRoute(BusStop busStop, int position, int distance) {
                if (busStop != null) {
                    // sticky model
                    mode = MODE_STICKY;
                    adhocModel.setHint(stickyModel.getLastKnownPosition());
                    if (onUpdateRouteListener != null)
                        onUpdateRouteListener.onUpdateRoute(busStop, position, distance);
                } else {
                    // adhoc model
                    mode = MODE_ADHOC;
                    stickyModel.setHint(adhocModel.getLastKnownPosition());
                }
            }
        }, onArrivingDestinationListener);

        mode = MODE_ADHOC;
    }

    @Override
    public void setDestinationBusStop(BusStop destinationBusStop) {
        adhocModel.setDestinationBusStop(destinationBusStop);
        stickyModel.setDestinationBusStop(destinationBusStop);
    }

    @Override
    public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo trackerInfo) {
        adhocModel.setJourneyTrackerInfo(context, trackerInfo);
        stickyModel.setJourneyTrackerInfo(context, trackerInfo);
        // New journey data always restarts in ad hoc mode until the sticky model reports a stop.
        mode = MODE_ADHOC;
    }

    @Override
    public void setHint(String busStopId, int lastKnownPosition) {
        adhocModel.setHint(busStopId, lastKnownPosition);
        stickyModel.setHint(busStopId, lastKnownPosition);
    }

    @Override
    public void setHint(int lastKnownPosition) {
        adhocModel.setHint(lastKnownPosition);
        stickyModel.setHint(lastKnownPosition);
    }

    @Override
    public void update(Location currentLocation) {
        // The sticky model runs first because its listener may change mode; if it reports a null
        // stop, the ad hoc model handles the same fix in this call.
        stickyModel.update(currentLocation);
        if (mode == MODE_ADHOC)
            adhocModel.update(currentLocation);
    }

    @Override
    public void reset() {
        adhocModel.reset();
        stickyModel.reset();
    }

    public BusStop getConcludedBusStop() {
        // In ad hoc mode nothing counts as concluded, so null is returned.
        if (mode == MODE_STICKY)
            return stickyModel.getConcludedBusStop();

        return null;
    }

    public int getMode() {
        return mode;
    }

    public String getStatus() {
        // Compact debug text, for example "A a:3, s:5" for ad hoc mode with positions 3 and 5.
        return String.format("%s a:%d, s:%d",
                (mode == MODE_ADHOC ? "A" : "S"),
                adhocModel.getLastKnownPosition(),
                stickyModel.getLastKnownPosition());
    }
}
