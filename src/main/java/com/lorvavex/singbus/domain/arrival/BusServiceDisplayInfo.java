/*
 * Immutable pairing of a bus service with its destination and visit display flags and a source
 * code, all fixed at construction, to be read through getters without the timing data that
 * BusServiceArrivalInfo carries.
 */
package com.lorvavex.singbus.domain.arrival;

import com.lorvavex.singbus.domain.BusService;

public class BusServiceDisplayInfo {
    private final BusService busService;
    private final boolean showDestination;
    private final boolean showVisit;
    private final int source;

    public BusServiceDisplayInfo(BusService busService, boolean showDestination, boolean showVisit, int source) {
        this.busService = busService;
        this.showDestination = showDestination;
        this.showVisit = showVisit;
        this.source = source;
    }

    public BusService getBusService() {
        return busService;
    }

    public boolean isShowDestination() {
        return showDestination;
    }

    public boolean isShowVisit() {
        return showVisit;
    }

    public int getSource() {
        return source;
    }
}
