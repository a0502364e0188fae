/*
 * Describes a bus service: its operator, category, first and last stop IDs for each of two
 * directions, loop data and a direction type. Stop titles and loop locations are looked up through
 * DataMall. clone makes per-direction copies, which are marked directional and carry a direction
 * and a visit number. A zero-padded normalized service number is computed lazily and used for
 * sorting. It is cached in a field shared with the copies.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;

public class BusService
{
	/**
	 * Values for directionType. The name lookups handle LOOP apart from the other values.
	 * getDestination also handles DUAL_DIRECTION apart, and every other value, SINGLE_DIRECTION
	 * included, falls through to its default branch.
	 */
	public static final int SINGLE_DIRECTION = 1;
	public static final int DUAL_DIRECTION = 2;
	public static final int LOOP = 3;
	
	private String serviceNumber;
	private String operator;
	private String category;
	private String direction1FirstBusStopID;
	private String direction1LastBusStopID;
    private String direction2FirstBusStopID;
    private String direction2LastBusStopID;
	private String loopLocation;
	private String loopBusStopIds;
	private int directionType;
	/**
	 * Filled on demand by getNormalizedServiceNumber and copied by clone.
	 */
	private String normalizedServiceNumber;
	
	private boolean directional;
	private String direction;
	/**
	 * Together with directional and direction, this is set only by clone or the setters.
	 * BusServiceDisplayInfo uses it to tell repeated calls of the same service and direction
	 * apart.
	 */
	private int visit;
	
	/*
	 * Clones the bus service; the copy is marked as directional and carries
	 * the given direction and visit.
	 */
	public static BusService clone(BusService source, String direction, int visit)
	{
		BusService target = new BusService();
		target.serviceNumber = source.serviceNumber;
		target.operator = source.operator;
		target.category = source.category;
		target.direction1FirstBusStopID = source.direction1FirstBusStopID;
		target.direction1LastBusStopID = source.direction1LastBusStopID;
		target.direction2FirstBusStopID = source.direction2FirstBusStopID;
		target.direction2LastBusStopID = source.direction2LastBusStopID;
		target.loopLocation = source.loopLocation;
		target.loopBusStopIds = source.loopBusStopIds;
		target.directionType = source.directionType;
		// The cached normalized value can be copied because serviceNumber is copied unchanged.
		target.normalizedServiceNumber = source.normalizedServiceNumber;
		target.directional = true;
		target.direction = direction;
		target.visit = visit;
		
		return target;
	}
	
    public String getNormalizedServiceNumber()
    {
        // Computed only once. setServiceNumber does not clear the cache, so a later change of the
        // number keeps the old normalized value.
        if (normalizedServiceNumber == null)
        {
            this.normalizedServiceNumber = this.convertServiceNumberToComparableString(this.serviceNumber);
        }
        
        return this.normalizedServiceNumber;
    } 
    
    public String getNonDirectionalServiceNumber()
    {
        return this.serviceNumber;
    }
    
    /*
     * Covers the following possibilities:
     * 1 -> 001
     * 10 -> 010
     * 10W -> 010w
     * 10W1 -> 010w1
     * 2 -> 002
     * 20 -> 020
     * 20W -> 020w
     */
    private String convertServiceNumberToComparableString(String serviceNumber)
    {
        // The index i is shared across three passes: leading letters, then digits, then everything
        // left over. Because each pass stops at the first character that does not fit, the leading
        // letters move after the number. For example, "N12" becomes "012n".
        int length = serviceNumber.length();
        int i = 0;
        
        String letters1 = "";
        String numbers = "";
        String letters2 = "";
        
        for (; i < length; i++)
        {
            char ch = serviceNumber.charAt(i);
            
            if (Character.isLetter(ch))
            {
                letters1 += ch;
            }
            else
            {
                break;
            }
        }
        
        for (; i < length; i++)
        {
            char ch = serviceNumber.charAt(i);
            
            if (Character.isDigit(ch))
            {
                numbers += ch;
            }
            else
            {
                break;
            }
        }

        for (; i < length; i++)
        {
            char ch = serviceNumber.charAt(i);
            letters2 += ch;
        }

        // Padding to at least three digits lets plain String comparison order numbers correctly:
        // "002" sorts before "010". Integer.valueOf also drops leading zeros, so "07" becomes
        // "007". The string must have at least one digit after its leading letters, or
        // Integer.valueOf gets "" and throws NumberFormatException.
        serviceNumber = String.format("%03d%s%s", Integer.valueOf(numbers), letters1.toLowerCase(), letters2.toLowerCase());
        
        return serviceNumber;
    }
	
	public String getStartBusStopName(Context context)
	{
		if (directionType == LOOP)
		{
			return DataMall.getBusStopTitleById(context, direction1FirstBusStopID);
		}
		else
		{
			// For services that are not loops, direction 1's first stop is used and direction 2's
			// only when direction 1's is null.
			return DataMall.getBusStopTitleById(context, direction1FirstBusStopID == null ? direction2FirstBusStopID :
																							direction1FirstBusStopID);
		}
	}
	
	public String getStartBusStopName(Context context, String direction)
	{
		String busStopId;
		
		if (directionType == LOOP)
		{
			busStopId = direction1FirstBusStopID;
		}
		else
		{
			// Any direction other than "1", null included, selects direction 2's stop.
			busStopId = "1".equals(direction) ? direction1FirstBusStopID : direction2FirstBusStopID;
		}
		
		return DataMall.getBusStopTitleById(context, busStopId);
	}
	
    public String getEndBusStopName(Context context, String direction)
    {
        String busStopId;
        
        if (directionType == LOOP)
        {
            busStopId = direction1LastBusStopID;
        }
        else
        {
            busStopId = "1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID;
        }
        
        return DataMall.getBusStopTitleById(context, busStopId);
    }	
	
	public String getEndBusStopName(Context context)
	{
		if (directionType == LOOP)
		{
			return DataMall.getBusStopTitleById(context, direction1LastBusStopID);
		}
		else
		{
			return DataMall.getBusStopTitleById(context, direction1LastBusStopID == null ? direction2LastBusStopID :
																							direction1LastBusStopID);
		}
	}

    public String getEndBusStopOrLoopName(Context context, String direction)
    {
        if (directionType == LOOP)
        {
            // Loop services return the stored loop location text, not a stop title.
            return getLoopLocation();
        }
        else
        {
            String busStopId = "1".equals(direction) ? direction1LastBusStopID : direction2LastBusStopID;
            return DataMall.getBusStopTitleById(context, busStopId);
        }
    }	
	
	public String getEndBusStopOrLoopName(Context context)
	{
		if (directionType == LOOP)
		{
			return getLoopLocation();
		}
		else
		{
			String busStopId = direction1LastBusStopID == null ? direction2LastBusStopID : direction1LastBusStopID;
			return DataMall.getBusStopTitleById(context, busStopId);
		}
	}
	
	public String getDestination(Context context, String direction, String busStopId)
	{
	    // Uses visit 1 for callers that do not know which pass of the stop they mean.
	    return getDestination(context, direction, busStopId, 1);
	}
	
	/**
	 * DUAL_DIRECTION picks the last stop of the given direction. LOOP asks DataMall for a location
	 * tied to the given stop and visit, or falls back to the whole loopLocation when no stop is
	 * given. Every other type uses direction 1's last stop, or direction 2's when that is null.
	 */
	public String getDestination(Context context, String direction, String busStopId, int visit)
	{
		String destination;
		
		switch (directionType)
		{
			case BusService.DUAL_DIRECTION:
				destination = DataMall.getBusStopTitleById(context, "1".equals(direction) ? direction1LastBusStopID :
																							direction2LastBusStopID);
				break;
				
			case BusService.LOOP:
			    if (busStopId != null) // Loop location depends on the bus stop and visit
                {
			        destination = DataMall.getBusServiceLoopLocation(context, this, direction, busStopId, visit);
                }
                else
                {
    				destination = getLoopLocation();
                }
				break;
				
			default:
			    // This variable holds a stop ID, not a title; DataMall turns it into the title.
			    String busStopTitle = direction1LastBusStopID == null ? direction2LastBusStopID :
			                                                            direction1LastBusStopID;
			    
				destination = DataMall.getBusStopTitleById(context, busStopTitle);
			    
				break;
		}
		
		return destination;
	}
	
	public String getServiceNumber() {
		return serviceNumber;
	}

	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getDirection1FirstBusStopID() {
		return direction1FirstBusStopID;
	}

	public String getDirection1LastBusStopID() {
		return direction1LastBusStopID;
	}

    public String getDirection2FirstBusStopID()
    {
        return direction2FirstBusStopID;
    }

    public String getDirection2LastBusStopID()
    {
        return direction2LastBusStopID;
    }
	
    public void setDirection1FirstBusStopID(String direction1FirstBusStopID)
    {
        this.direction1FirstBusStopID = direction1FirstBusStopID;
    }

    public void setDirection1LastBusStopID(String direction1LastBusStopID)
    {
        this.direction1LastBusStopID = direction1LastBusStopID;
    }

    public void setDirection2FirstBusStopID(String direction2FirstBusStopID)
    {
        this.direction2FirstBusStopID = direction2FirstBusStopID;
    }

    public void setDirection2LastBusStopID(String direction2LastBusStopID)
    {
        this.direction2LastBusStopID = direction2LastBusStopID;
    }

    public String getLoopLocation()
	{
		return loopLocation;
	}
	
	public String[] getLoopLocationsAsArray()
	{
		// A null or empty value gives an empty array instead of null, so callers can loop over the
		// result without checking. "A/B" gives two entries.
		if (this.loopLocation == null || this.loopLocation.isEmpty())
		{
			return new String[]{};
		}
		
		return this.loopLocation.split("/");
	}

	public void setLoopLocation(String loopLocation) {
		this.loopLocation = loopLocation;
	}

	public String getLoopBusStopIds()
	{
		return this.loopBusStopIds;
	}
	
	public String[] getLoopBusStopIdsAsArray()
	{
		// Same rule as the loop locations, but split on commas.
		if (this.loopBusStopIds == null || this.loopBusStopIds.isEmpty())
		{
			return new String[]{};
		}
		
		return this.loopBusStopIds.split(",");
	}

	public void setLoopBusStopIds(String loopBusStopIds)
	{
		this.loopBusStopIds = loopBusStopIds;
	}

	public int getDirectionType() {
		return directionType;
	}

	public void setDirectionType(int directionType) {
		this.directionType = directionType;
	}

	public boolean isDirectional() 
	{
		return directional;
	}

	public void setDirectional(boolean directional) 
	{
		this.directional = directional;
	}

	public String getDirection() 
	{
		return direction;
	}

	public void setDirection(String direction) 
	{
		this.direction = direction;
	}

	public int getVisit() 
	{
		return visit;
	}

	public void setVisit(int visit) 
	{
		this.visit = visit;
	}
}
