/*
 * Holds a road name, the bus services grouped under it and whether its row is expanded.
 */
package com.lorvavex.singbus.domain;

import java.util.ArrayList;
import java.util.List;

public class RoadIndexInfo {
    private String road;

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    private final List<BusService> busServices;

    /**
     * Returns the list itself, created empty in the constructor, so callers fill it by adding to
     * it.
     */
    public List<BusService> getBusServices() {
        return busServices;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    private boolean expanded;

    public RoadIndexInfo() {
        this.busServices = new ArrayList<>();
    }

}
