/*
 * Turns an ordered list of BusRoute entries into a flat list of rows for display. A ROAD header
 * row is inserted wherever the road name changes, and a BUS_STOP row follows for each stop. A
 * bus-stop row records whether it may be expanded and whether it currently is expanded. On first
 * request it loads, filters and caches the other services calling at that stop. Distances are
 * formatted to text, and colors are taken from BusRoute.getDistanceColor.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.text.TextUtils;

import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BusRouteDisplayInfo
{
	/**
	 * Values returned by getType. Only the stop-row constructor fills the stop, distance and
	 * expansion fields, so header rows leave them at their defaults.
	 */
	public static final int ROAD = 1;
	public static final int BUS_STOP = 2;
	
	private final int type;
	private BusStop busStop;
	private String road;
    private String distance;
    private float cumulativeDistance;
    private boolean expandable;
    private boolean expanded;
    
    /**
     * Stays null until getOtherBusServices fills it, and then serves as that method's cache.
     */
    private List<BusService> busServices;
    
    private BusRouteDisplayInfo(String road)
    {
    	this.type = ROAD;
    	this.road = road;
    }
    
    private BusRouteDisplayInfo(BusStop busStop, String distance, float cumulativeDistance, boolean expandable)
    {
    	this.type = BUS_STOP;
        this.busStop = busStop;
        this.distance = distance;
        this.cumulativeDistance = cumulativeDistance;
        this.expandable = expandable;
        this.expanded = false;
        this.busServices = null;
    }
    
    public static List<BusRouteDisplayInfo> getBusRouteDisplayInfo(List<BusRoute> busRoutes, boolean addingToRouteA)
    {
        List<BusRouteDisplayInfo> busRouteDisplayInfos = new ArrayList<>();
        
        String currentRoad = null;
        
        for (BusRoute busRoute : busRoutes)
        {
            BusStop busStop = busRoute.getBusStop();
            
            // currentRoad starts as null, so the first stop always adds a header. Consecutive
            // stops on the same road share one header, but a road that comes back later gets a new
            // one. For example, roads A, A, B, A give header A, two stops, header B, one stop,
            // header A, one stop.
            if (!busStop.getRoad().equals(currentRoad))
            {
                currentRoad = busStop.getRoad();
                busRouteDisplayInfos.add(new BusRouteDisplayInfo(currentRoad));
            }
        
            BusRouteDisplayInfo displayInfo = 
                            new BusRouteDisplayInfo(
                                    busStop,
                                    busRoute.getDistance(),
                                    busRoute.getCumulativeDistance(), 
                                    (!"-".equals(busRoute.getDistance())) && !"".equals(busRoute.getDistance()) && !busStop.isNonStop());
            
            busRouteDisplayInfos.add(displayInfo);
        }
        
        // displayInfos.get(0) is always the road, so get(1) is the first bus stop
        if (addingToRouteA && busRouteDisplayInfos.size() > 1)
        {
            busRouteDisplayInfos.get(1).expandable = false;
        }
        
        return busRouteDisplayInfos;
    }
    
    /**
     * Synchronized so that concurrent first calls do not both build the cache. Once it is filled,
     * later calls return the same list whatever currentBusService they pass. The service that is
     * removed is therefore the one given on the first call.
     */
    public synchronized List<BusService> getOtherBusServices(Context context, BusService currentBusService)
    {
        if (busServices == null)
        {
            String busStopId = busStop.getBusStopId();
            
            // Bus terminals have their own list of services
            if (DataMall.isBusTerminal(context, busStopId))
            {
                busServices = DataMall.getBusTerminalServices(context, busStopId, true);
            }
            else
            {
                busServices = DataMall.getBusServices(context, busStopId);
            }
            
            Logger.debug("#: bus service: %s, direction: %s", currentBusService.getServiceNumber(),
                                                            currentBusService.getDirection());
            
            List<BusService> busServicesToBeRemoved = new ArrayList<>();
            
            // Matches are gathered first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException. Example: if the current
            // service is 10 in direction "1", entry 10/"1" is removed and 10/"2" stays. If the
            // current direction is null, every direction of 10 is removed.
            for (BusService busService : busServices)
            {
                if (busService.getServiceNumber().equals(currentBusService.getServiceNumber()) &&
                    (currentBusService.getDirection() == null || currentBusService.getDirection().equals(busService.getDirection())))
                {
                    busServicesToBeRemoved.add(busService);
                }
            }
            
            for (BusService busService : busServicesToBeRemoved)
            {
                busServices.remove(busService);
            }
            
            // The list is sorted by normalized service number, so "2" comes before "10".
            ListHelper.sort(busServices, (a, b) -> a.getNormalizedServiceNumber().compareTo(b.getNormalizedServiceNumber()), "BusRouteDisplayInfoA");
        }
        
        return busServices;
    }

    /**
     * Flips the flag without checking expandable.
     */
    public void toggle()
    {
        expanded = !expanded;
    }
    
	public int getCumulativeDistanceColor()
	{
		return BusRoute.getDistanceColor(this.getCumulativeDistance());
	}

    /**
     * Turns distance text into a label by adding "km", so "1.2" becomes "1.2km". Empty, null, "-",
     * "?", "0" and "0.0" give an empty string. Only these exact strings are blanked, so "0.00"
     * becomes "0.00km".
     */
    public static String formatDistanceForDisplay(String distance)
    {
		if (TextUtils.isEmpty(distance) ||
		    distance.equals("-") ||
		    distance.equals("?") ||
		    distance.equals("0") ||
		    distance.equals("0.0"))
		{
			return "";
		}
		else
		{
			return distance + "km";
		}
	}

	public BusStop getBusStop() 
	{
		return busStop;
	}

	public void setBusStop(BusStop busStop) 
	{
		this.busStop = busStop;
	}

	public int getType()
	{
		return type;
	}

	public String getRoad() 
	{
		return road;
	}
	
	public void setRoad(String road) 
	{
		this.road = road;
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

    public boolean isExpandable()
    {
        return expandable;
    }

    public boolean isExpanded()
    {
        return expanded;
    }
}
