/*
 * Estimates where the rider is along a bus route from each location fix, without assuming any
 * earlier position. On each update it first checks whether the destination is within the
 * configured alert range, then finds the nearest stop in the route and reports whether the rider
 * is at that stop, on the segment after it, on the segment before it, or off the route. When the
 * fix fits no segment it asks resetLastKnownLocation to drop its remembered position and, if that
 * succeeds, classifies again.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.location.Location;

import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;

public class JourneyTrackerAdhocModel extends JourneyTrackerModel {
    /**
     * Detour factor for segment membership: a fix lies on a segment when its distances to the two
     * ends add up to at most twice the segment length.
     */
    private final int THRESHOLD = 2;

    public JourneyTrackerAdhocModel(OnUpdateRouteListener onUpdateRouteListener,
                                    OnArrivingDestinationListener onArrivingDestinationListener) {
        super(onUpdateRouteListener, onArrivingDestinationListener);
    }

    @Override
    public void update(Location location) {
        if (route != null) {
            if (destinationBusStop != null) {
                // The arrival listener is called on every update inside the range, not once;
                // callers such as JourneyTracker suppress the repeats.
                if (LocationHelper.computeDistance(location,
                        destinationBusStop.getLatitude(),
                        destinationBusStop.getLongitude()) < Configurations.getJourneyTrackerAlertRange()) {
                    Logger.debug("#: destination is within alert range: %dm within %dm, destination had arrived!",
                            LocationHelper.computeDistance(location,
                                    destinationBusStop.getLatitude(),
                                    destinationBusStop.getLongitude()),
                            Configurations.getJourneyTrackerAlertRange());

                    if (onArrivingDestinationListener != null)
                        onArrivingDestinationListener.onArrivingDestination();
                }
            }

            checkandReportStatus(location);
        }
    }

    // relative positions reported: 1 = at current, 2 = next, 3 = previous, 4 = beyond
    private void checkandReportStatus(Location location) {
        // The -1 distances below mark a missing neighbour, at the first or last stop of the route.
        int index = getNearestBusStopPositionInRoute(location);
        if (index != -1) {
            BusStop currentBusStop = route.get(index).getBusStop();
            BusRoute previousBusRoute = null;
            if (index > 0)
                previousBusRoute = route.get(index - 1);

            BusRoute nextBusRoute = null;
            if (index + 1 < route.size())
                nextBusRoute = route.get(index + 1);

            int distancePreviousToLocation = -1;
            if (previousBusRoute != null)
                distancePreviousToLocation = LocationHelper.computeDistance(location,
                        previousBusRoute.getBusStop().getLatitude(),
                        previousBusRoute.getBusStop().getLongitude());

            int distanceLocationToCurrent = LocationHelper.computeDistance(location,
                    currentBusStop.getLatitude(),
                    currentBusStop.getLongitude());

            int distanceLocationToNext = -1;
            if (nextBusRoute != null)
                distanceLocationToNext = LocationHelper.computeDistance(location,
                        nextBusRoute.getBusStop().getLatitude(),
                        nextBusRoute.getBusStop().getLongitude());

            int distancePreviousToCurrent = -1;
            if (previousBusRoute != null)
                distancePreviousToCurrent = LocationHelper.computeDistance(previousBusRoute.getBusStop().getLocation(),
                        currentBusStop.getLatitude(), currentBusStop.getLongitude());

            int distanceCurrentToNext = -1;
            if (nextBusRoute != null)
                distanceCurrentToNext = LocationHelper.computeDistance(currentBusStop.getLocation(),
                        nextBusRoute.getBusStop().getLatitude(),
                        nextBusRoute.getBusStop().getLongitude());

            if (distanceLocationToCurrent <= Configurations.getJourneyTrackerAtBusStopRange())
                onUpdateRoute(currentBusStop, 1, distanceLocationToCurrent);
            else if (distancePreviousToLocation != -1 && distanceLocationToNext >= distanceCurrentToNext) {
                // Example: previous to current is 300, the fix is 250 from previous and 200 from
                // current; 450 is at most 600, so position 3 is reported with distance 200.
                if (distanceLocationToCurrent + distancePreviousToLocation <= distancePreviousToCurrent * THRESHOLD)
                    onUpdateRoute(currentBusStop,
                            3,
                            distanceLocationToCurrent);
                else if (resetLastKnownLocation())
                    checkandReportStatus(location);
                else
                    onUpdateRoute(currentBusStop,
                            4,
                            distanceLocationToCurrent);
            } else {
                // Position 2 reports the distance to the next stop, not to the current one. With
                // no next stop the right side is -2, so this test fails and the fix falls through
                // to the reset or beyond case.
                if (distanceLocationToCurrent + distanceLocationToNext <= distanceCurrentToNext * THRESHOLD)
                    onUpdateRoute(currentBusStop, 2, distanceLocationToNext);
                else if (resetLastKnownLocation())
                    checkandReportStatus(location);
                else
                    onUpdateRoute(currentBusStop,
                            4,
                            distanceLocationToCurrent);
            }
        } else if (resetLastKnownLocation())
            checkandReportStatus(location);
        else
            onUpdateRoute(null,
                    4,
                    -1);
    }

    @Override
    public void reset() {

    }

    /**
     * The route listener is optional; with none set, positions are computed and dropped.
     */
    private void onUpdateRoute(BusStop busStop, int position, int distance) {
        if (onUpdateRouteListener != null)
            onUpdateRouteListener.onUpdateRoute(busStop, position, distance);
    }
}
