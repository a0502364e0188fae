/*
 * Describes one row of the bus arrival queue view. Each constructor fixes displayType, which is
 * final, and fills only the fields that row kind uses, leaving the rest null, zero or false.
 * Callers must check getDisplayType before trusting any other getter. For example, a
 * TYPE_SERVICES_BETWEEN row has a count and an arrival but no service arrival, and a spacer has
 * only a height.
 */
package com.lorvavex.singbus.domain.arrival;

import java.util.List;

public class BusArrivalQueueDisplayInfo {

    /**
     * These are the values of displayType; each constructor picks exactly one. Only showBiggerFont
     * and showTiming can change after construction.
     */
    public static final int TYPE_QUEUE = 1;
    public static final int TYPE_LABEL = 2;
    public static final int TYPE_SERVICES = 3;
    public static final int TYPE_SERVICES_BETWEEN = 4;
    public static final int TYPE_SPACER = 5;
    public static final int TYPE_ACTION_EXPAND = 6;
    public static final int TYPE_ACTION_COLLAPSE = 7;
    public static final int TYPE_WARNING = 8;
    public static final int TYPE_NON_OPERATION = 9;

    private final int displayType;
    private String label;
    private BusServiceArrivalInfo busServiceArrivalInfo;
    private BusArrivalInfo busArrivalInfo;
    private List<BusServiceDisplayInfo> serviceNumbers;
    private boolean showBiggerFont;
    private int height;
    /**
     * True for queue rows built with isLive set; every other constructor leaves it false until
     * setShowTiming is called.
     */
    private boolean showTiming;
    private int servicesBetween;

    //#region Constructor
    //bus arrival
    public BusArrivalQueueDisplayInfo(final BusServiceArrivalInfo serviceArrival,
                                      final BusArrivalInfo arrival,
                                      boolean isLive){
        this.displayType = TYPE_QUEUE;
        this.busServiceArrivalInfo = serviceArrival;
        this.busArrivalInfo = arrival;
        this.showTiming = isLive;
        this.showBiggerFont = false;
    }

    //label
    public BusArrivalQueueDisplayInfo(final String label){
        this.displayType = TYPE_LABEL;
        this.label = label;
    }

    public BusArrivalQueueDisplayInfo(final String label, boolean isWarning){
        // Builds the same label row as the one-argument form, except that isWarning turns it into
        // TYPE_WARNING.
        this.displayType = isWarning ? TYPE_WARNING : TYPE_LABEL;
        this.label = label;
    }

    //services
    public BusArrivalQueueDisplayInfo(final List<BusServiceDisplayInfo> serviceNumbers){
        this.displayType = TYPE_SERVICES;
        this.serviceNumbers = serviceNumbers;
    }

    //non-operation
    public BusArrivalQueueDisplayInfo(List<BusServiceDisplayInfo> serviceNumbers, String label){
        this.displayType = TYPE_NON_OPERATION;
        this.serviceNumbers = serviceNumbers;
        this.label = label;
    }

    //services between
    public BusArrivalQueueDisplayInfo(final int servicesBetween, final BusArrivalInfo arrival){
        // Stores a count together with an arrival; busServiceArrivalInfo stays null for this kind
        // of row.
        this.displayType = TYPE_SERVICES_BETWEEN;
        this.servicesBetween = servicesBetween;
        this.busArrivalInfo = arrival;
    }

    //spacer
    public BusArrivalQueueDisplayInfo(final int height){
        this.displayType = TYPE_SPACER;
        this.height = height;
    }

    //spacer
    public BusArrivalQueueDisplayInfo(){
        // Equivalent to a spacer built with a height of 0.
        this.displayType = TYPE_SPACER;
        this.height = 0;
    }
    //#endregion

    //#region Properties
    public BusArrivalInfo getBusArrivalInfo(){
        return this.busArrivalInfo;
    }

    public BusServiceArrivalInfo getBusServiceArrivalInfo(){
        return this.busServiceArrivalInfo;
    }

    public int getDisplayType(){
        return displayType;
    }

    public String getLabel(){
        return this.label;
    }

    public List<BusServiceDisplayInfo> getServiceNumbers(){
        return this.serviceNumbers;
    }

    public int getServicesBetween(){ return this.servicesBetween; }

    public boolean isShowBiggerFont() {
        return showBiggerFont;
    }

    public void setShowBiggerFont(boolean showBiggerFont) {
        this.showBiggerFont = showBiggerFont;
    }

    public int getHeight(){
        return this.height;
    }

    public boolean isShowTiming(){
        return this.showTiming;
    }

    public void setShowTiming(boolean isShowTiming){
        this.showTiming = isShowTiming;
    }

    //#endregion
}
