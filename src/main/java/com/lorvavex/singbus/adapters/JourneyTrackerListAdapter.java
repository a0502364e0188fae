/*
 * Backs a list of the stops along one bus service direction for journey tracking.
 * setJourneyTrackerInfo builds one JourneyTrackerDisplayInfo row per usable route stop, resolves
 * the destination and resets progress, then passes the info to the composite tracker model and
 * calls update. Each update feeds a location to the tracker and redraws the list. The tracker's
 * route callback, defined in the constructor, rebuilds every row's state (current, was-current,
 * selectable, destination) and records the nearest stop and the on-track flag. getView, the stop
 * and distance queries and the status message all read those shared fields, and row buttons let
 * the user pick a new destination, open arrivals or open street view.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerCompositeModel;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerDisplayInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerModel;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerService;
import com.lorvavex.singbus.fragments.JourneyTrackerFragment;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.PackageHelper;
import com.lorvavex.singbus.util.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

public class JourneyTrackerListAdapter extends BaseAdapter {
	/**
	 * Called from a row's destination button, after the new destination has been given to the
	 * tracker and the list has been updated.
	 */
	public interface OnDestinationSelectListener {
		void onDestinationSelect(BusStop destinationBusStop);
	};
	
	/**
	 * The constructor casts the fragment's activity, so the fragment must be hosted by a
	 * SingBusActivity.
	 */
	private final SingBusActivity context;
	
	/**
	 * Fixed at construction; it picks the compact or normal row layout for every row this adapter
	 * inflates.
	 */
	private final boolean isSmallScreen;
	
	private final OnDestinationSelectListener onDestinationSelectListener;	
	private final JourneyTrackerCompositeModel tracker;
	private BusStop destinationBusStop;	
	/**
	 * Last stop the tracker reported on track that was also found in the list; it survives
	 * off-track updates and is cleared only by setJourneyTrackerInfo.
	 */
	private BusStop previousNearestBusStop;
	private int previousNearestBusStopRelativity;
	/**
	 * Latched: once set by the route callback it stays true until setJourneyTrackerInfo runs or a
	 * new destination is chosen.
	 */
	private boolean hadArrivedDestinationBusStop;
	/**
	 * Reflects only the most recent route callback; read by isTooFarFromDestination and the status
	 * message.
	 */
	private boolean onTrack;
	/**
	 * Rows in route order; replaced whole by setJourneyTrackerInfo and never null once the
	 * constructor finishes.
	 */
	private List<JourneyTrackerDisplayInfo> displayInfos;
	
	public JourneyTrackerListAdapter(JourneyTrackerFragment fragment, OnDestinationSelectListener onDestinationSelectListener) {
		this.context = (SingBusActivity)fragment.getActivity();
		this.onDestinationSelectListener = onDestinationSelectListener;
		this.destinationBusStop = null;

		int windowWidth = MetricHelper.getWindowWidth(fragment.getActivity());
		// Width as returned by MetricHelper; below 350 the compact row layout is used.
		this.isSmallScreen = windowWidth < 350;
		Logger.debug("#: small screen: %s", this.isSmallScreen);

		// The route callback rebuilds all row state from scratch each time, so a row's flags
		// depend only on this call, the destination and previousNearestBusStop.
		this.tracker = new JourneyTrackerCompositeModel(new JourneyTrackerModel.OnUpdateRouteListener() {
			@Override
			public void onUpdateRoute(BusStop updateNearestBusStop, int updateNearestBusStopRelativity, int alongDistance) {	
				// mode: 1 = adhoc; relativity: 1 = at, 2 = to, 3 = from, 4 = out of range
				Logger.debug(
					"#: mode: %s, nearestBusStop: %s relativity: %s distance: %d", 
					(tracker.getMode() == JourneyTrackerCompositeModel.MODE_ADHOC ? "Adhoc" : "Sticky"),
					(updateNearestBusStop != null ? updateNearestBusStop.getTitle() : "-"), 
					(updateNearestBusStopRelativity == 1 ? "At" : (updateNearestBusStopRelativity == 3 ? "From" : (updateNearestBusStopRelativity == 2 ? "To" : "Out-of-range"))),
					alongDistance);

				// clear all previous state
				for (JourneyTrackerDisplayInfo displayInfo : displayInfos) {
					displayInfo.clearState();
					
					// clearState also clears the destination flag, so the destination row is
					// marked again on every pass.
					if (destinationBusStop != null && displayInfo.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId())) {
						displayInfo.setAsDestination();
					}
				}
				onTrack = false;
				
				// on-track
				if (updateNearestBusStop != null && updateNearestBusStopRelativity != 4) {
					onTrack = true;
					// Matches by bus stop id; -1 means the reported stop is not among the filtered
					// rows, and the code then falls through to the was-current marking below.
					int updateIndex = getPositionForBusStop(updateNearestBusStop);
					
					if (updateIndex != -1) {
						// highlight 'current' bus stop
						Logger.debug("#: set previousNearestBusStop: %s", updateNearestBusStop.getTitle());
						previousNearestBusStop = updateNearestBusStop;
						previousNearestBusStopRelativity = updateNearestBusStopRelativity;
						
						// Arrival needs both the destination stop and relativity 1 (at);
						// approaching or leaving it does not count.
						if (destinationBusStop != null && updateNearestBusStop.getBusStopId().equals(destinationBusStop.getBusStopId()) && updateNearestBusStopRelativity == 1) {
							hadArrivedDestinationBusStop = true;
						}
						
						// set current bus stop as-is
						JourneyTrackerDisplayInfo updateBusStopDisplayInfo = displayInfos.get(updateIndex);		
						updateBusStopDisplayInfo.setRelativity(updateNearestBusStopRelativity, alongDistance);
						
						// skip to 'next' bus stop
						updateIndex = (updateNearestBusStopRelativity == 2 ? updateIndex + 1 : updateIndex);
						
						// make subsequent bus stops selectable
						for (int i = updateIndex; i < displayInfos.size(); i++) {
							JourneyTrackerDisplayInfo selectableDisplayInfo = displayInfos.get(i);
							selectableDisplayInfo.setAsSelectable();
						}
						// Returning here skips the was-current marking, so that marking only
						// happens off track or when the nearest stop was not found.
						return;	// done
					}
				}
				// else state is at the initial state
				// ... or ... off-track, at last bus stop, or bus stop off range from any bus stops
				else if (previousNearestBusStop != null) {
					// mark subsequent bus stops as selectable					
					int previousIndex = getPositionForBusStop(previousNearestBusStop);
					
					// Off track, selection is kept from the last known stop onward so earlier
					// stops stay disabled.
					if (previousIndex != -1) {
						for (int i = previousIndex; i < displayInfos.size(); i++) {
							JourneyTrackerDisplayInfo selectableDisplayInfo = displayInfos.get(i);
							selectableDisplayInfo.setAsSelectable();
						}						
					}
				}
				else {
					// no previous bus stop, all bus stops as selectable
					for (JourneyTrackerDisplayInfo selectableDisplayInfo : displayInfos) {
						// Before any on-track report every row can be picked as the destination.
						selectableDisplayInfo.setAsSelectable();
					}
				}
				
				// always mark previous bus stop as "was current"
				if (previousNearestBusStop != null) {
					// previousNearestBusStop here may come from an earlier callback, so the last
					// known stop keeps its was-current marker while off track.
					int previousIndex = getPositionForBusStop(previousNearestBusStop);
					
					if (previousIndex != -1) {
						JourneyTrackerDisplayInfo previousBusStopDisplayInfo = displayInfos.get(previousIndex);						
						previousBusStopDisplayInfo.setAsWasCurrent();
					}
				}
			}
		}, null);
		
		// Starts with an empty row list so getCount and the route callback never see a null list.
		setJourneyTrackerInfo(fragment.getContext(), null);
	}
	
	/**
	 * Pass null to clear the list; otherwise rows come from the info's service number and
	 * direction.
	 */
	public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo info) {
		if (info != null) {
			Logger.debug("#: busService: %s, direction: %s, destinationBusStop: %s, sourceBusStop: %s, concludedBusStop: %s, visit: %d", 
				info.getServiceNumber(), 
				info.getDirection(),
				info.getDestinationBusStopId(),
				info.getSourceBusStopId(),
				info.getConcludedBusStopId(),
				info.getVisit());
			
			displayInfos = generateDisplayInfos(info.getServiceNumber(), info.getDirection());
			// An id that is null or empty leaves no destination; otherwise the stop is looked up
			// through DataMall.
			destinationBusStop = (info.getDestinationBusStopId() != null) && (!info.getDestinationBusStopId().isEmpty()) ? DataMall.getBusStop(context, info.getDestinationBusStopId()) : null;
		}
		else {
			displayInfos = new ArrayList<>();
			destinationBusStop = null;
		}
		
		// Progress fields are reset before the tracker gets the new info, so the update below
		// starts from the initial state.
		previousNearestBusStop = null;
		previousNearestBusStopRelativity = 0;
		hadArrivedDestinationBusStop = false;
		tracker.setJourneyTrackerInfo(context, info);
		onTrack = false;
		
		// Runs one tracker update with the cached location so the new rows get their states at
		// once.
		update();
	}
	
	public void update() {
		// Uses the last cached location rather than requesting a fresh one.
		update(LocationHelper.getCachedLatestLocation(context));
	}

	public void update(Location updateLocation) {
		tracker.update(updateLocation);
		// Redraws after the tracker has had the chance to run the route callback and change row
		// states.
		notifyDataSetChanged();
	}
	
	public void reset() {
		// Only the tracker is reset; this adapter's rows, destination and progress fields keep
		// their values.
		tracker.reset();
	}
	
	/**
	 * Stops with a zero latitude or longitude, or whose distance parses to -1, get no row, so list
	 * positions can differ from route sequence numbers.
	 */
	private List<JourneyTrackerDisplayInfo> generateDisplayInfos(String serviceNumber, String direction) {
		List<JourneyTrackerDisplayInfo> displayInfos = new ArrayList<>();
		
		if (serviceNumber != null) {
			for (BusRoute busRoute : DataMall.getBusRoute(context, serviceNumber, direction)) {
				int distance = LocationHelper.parseDistance(busRoute.getDistance());
				BusStop busStop = busRoute.getBusStop();
				
				if ((busStop.getLatitude() != 0) &&
					(busStop.getLongitude() != 0) &&
					(distance != -1)) {
					displayInfos.add(new JourneyTrackerDisplayInfo(busStop, distance));
				}
			}
		}
		return displayInfos;
	}
	
	private List<BusRoute> generateBusRoute(BusService service, String direction) {
		List<BusRoute> displayInfos = new ArrayList<>();
		
		if (service != null) {
			for (BusRoute busRoute : DataMall.getBusRoute(context, service.getServiceNumber(), direction)) {
				int distance = LocationHelper.parseDistance(busRoute.getDistance());
				BusStop busStop = busRoute.getBusStop();
				
				if ((busStop.getLatitude() != 0) &&
					(busStop.getLongitude() != 0) &&
					(distance != -1)) {
					displayInfos.add(busRoute);
				}
			}
		}
		return displayInfos;
	}	
	
	@Override
	public int getCount() {
		return displayInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return displayInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the row list is replaced.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JourneyTrackerDisplayInfo displayInfo = (JourneyTrackerDisplayInfo)getItem(position);
		View rowView = convertView;
		
		// A recycled row is reused as is, so every visibility, background and listener set below
		// must be set again for each bind.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout choice is fixed per adapter, so recycled rows always match the current
			// size.
			rowView = inflater.inflate(isSmallScreen ? R.layout.list_journey_tracker_compact : R.layout.list_journey_tracker, parent, false);
		}
		
		View transitionFromView = rowView.findViewById(R.id.transition_from);
		View transitionToView = rowView.findViewById(R.id.transition_to);		
		View busStopPanelView = rowView.findViewById(R.id.bus_stop_panel);
		View busAnchorView = rowView.findViewById(R.id.bus_anchor);
		View busAnchorOldView = rowView.findViewById(R.id.bus_anchor_old);
		View destinationAnchorView = rowView.findViewById(R.id.destination_anchor);
		View arrivalAnchorView = rowView.findViewById(R.id.arrival_anchor);
		View panelOptionsView = rowView.findViewById(R.id.panel_options);
		View panelOptionsSideView = rowView.findViewById(R.id.panel_options_side);
		View buttonArrivalView = rowView.findViewById(R.id.button_arrival);
		View buttonDestinationView = rowView.findViewById(R.id.button_destination);
		View buttonStreetViewView = rowView.findViewById(R.id.button_street_view);
		
		TextView busStopCodeView = (TextView)rowView.findViewById(R.id.bus_stop_id);
		TextView busStopTitleView = (TextView)rowView.findViewById(R.id.bus_stop_title);
		
		busStopCodeView.setText(displayInfo.getBusStop().getBusStopId());
		busStopTitleView.setText(displayInfo.getBusStop().getTitle());
		
		// reset properties
		// show options for rows that are selected, else show anchor
		arrivalAnchorView.setVisibility(View.GONE);
		busAnchorView.setVisibility(View.GONE);
		busAnchorOldView.setVisibility(View.GONE);
		destinationAnchorView.setVisibility(View.GONE);
		// Option panels show only for the row the user expanded; the click handler below keeps at
		// most one expanded after an expand.
		panelOptionsView.setVisibility(displayInfo.isExpanded() ? View.VISIBLE : View.GONE);
		panelOptionsSideView.setVisibility(displayInfo.isExpanded() ? View.VISIBLE : View.GONE);
		
		// sync anchor view to current state (bus location)
		if (displayInfo.isArrived()) {
			// Only one anchor is shown, in this priority: arrived, current, was current,
			// destination.
			arrivalAnchorView.setVisibility(View.VISIBLE);
		}
		else if (displayInfo.isCurrent()) {
			busAnchorView.setVisibility(View.VISIBLE);
		}
		else if (displayInfo.wasCurrent()) {
			busAnchorOldView.setVisibility(View.VISIBLE);
		}
		else if (displayInfo.isDestination()) {
			destinationAnchorView.setVisibility(View.VISIBLE);
		}
		
		if (displayInfo.isCurrent()) {
			// Background priority: current, then selectable, then disabled.
			busStopPanelView.setBackgroundResource(R.drawable.background_route_current);
		}
		else if (displayInfo.isSelectable()) {
			busStopPanelView.setBackgroundResource(R.drawable.background_route);
		}
		else {
			busStopPanelView.setBackgroundResource(R.drawable.background_route_disabled);
		}
				
		// Set again on each bind so the recycled view acts on this position's displayInfo.
		busStopPanelView.setOnClickListener((view) -> {
			// toggle expanded state
			displayInfo.setExpanded(!displayInfo.isExpanded());
			
			// collapse other views
			if (displayInfo.isExpanded()) {
				// Only when expanding: collapsing a row leaves the other rows as they are.
				for (JourneyTrackerDisplayInfo displayInfo1 : displayInfos) {
					if (displayInfo1 != displayInfo) {
						displayInfo1.setExpanded(false);
					}
				}
			}
			
			// trigger refresh
			notifyDataSetChanged();
		});

		// show buttons for rows that are selectable
		if (displayInfo.isSelectable() && (!displayInfo.isCurrent()) && (!displayInfo.wasCurrent())) {
			// The destination button appears only on selectable rows that are neither the current
			// nor the last known stop.
			buttonDestinationView.setVisibility(View.VISIBLE);			
		}
		else {
			buttonDestinationView.setVisibility(View.GONE);
		}

		buttonDestinationView.setOnClickListener((view) -> {
			/* silently alert and update destination, caller will refresh.*/
			if (JourneyTrackerService.checkNotificationsEnabled(context)) {
				// When checkNotificationsEnabled returns false, the tap changes nothing.
				PackageHelper.ensureProtectedApp(context);
				
				destinationBusStop = displayInfo.getBusStop();
				// A new destination clears the arrival latch so an earlier arrival does not carry
				// over.
				hadArrivedDestinationBusStop = false;
				tracker.setDestinationBusStop(destinationBusStop);
				
				// update reruns the tracker with the cached location so the destination marker
				// moves before the listener is told.
				update();
				
				if (onDestinationSelectListener != null) {
					onDestinationSelectListener.onDestinationSelect(destinationBusStop);
				}
			}
		});

		buttonArrivalView.setOnClickListener((view) -> {
			/* jump to bus arrival screen to define arrival alert */
			try {
				// Loads the stop into the arrival screen before switching to it; any failure is
				// only logged.
				context.getBusArrivalFragment().showBusStop(displayInfo.getBusStop(), false);
				context.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
				
				// UA
				Analytics.trackPickBusStopEvent("From Journey Tracker");
			}
			catch (Exception e) {
				Logger.error(e);
			}
		});

		buttonStreetViewView.setOnClickListener((view) -> {
			/* open bus stop on street view mode if available */
			try {
				BusStop busStop = displayInfo.getBusStop();
				PackageHelper.openStreetView(context, busStop.getLatitude(), busStop.getLongitude());
				Analytics.trackBusStopStreetViewEvent("Journey Tracker");		
			}
			catch (Exception e) {
				// Any exception, including no app able to show street view, ends in a snackbar
				// message.
				SnackbarHelper.show(context, context.getString(R.string.msg_cannot_show_street_view));
			}
		});
		
		// show distance
		if (displayInfo.getRelativeDistance() > 0) {
			// A positive relative distance shows the "to" panel, a negative one the "from" panel,
			// and zero hides both.
			transitionFromView.setVisibility(View.GONE);
			transitionToView.setVisibility(View.VISIBLE);
			
			TextView distanceView = (TextView)rowView.findViewById(R.id.distance_to);
			distanceView.setText(String.format(context.getString(R.string.msg_n_to), LocationHelper.displayDistance(displayInfo.getRelativeDistance())));
		}
		else if (displayInfo.getRelativeDistance() < 0) {
			transitionFromView.setVisibility(View.VISIBLE);
			transitionToView.setVisibility(View.GONE);
			
			TextView distanceView = (TextView)rowView.findViewById(R.id.distance_from);
			// The value is negated so a from-distance shows as a positive number.
			distanceView.setText(String.format(context.getString(R.string.msg_n_to), LocationHelper.displayDistance(-displayInfo.getRelativeDistance())));
		}
		else {
			transitionFromView.setVisibility(View.GONE);
			transitionToView.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	/**
	 * Used to pick a list position, for example to scroll to.
	 */
	public int getPositionForCurrentBusStop() {
		// returns the 1st current bus stop, else the one before the closest bus stop
		for (int i = 0; i < displayInfos.size(); i++) {
			JourneyTrackerDisplayInfo displayInfo = displayInfos.get(i);
			
			// Returns the first row that is current, was current or has a nonzero relative
			// distance, whichever comes first.
			if (displayInfo.isCurrent() || displayInfo.wasCurrent() || (displayInfo.getRelativeDistance() != 0)) {
				Logger.debug("#: returning current bus stop position: %d", i);
				return i;
			}
		}

		Location latestLocation = LocationHelper.getCachedLatestLocation(context);
		// -1 marks that no distance has been taken yet; an empty list leaves pos at 0.
		int minDistance = -1;
		int pos = 0;
		
		for (int i = 0; i < displayInfos.size(); i++) {
			BusStop displayInfo = displayInfos.get(i).getBusStop();
			int distance = LocationHelper.computeDistance(latestLocation, displayInfo.getLatitude(), displayInfo.getLongitude());				
			
			if ((minDistance == -1) || (distance < minDistance)) {
				// The chosen row is the one before the closest stop. Example: distances 500, 200,
				// 300 give the minimum at row 1, so pos is 0; ties keep the earlier row because
				// the comparison is strict.
				pos = (i > 0 ? i - 1 : i);
				minDistance = distance;
			}
		}

		Logger.debug("#: returning nearest bus stop position: %d", pos);
		return pos;
	}

	/**
	 * Linear search by bus stop id over the current rows; -1 when absent.
	 */
	private int getPositionForBusStop(BusStop busStop) {
		for (int i = 0; i < getCount(); i++) {
			if (((JourneyTrackerDisplayInfo)getItem(i)).getBusStop().getBusStopId().equals(busStop.getBusStopId())) {
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * Counts stops after the last known stop up to the destination. Example: last known stop at
	 * row 2 with relativity 2, destination at row 5, gives 2 (rows 3 and 4); with relativity 3 it
	 * gives 3. -1 when any input is missing or the destination is not after the last known stop.
	 */
	public int getStopsToDestination() {
		if ((destinationBusStop != null) && (previousNearestBusStop != null) && (displayInfos != null)) {
			for (int i = 0; i < displayInfos.size(); i++) {
				if (displayInfos.get(i).getBusStop().getBusStopId().equals(previousNearestBusStop.getBusStopId())) {
					// relativity 3 = from
					int stops = (previousNearestBusStopRelativity == 3 ? 1 : 0);
					// The path string only feeds the debug log; it does not affect the count.
					String path = previousNearestBusStop.getTitle() + "=" + previousNearestBusStopRelativity + ">>" + stops + ">>";

					if (previousNearestBusStopRelativity == 3) {
						path = "<" + previousNearestBusStop.getTitle() + ">";
					}

					// Only rows after the last known stop are searched, so a destination already
					// passed gives -1.
					for (int j = i + 1; j < displayInfos.size(); j++) {
						JourneyTrackerDisplayInfo displayInfo = displayInfos.get(j);
						path += "[" + displayInfo.getBusStop().getTitle() + "]";
						
						if (displayInfo.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId())) {
							Logger.debug("#: stops away: %d: %s", stops, path);
							return stops;
						}
						else {
							stops++;
						}
					}
					// destination bus stop not found
					Logger.debug("#: n.a. reason: cannot find destination bus stop: %s", destinationBusStop.getBusStopId());
					return -1;
				}
			}
			// previous bus stop not found
			Logger.debug("#: n.a. reason: cannot find nearest bus stop");
			return -1;
		}
		// bus stops not found
		Logger.debug("#: n.a. reason: destination/nearest bus stop/display info not found");
		return -1;
	}
	
	public int getDistanceToDestination() {
		if ((destinationBusStop != null) && (previousNearestBusStop != null) && (displayInfos != null)) {
			for (int i = 0; i < displayInfos.size(); i++) {
				if (displayInfos.get(i).getBusStop().getBusStopId().equals(previousNearestBusStop.getBusStopId())) {
					Location latestLocation = LocationHelper.getCachedLatestLocation(context);
					JourneyTrackerDisplayInfo nextDisplayInfo = null;
					int nextDistance = 0;
					
					for (int j = i + 1; j < displayInfos.size(); j++) {
						JourneyTrackerDisplayInfo displayInfo = displayInfos.get(j);
						
						// crow-flies distance from the current location to the next bus stop
						if (nextDisplayInfo == null) {
							nextDistance = LocationHelper.computeDistance(latestLocation, displayInfo.getBusStop().getLatitude(), displayInfo.getBusStop().getLongitude());
							nextDisplayInfo = displayInfo;
						}
						
						if (displayInfo.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId())) {
							// When the destination is the very next stop the result is just the
							// straight-line distance to it.
							if (nextDisplayInfo == displayInfo) {
								Logger.debug("#: 0 bus stop away, immediate distance: %dm", nextDistance);
								return nextDistance;
							}
							
							// route distance from the next bus stop to the destination, plus the distance to the next bus stop
							Logger.debug("#: > 0 bus stop away, distance: %dm - %dm + %dm", displayInfo.getCumulativeDistance(), nextDisplayInfo.getCumulativeDistance(), nextDistance);
							// Example: next stop cumulative 1200, destination 2000, straight-line
							// distance to next stop 150, giving 2000 - 1200 + 150 = 950.
							return displayInfo.getCumulativeDistance() - nextDisplayInfo.getCumulativeDistance() + nextDistance;
						}
					}
					// destination bus stop not found
					return -1;
				}
			}
		}
		// insufficient information to compute distance
		return -1;
	}
	
	/**
	 * Stays true after arrival until a new journey or a new destination is set.
	 */
	public boolean hadArrivedDestinationBusStop() {
		return hadArrivedDestinationBusStop;
	}
	
	public BusStop getPreviousNearestBusStop() {
		return previousNearestBusStop;
	}
	
	public boolean isTooFarFromDestination() {
		// mode 1 = adhoc
		return (tracker.getMode() == JourneyTrackerCompositeModel.MODE_ADHOC) && (!onTrack);
	}
	
	public String getTrackingModeStatusAsMessage() {
		if (tracker.getMode() == JourneyTrackerCompositeModel.MODE_ADHOC) {
			if (onTrack == true) {
				return (destinationBusStop == null ? context.getString(R.string.msg_tap_bus_stop_to_set_dest_while_trying_to_locate) : context.getString(R.string.msg_trying_to_locate));
			}
			else {
				return context.getString(R.string.msg_out_of_range);
			}
		}
		else {
			// Outside adhoc mode a destination already set gives null, so callers must handle a
			// null message.
			return (destinationBusStop == null ? context.getString(R.string.msg_tap_bus_stop_to_set_dest) : null);
		}
	}
}
