/*
 * Holds the parameters of one tracked bus journey: service number, direction, destination stop,
 * source stop with its visit count, concluded stop and an alert flag. JourneyTrackerManager copies
 * these fields into intent extras and rebuilds them on the receiving side.
 * JourneyTrackerModel.setJourneyTrackerInfo reads them to load the route and place the starting
 * position.
 */
package com.lorvavex.singbus.domain.journeytracker;

import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;

public class JourneyTrackerInfo {

    private String destinationBusStopId;
    private String serviceNumber;
    private String direction;
    private String sourceBusStopId;
    private String concludedBusStopId;
    /**
     * Picks which occurrence of sourceBusStopId in the route is meant, because a route can pass
     * the same stop more than once; 1 is the first occurrence.
     */
    private int visit;
    private boolean alert;

    /**
     * The defaults apply only to fields that no setter overwrites. populateJourneyTrackerInfo sets
     * every field, so a missing direction extra there ends up null rather than "1".
     */
    public JourneyTrackerInfo() {
        this.destinationBusStopId = null;
        this.serviceNumber = null;
        this.direction = "1";
        this.sourceBusStopId = null;
        this.concludedBusStopId = null;
        this.visit = 1;
        this.alert = false;
    }

    /**
     * A null service leaves serviceNumber null, which JourneyTrackerModel.setJourneyTrackerInfo
     * treats as no journey and answers by clearing its state.
     */
    public JourneyTrackerInfo(BusService busService, String direction, BusStop destinationBusStop) {
        this.serviceNumber = (busService != null) ? busService.getServiceNumber() : null;
        this.direction = direction;
        this.destinationBusStopId = (destinationBusStop != null) ? destinationBusStop.getBusStopId() : null;
        this.sourceBusStopId = null;
        this.concludedBusStopId = null;

        this.visit = 1;
        this.alert = false;
    }

    public String getDestinationBusStopId() {
        return destinationBusStopId;
    }

    public void setDestinationBusStopId(String destinationBusStopId) {
        this.destinationBusStopId = destinationBusStopId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getSourceBusStopId() {
        return sourceBusStopId;
    }

    public void setSourceBusStopId(String sourceBusStopId) {
        this.sourceBusStopId = sourceBusStopId;
    }

    public String getConcludedBusStopId() {
        return concludedBusStopId;
    }

    public void setConcludedBusStopId(String concludedBusStopId) {
        this.concludedBusStopId = concludedBusStopId;
    }

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    @Override
    public String toString() {
        return String.format("JourneyTrackerInfo[serviceNumber: %s, direction: %s, sourceBusStopId: %s, visit: %d, destinationBusStopId: %s, alert: %s]",
                serviceNumber, direction, sourceBusStopId, visit, destinationBusStopId, alert);
    }
}
