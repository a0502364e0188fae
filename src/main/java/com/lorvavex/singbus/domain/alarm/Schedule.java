/*
 * Holds one monitoring request: stop id, service number, direction and visit identify the feed
 * entry to match, and minutes is the alert lead time. BusArrivalMonitor reads these fields.
 * checkAndPrepare writes message back, and sets minutes to -1 when monitoring cannot proceed.
 */
package com.lorvavex.singbus.domain.alarm;

public class Schedule {

    private String busStopId;
    private String serviceNumber;
    /**
     * A feed entry whose direction is null matches any value here.
     */
    private String direction;
    /**
     * Compared with == against the feed entry's visit.
     */
    private int visit;
    /**
     * Lead time in minutes; -1 after a failed check.
     */
    private int minutes;
    private int skipReadings;
    private String message;

    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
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

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSkipReadings() {
        return skipReadings;
    }

    public void setSkipReadings(int skipReadings) {
        this.skipReadings = skipReadings;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
