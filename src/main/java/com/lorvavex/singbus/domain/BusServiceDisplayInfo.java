/*
 * Wraps each bus service calling at a stop with the flags and key needed to show it. The flags say
 * whether the destination must be shown, because the same number runs in several directions. They
 * also say whether the visit must be shown, because the same number and direction appear more than
 * once. The list is built in two passes over the services. The first pass collects directions per
 * number, and the second sets the flags and key. The list is then sorted by normalized number,
 * direction and visit.
 */
package com.lorvavex.singbus.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusServiceDisplayInfo
{
    private String key;
    private BusService busService;
    private boolean showDestination;
    private boolean showVisit;
    
    /**
     * Private, so instances come only from generateBusServiceDisplayInfo.
     */
    private BusServiceDisplayInfo()
    {
    }
    
    public BusService getBusService()
    {
        return busService;
    }
    
    public String getKey()
    {
        return key;
    }
    
    public boolean isShowDestination()
    {
        return showDestination;
    }

    public boolean isShowVisit()
    {
        return showVisit;
    }
    
    public static List<BusServiceDisplayInfo> generateBusServiceDisplayInfo(List<BusService> busServices)
    {
        List<BusServiceDisplayInfo> busServiceDisplayInfos = new ArrayList<>(busServices.size());
        // Service Number -> distinct directions seen for it
        Map<String, List<String>> busServicesNumberToDirectionsMap = new HashMap<>();
        // Service numbers that appear more than once with the same direction
        List<String> busServicesNumberWithVisit = new ArrayList<>();
        
        for (BusService busService: busServices)
        {
            BusServiceDisplayInfo info = new BusServiceDisplayInfo();
            
            info.busService = busService;
            busServiceDisplayInfos.add(info);

            // The first pass: a second entry with a direction already recorded for its number
            // marks that number as needing a visit.
            List<String> directions = busServicesNumberToDirectionsMap.get(busService.getServiceNumber());
            
            if (directions == null)
            {
                directions = new ArrayList<String>(2);
                directions.add(busService.getDirection());
                busServicesNumberToDirectionsMap.put(busService.getServiceNumber(), directions);
            }
            else
            {
                if (directions.contains(busService.getDirection()))
                {
                    // The same number may be added more than once; because the second pass only
                    // calls contains, duplicates do not matter.
                    busServicesNumberWithVisit.add(busService.getServiceNumber());
                }
                else
                {
                    directions.add(busService.getDirection());
                }
            }
        }
        
        for (BusServiceDisplayInfo info : busServiceDisplayInfos)
        {
            BusService busService = info.busService;
            // For example, entries 10/"1" and 10/"2" both show the destination and get keys "10/1"
            // and "10/2". Two entries 10/"1" with visits 1 and 2 show the visit and get keys
            // "10/1/1" and "10/1/2". showVisit is set for every entry of that number, including
            // entries in another direction.
            info.showDestination = busServicesNumberToDirectionsMap.get(busService.getServiceNumber()).size() > 1;
            info.showVisit = busServicesNumberWithVisit.contains(busService.getServiceNumber());
            
            if (info.showVisit)
            {
                info.key = String.format("%s/%s/%d", busService.getServiceNumber(), busService.getDirection(), busService.getVisit()); 
            }
            else if (info.showDestination)
            {
                info.key = String.format("%s/%s", busService.getServiceNumber(), busService.getDirection()); 
            }
            else
            {
                // A number seen only once, or only with one direction and no repeats, is keyed by
                // the number alone.
                info.key = busService.getServiceNumber();
            }
        }

        try
        {
            // Entries that share a normalized number are ordered by direction, then by visit. If
            // the comparator throws, for example on a null direction when two numbers tie, the
            // exception is passed to Analytics. The list is then returned without a guaranteed
            // order.
            Collections.sort(busServiceDisplayInfos, (a, b) -> 
            { 
                int cmp = a.getBusService().getNormalizedServiceNumber().compareTo(b.getBusService().getNormalizedServiceNumber());
                
                if (cmp == 0)
                {
                    cmp = a.getBusService().getDirection().compareTo(b.getBusService().getDirection());

                    if (cmp == 0)
                    {
                        cmp = Integer.valueOf(a.getBusService().getVisit()).compareTo(Integer.valueOf(b.getBusService().getVisit()));
                    }
                }
                
                return cmp;
            });
        }
        catch (Exception ex)
        {
            Analytics.trackException(ex);
        }
        
        return busServiceDisplayInfos;
    }
}
