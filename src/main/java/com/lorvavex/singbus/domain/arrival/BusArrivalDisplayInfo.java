/*
 * Describes one row of an arrival list; its type chooses between an arrival entry and an expand or
 * collapse button.
 */
package com.lorvavex.singbus.domain.arrival;

public class BusArrivalDisplayInfo {
    public static final int BUS_ARRIVAL_INFO = 1;
    public static final int EXPAND_BUTTON = 2;
    public static final int COLLAPSE_BUTTON = 3;

    private BusServiceArrivalInfo busArrivalInfo;
    /**
     * Holds one of the three constants above. The no-argument constructor leaves it at 0, which
     * matches none of them until setType is called.
     */
    private int type;

    public BusArrivalDisplayInfo() {
    }

    public BusArrivalDisplayInfo(int type) {
        this.type = type;
    }

    public BusServiceArrivalInfo getBusArrivalInfo() {
        return busArrivalInfo;
    }

    public void setBusArrivalInfo(BusServiceArrivalInfo busArrivalInfo) {
        this.busArrivalInfo = busArrivalInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
