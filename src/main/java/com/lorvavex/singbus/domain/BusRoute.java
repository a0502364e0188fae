/*
 * Holds one stop on a route together with its distance text and a running cumulative distance. A
 * static helper maps a cumulative distance to a display color by fixed bands. BusRouteDisplayInfo
 * copies these values and calls the helper for its own color.
 */
package com.lorvavex.singbus.domain;

import android.graphics.Color;

public class BusRoute
{
    private BusStop busStop;
    /**
     * Kept as text, not a number: BusRouteDisplayInfo treats the values "-" and "" as meaning the
     * stop cannot be expanded.
     */
    private String distance;
    private float cumulativeDistance;
    
    /**
     * Sorts the value into one of eleven bands, with thresholds every 5.0 from 5.0 up to 50.0. The
     * thresholds are tested from the highest down, so the first one reached wins. For example,
     * 27.3 fails 50.0 through 30.0 and matches the 25.0 branch. Every value of 50.0 or more shares
     * the first color. Anything below 5.0, including zero and negative values, gets the final
     * color. The hex string is parsed again on every call.
     */
    public static int getDistanceColor(float cumulativeDistance)
    {
        if (cumulativeDistance >= 50.0f)
        {
            return Color.parseColor("#ED4447");
        }
        else if (cumulativeDistance >= 45.0f)
        {
            return Color.parseColor("#EF6769"); 
        }
        else if (cumulativeDistance >= 40.0f)
        {
            return Color.parseColor("#F8696B"); 
        }
        else if (cumulativeDistance >= 35.0f)
        {
            return Color.parseColor("#FA8271"); 
        }
        else if (cumulativeDistance >= 30.0f)
        {
            return Color.parseColor("#FB8F72"); 
        }
        else if (cumulativeDistance >= 25.0f)
        {
            return Color.parseColor("#FCB87B"); 
        }
        else if (cumulativeDistance >= 20.0f)
        {
            return Color.parseColor("#FED980"); 
        }
        else if (cumulativeDistance >= 15.0f)
        {
            return Color.parseColor("#FEE482"); 
        }
        else if (cumulativeDistance >= 10.0f)
        {
            return Color.parseColor("#E4E482"); 
        }
        else if (cumulativeDistance >= 5.0f)
        {
            return Color.parseColor("#C7DC81"); 
        }
        else
        {
            return Color.parseColor("#A5D27D"); 
        }
    }

	/**************************************************************************
	 * Getters and Setters
	 *************************************************************************/
	
	public BusStop getBusStop()
    {
        return busStop;
    }
    
    public void setBusStop(BusStop busStop)
    {
        this.busStop = busStop;
    }
    
    public String getDistance()
    {
        return distance;
    }
    
    public void setDistance(String distance)
    {
        this.distance = distance;
    }
    
    public float getCumulativeDistance()
    {
        return cumulativeDistance;
    }
    
    public void setCumulativeDistance(float cumulativeDistance)
    {
        this.cumulativeDistance = cumulativeDistance;
    }
}
