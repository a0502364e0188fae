/*
 * Wraps an existing BusStop and forwards its id, road, coordinates, distance and last visited date
 * to it. Only the title differs, preferring a user-given favorite title. Setters write through to
 * the wrapped stop, so a distance set here is also seen through getBusStop and any other holder of
 * that stop.
 */
package com.lorvavex.singbus.domain;

import java.util.Date;

/**
 * A Favorite Bus Stop.
 */
public class FavoriteBusStop extends BusStop {
    private final BusStop busStop;
    private final String favoriteTitle;

    public FavoriteBusStop(BusStop busStop, String favoriteTitle) {
        this.busStop = busStop;
        this.favoriteTitle = favoriteTitle;
    }

    @Override
    public String getBusStopId() {
        return busStop.getBusStopId();
    }

    @Override
    public String getTitle() {
        // isBlank counts whitespace-only input as no title, so "  " or null falls back to the
        // wrapped stop's title.
        if (favoriteTitle != null && !favoriteTitle.isBlank()) return favoriteTitle;
        else return busStop.getTitle();
    }

    @Override
    public String getRoad() {
        return busStop.getRoad();
    }

    @Override
    public float getLongitude() {
        return busStop.getLongitude();
    }

    @Override
    public float getLatitude() {
        return busStop.getLatitude();
    }

    @Override
    public int getDistance() {
        return busStop.getDistance();
    }

    @Override
    public void setDistance(int distance) {
        // The change lands in the wrapped stop, not in this object's own inherited state.
        busStop.setDistance(distance);
    }

    @Override
    public Date getLastVisited() {
        return busStop.getLastVisited();
    }

    @Override
    public void setLastVisited(Date lastVisited) {
        busStop.setLastVisited(lastVisited);
    }

    public BusStop getBusStop() {
        return busStop;
    }
}
