/*
 * Abstract base that turns a journey into a list of route stops and finds the bus's place on it.
 * setJourneyTrackerInfo loads the route from DataMall, drops unusable stops, resolves the
 * destination and seeds lastKnownPosition through setHint. Subclasses implement update and reset
 * on top of getNearestBusStopPositionInRoute, computeRouteVisits and resetLastKnownLocation, and
 * report through the two listeners. Those helpers dereference route, so a journey must be loaded
 * first.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.content.Context;
import android.location.Location;

import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class JourneyTrackerModel {

    /**
     * Codes passed as the relativity argument of onUpdateRoute; which one applies is decided in
     * subclasses.
     */
    public static final int RELATIVITY_NONE = 0;
    public static final int RELATIVITY_AT_BUS_STOP = 1;
    public static final int RELATIVITY_TO_NEXT_BUS_STOP = 2;
    public static final int RELATIVITY_FROM_PREVIOUS_BUS_STOP = 3;
    public static final int RELATIVITY_NOT_IN_ROUTE = 4;

    public interface OnUpdateRouteListener {
        public void onUpdateRoute(BusStop currentBusStop, int relativity, int nextBusSTopIndex);
    }

    public interface OnArrivingDestinationListener {
        public void onArrivingDestination();
    }

    protected List<BusRoute> route;
    /**
     * Index into the filtered route. Searches only look forward from it.
     */
    protected int lastKnownPosition;
    protected BusStop destinationBusStop;
    protected final OnUpdateRouteListener onUpdateRouteListener;
    protected final OnArrivingDestinationListener onArrivingDestinationListener;

    public JourneyTrackerModel(OnUpdateRouteListener onUpdateRouteListener, OnArrivingDestinationListener onArrivingDestinationListener) {
        this.onUpdateRouteListener = onUpdateRouteListener;
        this.onArrivingDestinationListener = onArrivingDestinationListener;
        this.route = null;
        this.lastKnownPosition = 0;
        this.destinationBusStop = null;
    }

    public void setDestinationBusStop(BusStop destinationBusStop) {
        this.destinationBusStop = destinationBusStop;
    }

    public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo journeyTrackerInfo) {
        // With no journey, every field returns to its initial state, so the protected helpers must
        // not be called until a real journey is set.
        if ((journeyTrackerInfo == null) || (journeyTrackerInfo.getServiceNumber() == null)) {
            this.route = null;
            this.lastKnownPosition = 0;
            this.destinationBusStop = null;
            return;
        }

        List<BusRoute> validBusStops = new ArrayList<>();
        List<BusRoute> busRoute = DataMall.getBusRoute(context, journeyTrackerInfo.getServiceNumber(), journeyTrackerInfo.getDirection());
        for (BusRoute r : busRoute) {
            // Non-stop entries and entries with a zero latitude or longitude are left out. Every
            // index in route, including hints and positions, therefore counts only the kept stops.
            if (r.getBusStop().isNonStop()) {
                continue;
            }

            if ((r.getBusStop().getLatitude() == 0.0f) || (r.getBusStop().getLongitude() == 0.0f)) {
                continue;
            }

            validBusStops.add(r);
        }
        this.route = validBusStops;

        // Reset before hinting so that a hint that is skipped or not found leaves the position at
        // 0.
        this.lastKnownPosition = 0;

        this.destinationBusStop = (journeyTrackerInfo.getDestinationBusStopId() != null) ? DataMall.getBusStop(context, journeyTrackerInfo.getDestinationBusStopId()) : null;

        Logger.debug("#: sourceBusStopId: %s, visit: %d", journeyTrackerInfo.getSourceBusStopId(), journeyTrackerInfo.getVisit());

        if ((journeyTrackerInfo.getSourceBusStopId() != null) && (!journeyTrackerInfo.getSourceBusStopId().isEmpty())) {
            setHint(journeyTrackerInfo.getSourceBusStopId(), journeyTrackerInfo.getVisit());
        }
    }

    /**
     * Walks the route and decrements visit at each matching stop until it reaches 1. For example,
     * with route A,B,C,B,D and hint ("B", 2), index 1 lowers visit to 1 and index 3 is chosen. A
     * visit of 0 or below takes the first match. When no match is found the position becomes 0,
     * and the log shows the decremented visit.
     */
    public void setHint(String busStopId, int visit) {
        boolean found = false;
        if (this.route != null) {
            for (int i = 0; i < this.route.size(); i++) {
                BusRoute busRoute = this.route.get(i);
                if (busRoute.getBusStop().getBusStopId().equals(busStopId)) {
                    if (visit <= 1) {
                        Logger.debug("#: last known position set to: %d", i);
                        this.lastKnownPosition = i;
                        found = true;
                        break;
                    } else {
                        visit--;
                    }
                }
            }
        }

        if (!found) {
            this.lastKnownPosition = 0;
            Logger.error("#: last known position not found for bus stop: %s, visit: %d", busStopId, visit);
        }
    }

    public void setHint(int position) {
        // An out-of-range position leaves lastKnownPosition unchanged, and the method only logs
        // it.
        if ((this.route != null) && (position < this.route.size())) {
            this.lastKnownPosition = position;
            Logger.debug("#: last known position: %d", position);
        } else {
            Logger.error("#: invalid last known position: %d", position);
        }
    }

    // For each stop from the last known position on, counts how many times that stop has been reached so far
    protected int[] computeRouteVisits() {
        // Example: with route A,B,C,B,D and lastKnownPosition 1, the result is [0,1,1,2,1]. The
        // inner loop makes the cost quadratic in route length.
        int[] visits = new int[this.route.size()];
        for (int i = 0; i < this.lastKnownPosition; i++) {
            visits[i] = 0;
        }
        for (int i = this.lastKnownPosition; i < this.route.size(); i++) {
            BusStop busStop = this.route.get(i).getBusStop();
            int visit = 1;
            for (int j = lastKnownPosition; j < i; j++) {
                if (busStop.getBusStopId().equals(this.route.get(j).getBusStop().getBusStopId())) {
                    visit++;
                }
            }
            visits[i] = visit;
        }
        return visits;
    }

    protected int getLastKnownPosition() {
        return this.lastKnownPosition;
    }

    protected boolean resetLastKnownLocation() {
        boolean reset = false;
        // Returns whether the position actually moved, so a caller can tell if searching from the
        // route start is worth retrying.
        if (this.lastKnownPosition > 0) {
            this.lastKnownPosition = 0;
            reset = true;
        }
        return reset;
    }

    /**
     * Only stops whose visit count is 1 are candidates, so a stop the route passes twice matches
     * at its first occurrence ahead. Ties keep the earlier index because the comparison is strict.
     * Returns -1 when no candidate exists, such as an empty route.
     */
    protected int getNearestBusStopPositionInRoute(Location location) {
        int nearestPosition = -1;
        int distance = -1;
        int[] visits = computeRouteVisits();
        for (int i = this.lastKnownPosition; i < this.route.size(); i++) {
            if (visits[i] != 1) {
                continue;
            }

            BusStop busStop = this.route.get(i).getBusStop();
            int curDistance = LocationHelper.computeDistance(location, busStop.getLatitude(), busStop.getLongitude());
            if ((distance == -1) || (curDistance < distance)) {
                distance = curDistance;
                nearestPosition = i;
            }
        }
        return nearestPosition;
    }

    public abstract void update(Location location);

    public abstract void reset();
}
