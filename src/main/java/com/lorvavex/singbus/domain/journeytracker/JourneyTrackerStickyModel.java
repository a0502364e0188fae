/*
 * Tracks a rider's position along a bus route from location updates and reports it to listeners.
 * Until a stop is concluded, update registers nearby stops into a five-slot ring buffer and tries
 * to align that sequence with the route from lastKnownPosition onward. If that fails, it falls
 * back to the single most recent stop on simple routes. Once a stop is concluded, its position
 * sticks and only moves forward one stop at a time as the next stop comes within range.
 * setJourneyTrackerInfo and reset clear the buffer and the concluded position.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.content.Context;
import android.location.Location;

import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;

public class JourneyTrackerStickyModel extends JourneyTrackerModel {
    /**
     * Capacity of the ring buffer of recently registered stops; older registrations are
     * overwritten once it is full.
     */
    private static final int WINDOW_SIZE = 5;
    /**
     * Route index of the stop the rider is taken to be at, or -1 while no stop has been concluded.
     */
    private int concludedBusStopPosition = -1;
    /**
     * Last stop added to the window; compared by reference so that standing at one stop registers
     * it only once in a row.
     */
    private BusStop previousAtBusStop = null;
    private final BusStop[] window = new BusStop[WINDOW_SIZE];
    /**
     * windowHead indexes the oldest entry, windowTail the next slot to write, and windowLength
     * counts entries from 0 to WINDOW_SIZE.
     */
    private int windowHead = 0;
    private int windowTail = 0;
    private int windowLength = 0;
    /**
     * Length of the best run from the last route match, or -1 when no run qualified.
     */
    private int numberOfMatchedBusStops;
    private BusService busService = null;

    public JourneyTrackerStickyModel(OnUpdateRouteListener _onUpdateRouteListener, OnArrivingDestinationListener _onArrivingDestinationListener) {
        super(_onUpdateRouteListener, _onArrivingDestinationListener);
    }

    @Override
    public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo journeyTrackerInfo) {
        // Any exception is logged and swallowed, so fields set before the failure keep their new
        // values.
        try {
            if (journeyTrackerInfo != null)
            {
                Logger.debug("#: serviceNumber: %s, direction: %s, destinationBusStopId: %s, sourceBusStopId: %s, concludedBusStopId: %s, visit: %d",
                        journeyTrackerInfo.getServiceNumber(),
                        journeyTrackerInfo.getDirection(),
                        journeyTrackerInfo.getDestinationBusStopId(),
                        journeyTrackerInfo.getSourceBusStopId(),
                        journeyTrackerInfo.getConcludedBusStopId(),
                        journeyTrackerInfo.getVisit());
            }

            super.setJourneyTrackerInfo(context, journeyTrackerInfo);
            // The buffer and concluded position are cleared after the superclass call, so
            // registrations from a previous journey cannot be matched against the new route.
            windowHead = windowTail = windowLength = 0;
            concludedBusStopPosition = -1;

            if (journeyTrackerInfo != null) {
                // A null or empty service number leaves busService null, which later makes
                // matchOneStopStick skip its fallback.
                busService = (journeyTrackerInfo.getServiceNumber() != null && !journeyTrackerInfo.getServiceNumber().isEmpty()) ? DataMall.getBusService(context, journeyTrackerInfo.getServiceNumber()) : null;
                Logger.debug("#: bus service: %s", busService != null ? busService.getServiceNumber() : "(null)");
                if (journeyTrackerInfo.getConcludedBusStopId() != null && !journeyTrackerInfo.getConcludedBusStopId().isEmpty())
                {
                    Logger.debug("#: concluded bus stop: %s", journeyTrackerInfo.getSourceBusStopId());
                    int p;

                    // Takes the first route occurrence of the concluded stop and seeds
                    // lastKnownPosition with it. An id not on the route leaves the position at -1,
                    // so update starts matching from scratch.
                    for (p = 0; p < route.size(); p++)
                    {
                        if (route.get(p).getBusStop().getBusStopId().equals(journeyTrackerInfo.getConcludedBusStopId()))
                        {
                            Logger.debug("#: concluded bus stop position: %d", p);
                            lastKnownPosition = concludedBusStopPosition = p;
                            windowHead = windowTail = windowLength = 0;
                            break;
                        }
                    }
                }
            }
            else
            {
                busService = null;
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void update(Location location) {
        if (route != null) {
            // Matching is attempted only when a new stop was registered on this update. The window
            // sequence is tried first and the single-stop fallback second.
            if (concludedBusStopPosition == -1 && registerAtBusStop(location)) {
                concludedBusStopPosition = matchRouteAndGetConcludedBusStopPosition();

                if (concludedBusStopPosition == -1)
                {
                    concludedBusStopPosition = matchOneStopStick(location);
                }

                if (concludedBusStopPosition != -1)
                {
                    lastKnownPosition = concludedBusStopPosition;
                    // Clearing the window after a conclusion means a later match starts from fresh
                    // registrations only.
                    windowHead = windowTail = windowLength = 0;
                }
            }

            if (concludedBusStopPosition != -1 && concludedBusStopPosition < route.size()) {
                BusStop busStop = route.get(concludedBusStopPosition).getBusStop();
                int distance = LocationHelper.computeDistance(location, busStop.getLatitude(), busStop.getLongitude());

                // The rider is treated as having left the concluded stop once they are beyond the
                // at-stop range.
                if (distance > Configurations.getJourneyTrackerAtBusStopRange()) {
                    BusStop nextBusStop = null;
                    int stopDistance = -1;

                    if (concludedBusStopPosition + 1 < route.size()) {
                        nextBusStop = route.get(concludedBusStopPosition + 1).getBusStop();
                        int n1 = LocationHelper.parseDistance(route.get(concludedBusStopPosition).getDistance());
                        int n2 = LocationHelper.parseDistance(route.get(concludedBusStopPosition + 1).getDistance());
                        // Gap between consecutive stops, taken from the route's cumulative
                        // distance strings; for 1200 and 1800 it is 600.
                        stopDistance = n2 - n1;
                    }

                    if (nextBusStop != null) {
                        int nextStopDistance = LocationHelper.computeDistance(location, nextBusStop.getLatitude(), nextBusStop.getLongitude());

                        if (destinationBusStop != null && nextBusStop.getBusStopId().equals(destinationBusStop.getBusStopId()) && nextStopDistance <= Configurations.getJourneyTrackerAlertRange()) {
                            Logger.debug("#: destination is within alert range: %dm within %dm, destination had arrived!", nextStopDistance, Configurations.getJourneyTrackerAlertRange());

                            if (onArrivingDestinationListener != null) {
                                onArrivingDestinationListener.onArrivingDestination();
                            }
                        }

                        // Reaching the next stop advances the sticky position by exactly one, so
                        // stops are never skipped here.
                        if (nextStopDistance <= Configurations.getJourneyTrackerAtBusStopRange()) {
                            lastKnownPosition = ++concludedBusStopPosition;
                            onUpdateRoute(nextBusStop, 1, nextStopDistance);
                        } else if (nextStopDistance > (stopDistance < 1000 ? stopDistance * 2 : stopDistance * 1.5)) {
                            onUpdateRoute(null, 4, -1);
                        } else {
                            distance = LocationHelper.computeDistance(location, nextBusStop.getLatitude(), nextBusStop.getLongitude());
                            // Between stops, the current stop is reported together with the
                            // distance to the next stop.
                            onUpdateRoute(busStop, 2, distance);
                        }
                    } else {
                        // The concluded stop is the last on the route, so there is nothing ahead
                        // to track.
                        onUpdateRoute(null, 4, -1);
                    }
                } else {
                    onUpdateRoute(busStop, 1, distance);

                    if (destinationBusStop != null && busStop.getBusStopId().equals(destinationBusStop.getBusStopId())) {
                        Logger.debug("#: destination is next stop and distance is in alert range: %dm within %dm, destination had arrived!", distance, Configurations.getJourneyTrackerAlertRange());

                        if (onArrivingDestinationListener != null) {
                            onArrivingDestinationListener.onArrivingDestination();
                        }
                    }
                }
            } else {
                // No concluded stop, or a position past the end of the route, reports result 4
                // with no stop.
                onUpdateRoute(null, 4, -1);
            }
        }
    }

    @Override
    public void reset() {
        // Besides what setJourneyTrackerInfo clears, this also clears previousAtBusStop, so the
        // same stop can register again immediately.
        concludedBusStopPosition = -1;
        previousAtBusStop = null;
        windowHead = windowTail = windowLength = 0;
    }

    /**
     * Aligns the window with the route from lastKnownPosition onward. For each window entry
     * matching a route stop, it walks later window entries greedily, skipping those that do not
     * equal the next route stop. A run qualifies only if it has at least two stops, includes a
     * stop visited once, and beats the best run so far. Ties keep the earlier run. It returns the
     * route index of the run's last matched stop. For example, window [A,B,X,C] against route
     * A,B,C gives a run of 3 ending at C.
     */
    private int matchRouteAndGetConcludedBusStopPosition() {
        int matchPosition = -1;
        int maxMatch = -1;
        int[] visits = computeRouteVisits();

        for (int i = 0; i < windowLength; i++) {
            BusStop busStop = window[(windowHead + i) % WINDOW_SIZE];

            for (int j = lastKnownPosition; j < route.size(); j++) {
                BusStop b = route.get(j).getBusStop();

                if (busStop.getBusStopId().equals(b.getBusStopId())) {
                    // match counts stops in the run that are visited more than once. A run made
                    // only of such stops is rejected by the localMatch > match test.
                    int match = visits[j] > 1 ? 1 : 0; /* matching with a stop visited more than once */
                    int lastMatchedJ = j;
                    int nextI = i + 1;
                    int nextJ = j + 1;
                    BusStop nextBusStop = nextJ < route.size() ? route.get(nextJ).getBusStop() : null;
                    int localMatch = 1;

                    while (nextI < windowLength) {
                        BusStop nextB = window[(windowHead + nextI) % WINDOW_SIZE];

                        if (nextBusStop != null && nextB.getBusStopId().equals(nextBusStop.getBusStopId())) {
                            match += visits[nextJ] > 1 ? 1 : 0; /* matching with a stop visited more than once */
                            lastMatchedJ = nextJ;
                            nextJ++;
                            nextBusStop = nextJ < route.size() ? route.get(nextJ).getBusStop() : null;
                            localMatch++;
                        }

                        nextI++;
                    }

                    if (localMatch > match && localMatch > 1 && localMatch > maxMatch) {
                        maxMatch = localMatch;
                        matchPosition = lastMatchedJ;
                    }

                    /* route scanning resumes after the matched run */
                    j = lastMatchedJ;
                }
            }
        }

        numberOfMatchedBusStops = maxMatch;
        Logger.debug("#: match: %d at: %d", maxMatch, matchPosition);

        return matchPosition;
    }

    /*
    Concludes the last registered bus stop if the route is single-direction, has no
    repeated stops and the location is not near any of the neighbouring stops
    */
    private int matchOneStopStick(Location location) {
        BusStop lastBusStop = null;

        try {
            lastBusStop = window[windowTail == 0 ? WINDOW_SIZE - 1 : windowTail - 1];
            
            if (busService == null || busService.getDirectionType() == BusService.LOOP) {
                Logger.debug("#: empty/non-single direction route, skipped");
                return -1;
            }

            /*
            do not match if route has stops visited more than once
            */
            int[] visits = computeRouteVisits();

            // Any repeated stop from lastKnownPosition onward makes the stop's position ambiguous,
            // so the fallback is abandoned.
            for (int post = lastKnownPosition; post < route.size(); post++) {
                if (visits[post] > 1) {
                    Logger.debug("#: multiple visit route, skipped");
                    return -1;
                }
            }

            int lastBusStopPosition = -1;

            // Resolves to the first occurrence at or after lastKnownPosition, so positions behind
            // the rider are never chosen.
            for (int busStopPosition = lastKnownPosition; busStopPosition < route.size(); busStopPosition++) {
                BusStop busStop = route.get(busStopPosition).getBusStop();

                if (busStop.getBusStopId().equals(lastBusStop.getBusStopId())) {
                    lastBusStopPosition = busStopPosition;
                    break;
                }
            }

            if (lastBusStopPosition == -1) {
                Logger.error("#: cannot resolve bus stop position for: %s", lastBusStop.getTitle());
                return -1;
            }

            // Checks up to three stops on each side, never below lastKnownPosition. Being within
            // 1.5 times the at-stop range of any of them (45 m for a 30 m range) rejects the
            // conclusion as ambiguous.
            for (int post = Math.max(lastBusStopPosition - 3, lastKnownPosition); post <= lastBusStopPosition + 3 && post < route.size(); post++) {
                if (post != lastBusStopPosition) {
                    BusStop busStop = route.get(post).getBusStop();
                    int distance = LocationHelper.computeDistance(location, busStop.getLatitude(), busStop.getLongitude());

                    if (distance <= Configurations.getJourneyTrackerAtBusStopRange() * 1.5) {
                        Logger.debug("#: current location too near to neighbouring stop: %s", busStop.getTitle());
                        return -1;
                    }
                }
            }

            Logger.debug("#: not near to neighbouring stops, returning concluded bus stop: %s: %d", lastBusStop.getTitle(), lastBusStopPosition);
            return lastBusStopPosition;
        } catch (Exception ex) {
            Logger.error(ex);
        }

        return -1;
    }

    /**
     * Result codes sent here: 1 is at a stop, 2 is between stops, and 4 is sent with a null stop.
     */
    private void onUpdateRoute(BusStop busStop, int updateRouteResult, int distance) {
        if (onUpdateRouteListener != null) {
            Logger.debug("#: sending: %s, %d, %d", busStop != null ? busStop.getTitle() : "(null)", updateRouteResult, distance);
            onUpdateRouteListener.onUpdateRoute(busStop, updateRouteResult, distance);
        }
    }

    /*
    Register bus stop if user is near
    */
    private boolean registerAtBusStop(Location location) {
        // Only the route stop nearest to the location is considered, and only if it is within the
        // at-stop range.
        int busStopPosition = getNearestBusStopPositionInRoute(location);

        if (busStopPosition == -1) {
            return false;
        }

        BusStop busStop = route.get(busStopPosition).getBusStop();
        int distance = LocationHelper.computeDistance(location, busStop.getLatitude(), busStop.getLongitude());

        if (busStop != null && distance <= Configurations.getJourneyTrackerAtBusStopRange() && busStop != previousAtBusStop) {
            previousAtBusStop = busStop;

            /* Head and tail are pointed to the correct slots */ 
            window[windowTail] = busStop;
            // The tail wraps modulo WINDOW_SIZE. When the buffer is already full, the head
            // advances too, dropping the oldest entry. After six registrations, head and tail are
            // both 1 and the length stays 5.
            windowTail = ++windowTail % WINDOW_SIZE;

            if (windowLength < WINDOW_SIZE) {
                windowLength++;
            } else {
                windowHead = ++windowHead % WINDOW_SIZE;
            }

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < windowLength; i++) {
                sb.append("[" + window[(windowHead + i) % WINDOW_SIZE].getTitle() + "]");
            }

            Logger.debug("#: register bus stop: %s", sb.toString());            
            return true;
        }

        return false;
    }

    public BusStop getConcludedBusStop() {
        Logger.debug("#: concludedBusStopPosition: %d", concludedBusStopPosition);
        // Returns null while nothing is concluded.
        return concludedBusStopPosition != -1 ? route.get(concludedBusStopPosition).getBusStop() : null;
    }

    /*
    Returns number of matched bus stops
    */
    public int getNumberOfMatchedBusStops() {
        return numberOfMatchedBusStops;
    }

    /**
     * Returns how many entries the window currently holds, not its capacity.
     */
    public int getWindowSize() {
        return windowLength;
    }
}
