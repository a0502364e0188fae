/*
 * Carries the arrival data for one bus stop: the per-service arrival list, the time it refers to,
 * and an error code. hasError is true for any code other than ERROR_NONE, including values outside
 * the three constants; an int field starts at 0, so a new instance reports no error until setError
 * is called.
 */
package com.lorvavex.singbus.domain;

import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;

import java.util.Date;
import java.util.List;

public class BusStopArrivalInfo {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_DATA = 2;
    private String busStopId;
    private List<BusServiceArrivalInfo> arrivalInfo;
    private Date referenceTime;
    private int error;

    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
    }

    public List<BusServiceArrivalInfo> getArrivalInfo() {
        return arrivalInfo;
    }

    public void setArrivalInfo(List<BusServiceArrivalInfo> arrivalInfo) {
        this.arrivalInfo = arrivalInfo;
    }

    public Date getReferenceTime() {
        return referenceTime;
    }

    public void setReferenceTime(Date referenceTime) {
        this.referenceTime = referenceTime;
    }

    public boolean hasError() {
        return error != ERROR_NONE;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

}
