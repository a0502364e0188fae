package com.lorvavex.singbus.domain;

/**
 * A favorite bus stop as stored in the preferences: the stop's id and the title given to it.
 */
public class Favorite {
    private String busStopID;
    private String title;

    public String getBusStopID() {
        return busStopID;
    }

    public void setBusStopID(String busStopID) {
        this.busStopID = busStopID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
