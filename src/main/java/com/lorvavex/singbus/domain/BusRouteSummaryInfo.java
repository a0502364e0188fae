/*
 * Holds a list of BusRouteSummary items together with the total distance as text, and is filled
 * only through its setters.
 */
package com.lorvavex.singbus.domain;

import java.util.List;

public class BusRouteSummaryInfo 
{
    private List<BusRouteSummary> routeSummary;
    private String totalDistance;

    public List<BusRouteSummary> getRouteSummary()
    {
        return routeSummary;
    }
    
    public void setRouteSummary(List<BusRouteSummary> routeSummary)
    {
        this.routeSummary = routeSummary;
    }
    
    public String getTotalDistance()
    {
        return totalDistance;
    }
    
    public void setTotalDistance(String totalDistance)
    {
        this.totalDistance = totalDistance;
    }
}
