/*
 * Base list adapter for the bus arrivals at one stop. setBusStop loads the stop's services from
 * DataMall, builds two lookup maps and the favourites filter. updateBusArrivalInfo then merges a
 * live arrival result into those entries and sets each entry's status text. It matches by service,
 * direction and visit first, then by service and direction, and by service number last, and it
 * adds services it cannot match. setBusStop must run before updateBusArrivalInfo, because the maps
 * and the stop stay null until then. Subclasses supply onSelectedFavoriteServicesChanged, which
 * toggleFilter calls.
 */
package com.lorvavex.singbus.adapters;

import android.widget.BaseAdapter;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.interfaces.Filterable;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BusArrivalBaseAdapter extends BaseAdapter implements Filterable
{
	protected final BusArrivalFragment  fragment;
	protected final SingBusActivity     context;
	
	/**
	 * Guards list, both maps and the status flags while setBusStop or updateBusArrivalInfo
	 * rebuilds or changes them.
	 */
	protected final Object		lock = new Object();

	/**
	 * Holds the first listed entry for each service number; a later entry with the same number but
	 * another direction is not stored, because of the containsKey check in setBusStop.
	 */
	protected Map<String, BusServiceArrivalInfo>  map;
	/**
	 * Keys are "number#direction@visit" and "number#direction". For service 10 in direction 1 with
	 * visits 1 and 2, the keys "10#1@1" and "10#1@2" map to their own entries, and "10#1" maps to
	 * the visit 2 entry, since the later put replaces the earlier one.
	 */
	protected Map<String, BusServiceArrivalInfo>  directionalMap;
	protected List<BusServiceArrivalInfo>         list;
	protected BusStop                             busStop;
	protected boolean                             filterOn;
	protected boolean                             error;
	protected boolean                             networkError;
	protected boolean                             hasEstimation;
	protected BusStopArrivalInfo                  arrivalInfo;

	protected List<String>  filter;
	
	public BusArrivalBaseAdapter(BusArrivalFragment fragment)
	{
		this.fragment		= fragment;
		this.context		= (SingBusActivity)fragment.getActivity();
		this.map			= null;
		this.directionalMap	= null;
		this.list           = new ArrayList<BusServiceArrivalInfo>();
		this.busStop		= null;
		this.filterOn		= true;
		this.error			= false;
		this.networkError	= false;
		this.hasEstimation	= false;
		this.arrivalInfo	= null;
		this.filter			= new ArrayList<String>();
	}
	
	public void setBusStop(BusStop busStop, List<String> filter)
	{
		synchronized (lock)
		{
			this.busStop		= busStop;
			this.error			= false;
			this.networkError	= false;

			// Replaces the whole list, so entries added for unknown routes by earlier updates are
			// dropped.
			List<BusServiceArrivalInfo> l = this.list = DataMall.getBusServicesAsArrivalDepartureInfo(context, busStop.getBusStopId());
			// Keeps only favourite keys found at this stop; a null favourites list gives an empty
			// filter, which leaves isFilterEnabled false.
			this.filter = (filter != null) ? filterFavoriteList(filter, l) : new ArrayList<String>();
			this.filterOn = isFilterEnabled();

			// Index each bus service by service number and by direction (with and without visit).
			this.map = new HashMap<String, BusServiceArrivalInfo>(list.size());
			this.directionalMap = new HashMap<String, BusServiceArrivalInfo>(list.size());
			for (BusServiceArrivalInfo ii : list)
			{
				BusService bs = ii.getBusService();
				// Marks entries that come from the stop's listing; entries added from live data
				// get SOURCE_ARRIVAL_INFO instead.
				ii.setSource(BusServiceArrivalInfo.SOURCE_DATABASE);
				
				if (!map.containsKey(bs.getServiceNumber()))
					map.put(bs.getServiceNumber(), ii);
				directionalMap.put(String.format("%s#%s@%d", bs.getServiceNumber(), bs.getDirection(), bs.getVisit()), ii);
				directionalMap.put(String.format("%s#%s", bs.getServiceNumber(), bs.getDirection()), ii);
			}
		}
	}
	
	public BusStop getBusStop()
	{
		return busStop;
	}
	
	public void clearBusArrivalInfo()
	{
	}

	public abstract void onSelectedFavoriteServicesChanged();
	
	/**
	 * Any exception is logged and swallowed, and notifyDataSetChanged is then skipped for that
	 * call.
	 */
	public void updateBusArrivalInfo(BusStopArrivalInfo info)
	{
		try
		{
			arrivalInfo = info;

			synchronized (lock)
			{
				if (info.hasError())
				{
					// Anything but a network error is treated as a server error.
					error         = true;
					networkError  = (info.getError() == BusStopArrivalInfo.ERROR_NETWORK);
					hasEstimation = false;
					if (networkError)
					{
						// On an error, every entry gets the error text and is cleared, so no old
						// arrival data is shown next to the error.
						for (BusServiceArrivalInfo bsai : list)
						{
							bsai.setStatus("Network Error");
							bsai.clear();
						}
					}
					else
					{
						for (BusServiceArrivalInfo bsai : list)
						{
							bsai.setStatus("Server Error");
							bsai.clear();
						}
					}
				}
				else
				{
					error        = false;
					networkError = false;
					hasEstimation = false;
					
					// Mark all entries as stale (will probably be replaced by live information)
					for (BusServiceArrivalInfo i : list)
						i.setStale(true);
					
					for (BusServiceArrivalInfo ii : info.getArrivalInfo())
					{
						String serviceNumber = ii.getBusService().getServiceNumber();

						if (ii.getDirection() == null)
						{ // If direction is not known, match by service number only
							if (map.containsKey(serviceNumber))
							{
								BusServiceArrivalInfo i = map.get(serviceNumber);
								i.copyFrom(ii);
								i.setStale(false);
							}
							else
							{ // Unlisted bus service; it could be a known variant of a listed service
								String variantServiceNumber1 = ii.getBusService().getServiceNumber();
								// The live service is added only if it ends in G or W, or if
								// neither its G nor its W form is listed. A live "10" is skipped
								// when "10G" is listed, while a live "10G" that is not listed is
								// always added.
								if (variantServiceNumber1.endsWith("G") || variantServiceNumber1.endsWith("W") || (!map.containsKey(variantServiceNumber1 + "G") && !map.containsKey(variantServiceNumber1 + "W")))
								{ // Only create an unknown route if its variants are also not in our list.
									BusServiceArrivalInfo i = new BusServiceArrivalInfo();
									i.setBusService(ii.getBusService());
									i.copyFrom(ii);
									i.setSource(BusServiceArrivalInfo.SOURCE_ARRIVAL_INFO);
									i.setStopBy(true);
									i.setStale(false);

									list.add(i);
									// Stored in map so a second live item with the same number
									// updates this entry instead of adding another.
									map.put(variantServiceNumber1, i);

									Analytics.trackUnknownRoute(busStop.getBusStopId(), variantServiceNumber1);
								}
							}
						}
						else
						{ // If direction is known, match by service number and direction.
							String directionalKey = String.format("%s#%s@%d", serviceNumber, ii.getDirection(), ii.getVisit());
							if (directionalMap.containsKey(directionalKey))
							{ // Known service, accurate direction
								BusServiceArrivalInfo i = directionalMap.get(directionalKey);
								i.copyFrom(ii); // Update bus service info.
								i.setStale(false);
							}
							else
							{
								directionalKey = String.format("%s#%s", serviceNumber, ii.getDirection());
								if (directionalMap.containsKey(directionalKey))
								{ // Known service and direction, different visit
									BusServiceArrivalInfo i = directionalMap.get(directionalKey);
									i.copyFrom(ii); // Update bus service info.
									i.setStale(false);
								}
								else
								{ // Direction not listed for this service
									// Falls back to matching by service number alone, then to
									// adding an unknown route.
									Logger.warn("#: cannot find directional service number in bus service list: %s direction: %s", ii.getBusService().getServiceNumber(), ii.getDirection());
									String variantServiceNumber2 = ii.getBusService().getServiceNumber();
									if (map.containsKey(variantServiceNumber2))
									{ // Known service number: update only if not already updated by a directional match.
										BusServiceArrivalInfo i = map.get(variantServiceNumber2);
										// Only a stale entry is overwritten, so data that a
										// directional match already placed in this response is
										// kept.
										if (i.isStale())
										{
											i.copyFrom(ii);
											i.setStale(false);
										}
									}
									else
									{
										String variantServiceNumber1 = ii.getBusService().getServiceNumber();
										if (variantServiceNumber1.endsWith("G") || variantServiceNumber1.endsWith("W") || (!map.containsKey(variantServiceNumber1 + "G") && !map.containsKey(variantServiceNumber1 + "W")))
										{ // Only create an unknown route if its variants are also not in our list.
											BusServiceArrivalInfo i = new BusServiceArrivalInfo();
											i.setBusService(ii.getBusService());
											i.copyFrom(ii);
											i.setSource(BusServiceArrivalInfo.SOURCE_ARRIVAL_INFO);
											i.setStopBy(true);
											i.setStale(false);

											list.add(i);
											map.put(variantServiceNumber1, i);

											Analytics.trackUnknownRoute(busStop.getBusStopId(), variantServiceNumber1);
										}
									}
								}
							}
						}
					}
					
					// An entry shows "No Est" if it is stale or has no next bus arrival time; any
					// other entry sets hasEstimation.
					for (BusServiceArrivalInfo i : list)
					{
						if (i.isStale() || (i.getNextBus() == null) || (i.getNextBus().getArrivalTime() == null))
							i.setStatus("No Est");
						else
						{
							hasEstimation = true;
							i.setStatus("In Operation");
						}
					}
				}
			}
			notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	@Override
	public boolean isFilterEnabled()
	{
		// Filtering needs favourites, more than one service and a filter that does not cover every
		// service. With 5 services and 2 favourites it is enabled; with 5 and 5, or with a single
		// service, it is not. The list size counts unknown routes added by updates.
		return !filter.isEmpty() && (list.size() > 1) && (list.size() != filter.size());
	}

	// Keeps only the favorite keys of services listed at this bus stop.
	private List<String> filterFavoriteList(List<String> favorites, List<BusServiceArrivalInfo> list)
	{
		List<String> filter = new ArrayList<String>(favorites.size());
		for (BusServiceArrivalInfo ii : list)
		{
			if (favorites.contains(ii.getKey()))
				filter.add(ii.getKey());
		}
		return filter;
	}

	@Override
	public boolean isFilterApplicable()
	{
		return (list.size() > 1);
	}

	@Override
	public boolean isFilterOn()
	{
		return filterOn;
	}

	@Override
	public void toggleFilter()
	{
		// A toggle is ignored while filtering is not enabled, so filterOn can only flip when the
		// filter would change the shown rows.
		if (isFilterEnabled())
		{
			filterOn = !filterOn;
			onSelectedFavoriteServicesChanged();
		}
	}
	
	public boolean hasError()
	{
		return error;
	}

	public boolean hasNetworkError()
	{
		return networkError;
	}

	public boolean hasEstimation()
	{
		return hasEstimation;
	}
	
	public List<String> getFilter()
	{
		return filter;
	}

	/**
	 * Does nothing if the other adapter has no stop. The stop's services are reloaded from
	 * DataMall, and the other adapter's last result is replayed over them.
	 */
	public void copyStatesFrom(BusArrivalBaseAdapter other)
	{
		if (other.getBusStop() != null)
		{
			setBusStop(other.getBusStop(), other.getFilter());
			// Copied after setBusStop, because setBusStop recomputes filterOn from the filter.
			filterOn = other.filterOn;
			if (other.arrivalInfo != null)
				updateBusArrivalInfo(other.arrivalInfo);
			else
			{
				arrivalInfo = null;
				notifyDataSetChanged();
			}
		}
	}
}
