/*
 * Describes one row of the bus arrival list. Its type selects a row kind from the constants, and
 * only the fields that kind uses are filled. For example, the NON_OPERATION constructor sets the
 * service numbers and label, while busArrivalInfo stays null.
 */
package com.lorvavex.singbus.domain.arrival;

import java.util.List;

public class BusArrivalListDisplayInfo {
    /**
     * These are the row kinds stored in type. The no-argument constructor leaves type at 0, which
     * matches none of them until setType is called.
     */
    public static final int BUS_ARRIVAL_INFO = 1;
    public static final int EXPAND_BUTTON = 2;
    public static final int COLLAPSE_BUTTON = 3;
    public static final int NON_OPERATION = 4;
    public static final int SPACER = 5;

    private BusServiceArrivalInfo busArrivalInfo;
    private int type;
    private List<BusServiceDisplayInfo> serviceNumbers;
    private String label;
    private int height;

    public BusArrivalListDisplayInfo(){}

    public BusArrivalListDisplayInfo(int type) {
        this.type = type;
    }

    /**
     * Always creates a NON_OPERATION row. label and serviceNumbers have no setters, so only this
     * constructor can fill them.
     */
    public BusArrivalListDisplayInfo(List<BusServiceDisplayInfo> serviceNumbers, String label){
        this.type = NON_OPERATION;
        this.serviceNumbers = serviceNumbers;
        this.label = label;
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

    public String getLabel(){
        return this.label;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<BusServiceDisplayInfo> getServiceNumbers(){
        return serviceNumbers;
    }
}
