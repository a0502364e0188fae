/*
 * Turns a bus stop's per-service arrival data into a flat list of display rows for an Android list
 * view: one row per upcoming bus in time order, counts of unselected buses in between, grouped
 * services without estimates, non-operating services and expand/collapse links. Whenever the stop,
 * the arrival data or the service selection changes, generateBusArrivalQueueDisplayInfoList
 * rebuilds displayList from the base adapter's list while holding lock, and notifyDataSetChanged
 * runs after the lock is released. getView inflates or recycles one layout per display type and
 * binds it. Clicks on plates open a service info dialog or show a snackbar, and the link rows flip
 * filterOn and rebuild.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.BusArrivalQueueHolder;
import com.lorvavex.singbus.dialogs.BusServiceInfoDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.NoEstimationInfo;
import com.lorvavex.singbus.domain.arrival.BusArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusArrivalQueueDisplayInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceDisplayInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.views.BusPlate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BusArrivalQueueAdapter extends BusArrivalBaseAdapter {

	/**
	 * Rows currently shown. It is replaced as a whole by each rebuild rather than edited in place,
	 * and the list-adapter reads take the same lock as those rebuilds.
	 */
	private List<BusArrivalQueueDisplayInfo> displayList = new ArrayList<>();

	/**
	 * Time of the last accepted plate click, in SystemClock.elapsedRealtime milliseconds. It is
	 * shared by every plate in every row, so one click blocks clicks on all plates for a second.
	 */
	private long lastClickTime = 0;

	public BusArrivalQueueAdapter(BusArrivalFragment fragment) {
		super(fragment);
	}

	/**
	 * Lets the base adapter store the new stop, then regenerates the rows from its list. Both
	 * steps run under the lock so a reader never sees the new list with stale rows; the change
	 * notification runs after the lock is released.
	 */
	@Override
	public void setBusStop(BusStop busStop, List<String> busStopFavouriteServices) {
		synchronized (lock) {
			super.setBusStop(busStop, busStopFavouriteServices);
			displayList = generateBusArrivalQueueDisplayInfoList(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return displayList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (lock) {
			return displayList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids because the rows are rebuilt wholesale on every change.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		BusArrivalQueueDisplayInfo info = displayList.get(position);
		int type = 0;

		//Maps display types to view types; arrival data rows fall to type 0.
		switch (info.getDisplayType()) {
			case BusArrivalQueueDisplayInfo.TYPE_LABEL:
				type = 1;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_WARNING:
				type = 2;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_SERVICES:
				type = 3;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_NON_OPERATION:
				type = 8;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_SPACER:
				type = 5;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_SERVICES_BETWEEN:
				type = 4;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_ACTION_EXPAND:
				type = 6;
				break;
			case BusArrivalQueueDisplayInfo.TYPE_ACTION_COLLAPSE:
				type = 7;
				break;
		}

		return type;
	}

	/**
	 * Must cover every value getItemViewType returns, 0 through 8, so the list view keeps a
	 * separate recycling pool for each layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 9;
	}

	/**
	 * Inflates a layout on first use or reuses the holder tagged on a recycled view. Recycled
	 * views arrive from the pool for the same view type, so the cast to BusArrivalQueueHolder
	 * holds. Every attribute that differs between rows is set on every call, so nothing from the
	 * previous binding survives.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (lock) {
			BusArrivalQueueDisplayInfo info = displayList.get(position);
			View v = convertView;

			// Display preferences are read on each bind, so a changed setting shows up on the next
			// redraw without a rebuild.
			boolean denoteScheduledTiming = Preferences.isDenoteScheduledTimings(context);
			boolean showTimingInAbsolute = Preferences.isShowAbsoluteTimings(context);

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (info.getDisplayType()) {
				case BusArrivalQueueDisplayInfo.TYPE_ACTION_EXPAND: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_placeholder, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_ACTION_EXPAND);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					holder.actionMessage.setText(context.getString(R.string.action_show_all_services));

					// Turns the selection filter off and rebuilds, so every service's buses are
					// listed again. Failures are only reported to analytics.
					holder.actionPanel.setOnClickListener(view -> {
						try {
							filterOn = false;
							onSelectedFavoriteServicesChanged();
							Analytics.trackServiceSelectionEvent("Show All", "By Link");
						} catch (Exception ex) {
							Analytics.trackException(ex);
						}
					});

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_ACTION_COLLAPSE: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_placeholder, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_ACTION_COLLAPSE);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					holder.actionMessage.setText(context.getString(R.string.action_show_selected_services));

					// Turns the selection filter back on and rebuilds, so only selected services
					// keep their own rows.
					holder.actionPanel.setOnClickListener(view -> {
						try {
							filterOn = true;
							onSelectedFavoriteServicesChanged();
							Analytics.trackServiceSelectionEvent("Show Selected", "By Link");
						} catch (Exception ex) {
							Analytics.trackException(ex);
						}
					});

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_QUEUE: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_QUEUE);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					// The destination and visit flags come from the duplicate-number check done
					// during generation.
					boolean showDestination = info.getBusServiceArrivalInfo().isShowDestination();
					boolean showVisit = info.getBusServiceArrivalInfo().isShowVisit();

					holder.servicePlate.setBusService(info.getBusServiceArrivalInfo().getBusService(), showDestination, showVisit);

					info.getBusArrivalInfo().setQueueDisplay(context, holder.nextBusArrivalPanel, holder.nextBusVehicleTypeImage, holder.nextBusFeaturePanel, holder.nextBusScheduledImage, holder.loadImage, denoteScheduledTiming, showTimingInAbsolute, info.isShowTiming());

					holder.bar.setBackgroundColor(BusArrivalInfo.getWaitingTimeInColor(info.getBusArrivalInfo().getArrivalTimeInSeconds()));
					// The bar is always coloured by waiting time, but the node stays transparent
					// for a bus whose timing is hidden because an earlier bus arrives in the same
					// minute.
					holder.node.setBackgroundColor(info.isShowTiming() ? BusArrivalInfo.getWaitingTimeInColor(info.getBusArrivalInfo().getArrivalTimeInSeconds()) : Color.parseColor("#00000000"));

					// Only services whose data came from the database get the detail dialog;
					// others get a snackbar. Passing the arrival info lets the dialog show waiting
					// times.
					bindBusServiceInfoDialog(holder.servicePlate, info.getBusServiceArrivalInfo().getBusService(), info.getBusServiceArrivalInfo().getSource() == BusServiceArrivalInfo.SOURCE_DATABASE, info.getBusServiceArrivalInfo());

					// The bigger bold style goes only to the first timing shown. The else branch
					// restores the default size and weight on recycled views.
					if (info.isShowBiggerFont()) {
						holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						holder.nextBusArrivalPanel.setTypeface(null, Typeface.BOLD);
					} else {
						holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						holder.nextBusArrivalPanel.setTypeface(null, Typeface.NORMAL);
					}

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_LABEL: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue_label, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_LABEL);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					holder.label.setText(info.getLabel());
					holder.label.setTextColor(Color.parseColor("#cccccc"));

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_SERVICES: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue_services, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_SERVICES);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					int servicesCount = 0;

					// servicesCount counts every service, but only as many plates as the holder
					// has are filled. Passing null arrival info means these plates open the dialog
					// without waiting times.
					for (Iterator<BusServiceDisplayInfo> it = info.getServiceNumbers().iterator(); it.hasNext(); servicesCount++) {
						BusServiceDisplayInfo serviceInfo = it.next();

						if (servicesCount < holder.serviceNumberPanels.length) {
							BusPlate plate = holder.serviceNumberPanels[servicesCount];
							plate.setBusService(serviceInfo.getBusService(), serviceInfo.isShowDestination(), serviceInfo.isShowVisit());
							plate.setVisibility(View.VISIBLE);

							bindBusServiceInfoDialog(plate, serviceInfo.getBusService(), serviceInfo.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE, null);
						}
					}

					// Hides plates left over from a previous binding with more services. If there
					// were more services than plates, this loop does nothing and the extra
					// services are not shown.
					for (; servicesCount < holder.serviceNumberPanels.length; servicesCount++)
						holder.serviceNumberPanels[servicesCount].setVisibility(View.GONE);

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_NON_OPERATION: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_non_operation, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_NON_OPERATION);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					// The view lays out the non-operating services itself and calls back with the
					// tapped service. The row's label is passed along with it.
					holder.nonOperatingServicesView.setNonOperatingBusServices(info.getServiceNumbers(), this, displayInfo -> {
						try {
							BusService busService = displayInfo.getBusService();

							if (displayInfo.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {
								// A directional service carries its own direction. Otherwise
								// DataMall looks it up from the stop id, the non-directional
								// number and whether the fragment shows a terminal.
								String busDirection = busService.isDirectional() ? busService.getDirection() : DataMall.getBusDirection(context, busStop.getBusStopId(), busService.getNonDirectionalServiceNumber(), fragment.isBusTerminalView());
								BusServiceInfoDialog.newInstance(busStop, busService, busDirection, busService.getVisit(), false, false, true, true, false, true, BusServiceInfoDialog.REFERRER_BUS_ARRIVAL).show(context.getSupportFragmentManager(), "BusServiceInfoDialog");
							} else
								SnackbarHelper.show(context, String.format(context.getString(R.string.msg_no_bus_info), busService.getServiceNumber(), BusArrivalQueueAdapter.this.busStop.getTitle()));
						} catch (Exception ex) {
							Analytics.trackException(ex);
						}

					}, info.getLabel());

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_WARNING: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue_label, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_WARNING);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					holder.label.setText(info.getLabel());
					holder.label.setTextColor(Color.parseColor("#ff7766"));

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_SERVICES_BETWEEN: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue_services_bet, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_SERVICES_BETWEEN);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					// Picks the plural string for more than one bus and the singular one
					// otherwise, then formats the count into it.
					String label = String.format((info.getServicesBetween() > 1 ? context.getString(R.string.msg_n_buses_bet) : context.getString(R.string.msg_n_bus_bet)), info.getServicesBetween());
					holder.text.setText(label);
					// The colour comes from the arrival info stored in this entry, which is the
					// next selected bus after the skipped ones.
					int color = BusArrivalInfo.getWaitingTimeInColor(info.getBusArrivalInfo().getArrivalTimeInSeconds());
					holder.bar.setBackgroundColor(color);
					holder.node.setBackgroundColor(color);

					break;
				}
				case BusArrivalQueueDisplayInfo.TYPE_SPACER: {
					BusArrivalQueueHolder holder;

					if (convertView == null) {
						v = vi.inflate(R.layout.list_bus_arrival_queue_spacer, parent, false);
						holder = new BusArrivalQueueHolder(v, BusArrivalQueueDisplayInfo.TYPE_SPACER);
						v.setTag(holder);
					} else {
						holder = (BusArrivalQueueHolder) v.getTag();
					}

					// Height is in dip and falls back to 20 when the entry's height is zero or
					// negative.
					holder.panel.getLayoutParams().height = MetricHelper.dipToPixel(context, info.getHeight() > 0 ? info.getHeight() : 20);

					break;
				}
			}

			return v;
		}
	}

	/**
	 * isValid decides whether a click opens the detail dialog or shows the no-info snackbar. Both
	 * listeners apply the same one-second debounce through the shared lastClickTime.
	 */
	private void bindBusServiceInfoDialog(BusPlate servicePlate, BusService busService, boolean isValid, BusServiceArrivalInfo busServiceArrivalInfo) {
		// The stop id is read once, when the listener is bound, and is only used for the direction
		// lookup.
		String busStopId = getBusStop().getBusStopId();

		if (isValid) {
			servicePlate.setOnClickListener(view -> {
				try {
					//Debounce repeated clicks.
					if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
					lastClickTime = SystemClock.elapsedRealtime();

					// The waiting-time flags are only true when there are timings and the entry is
					// not a departure. The services-list rows pass null here, which makes them
					// false.
					boolean hasWaitingTime = busServiceArrivalInfo != null && busServiceArrivalInfo.hasTimings() && !busServiceArrivalInfo.isDeparture();

					String busDirection = busService.isDirectional() ? busService.getDirection()
							: DataMall.getBusDirection(context, busStopId, busService.getNonDirectionalServiceNumber(), fragment.isBusTerminalView());
					BusServiceInfoDialog.newInstance(busStop, busService, busDirection, busService.getVisit(), hasWaitingTime, hasWaitingTime, true, true, hasWaitingTime, true, BusServiceInfoDialog.REFERRER_BUS_ARRIVAL).show(context.getSupportFragmentManager(), "BusServiceInfoDialog");
				} catch (Exception ex) {
					Analytics.trackException(ex);
				}
			});
		} else {
			//only show a message that no bus info is available for that service
			servicePlate.setOnClickListener(view -> {
				try {
					//Debounce repeated clicks.
					if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
					lastClickTime = SystemClock.elapsedRealtime();

					SnackbarHelper.show(context, String.format(context.getString(R.string.msg_no_bus_info), busService.getServiceNumber(), BusArrivalQueueAdapter.this.busStop.getTitle()));
				} catch (Exception ex) {
					Analytics.trackException(ex);
				}
			});
		}
	}

	/**
	 * Used by the expand and collapse links after they change filterOn. It regenerates the rows
	 * under the lock, notifies the list and asks the fragment to refresh its arrival view.
	 */
	@Override
	public void onSelectedFavoriteServicesChanged() {
		synchronized (lock) {
			displayList = generateBusArrivalQueueDisplayInfoList(list);
		}
		notifyDataSetChanged();
		fragment.refreshBusArrivalView();
	}

	/**
	 * Builds the rows in stages. It checks for duplicate service numbers, sorts each service's
	 * buses into the queue or a group by status, sorts by time, optionally filters to selected
	 * services, marks which timings to show, and then appends group rows and the head and tail
	 * entries. It returns a new list and never changes the input.
	 */
	private List<BusArrivalQueueDisplayInfo> generateBusArrivalQueueDisplayInfoList(List<BusServiceArrivalInfo> list) {
		LinkedList<BusArrivalQueueDisplayInfo> tempQueue = new LinkedList<>();
		List<BusServiceDisplayInfo> nonOperatingServices = new ArrayList<>();
		Map<String, List<BusServiceDisplayInfo>> busStatusOthers = new HashMap<>();
		Map<String, BusService> busServicesCache = new HashMap<>();
		Map<String, String> illegalBusServices = new HashMap<>();

		// First pass: caches the first BusService seen for each service number, so later entries
		// with the same number can be compared against it.
		for (Iterator<BusServiceArrivalInfo> it = list.iterator(); it.hasNext(); ) {
			BusServiceArrivalInfo info = it.next();
			BusService busService = info.getBusService();
			String busServiceNumber = busService.getServiceNumber();

			//Mark service numbers listed more than once, differing in direction or visit type.
			if (busServicesCache.containsKey(busServiceNumber)) {
				BusService originalBusService = busServicesCache.get(busServiceNumber);

				// For example, service "10" listed twice with directions "1" and "2" is marked
				// "direction". It is marked "visit" only when the directions do not conflict but
				// the visit values differ. A later duplicate overwrites an earlier mark.
				if (busService.getDirection() != null && originalBusService.getDirection() != null && !busService.getDirection().equals(originalBusService.getDirection()))
					illegalBusServices.put(busServiceNumber, "direction");
				else if (busService.getVisit() != originalBusService.getVisit())
					illegalBusServices.put(busServiceNumber, "visit");
			} else
				busServicesCache.put(busServiceNumber, info.getBusService());
		}

		// Second pass: places each service that stops here.
		for (Iterator<BusServiceArrivalInfo> it = list.iterator(); it.hasNext(); ) {
			BusServiceArrivalInfo info = it.next();

			// Services for which isStopBy is false produce no row at all.
			if (!info.isStopBy())
				continue;

			boolean showDestination = false;
			boolean showVisit = false;
			String busServiceNumber = info.getBusService().getServiceNumber();

			// Every entry with a marked number gets the flag, including the first one seen. The
			// "direction" mark shows destinations and any other mark shows visits.
			if (illegalBusServices.containsKey(busServiceNumber)) {
				if ("direction".equals(illegalBusServices.get(busServiceNumber)))
					showDestination = true;
				else
					showVisit = true;
			}

			// Each of the three buses with a non-null arrival time becomes its own queue entry, so
			// one service can add up to three rows.
			if ("In Operation".equals(info.getStatus())) {
				boolean atLeastOneArrivesIn = false;

				if (info.getNextBus() != null && info.getNextBus().getArrivalTime() != null) {
					atLeastOneArrivesIn = true;
					tempQueue.add(new BusArrivalQueueDisplayInfo(info, info.getNextBus(), false));
				}

				if (info.getSubsequentBus() != null && info.getSubsequentBus().getArrivalTime() != null) {
					atLeastOneArrivesIn = true;
					tempQueue.add(new BusArrivalQueueDisplayInfo(info, info.getSubsequentBus(), false));
				}

				if (info.getThirdBus() != null && info.getThirdBus().getArrivalTime() != null) {
					atLeastOneArrivesIn = true;
					tempQueue.add(new BusArrivalQueueDisplayInfo(info, info.getThirdBus(), false));
				}

				// An in-operation service with no timed bus is grouped under its no-estimation
				// message when there is one, and otherwise joins the non-operating list.
				if (!atLeastOneArrivesIn) {
					String busStatusOthersMessage = NoEstimationInfo.getNoEstimationInfoMessage(context, info.getBusService().getServiceNumber());

					if (busStatusOthersMessage != null) {
						if (!busStatusOthers.containsKey(busStatusOthersMessage))
							busStatusOthers.put(busStatusOthersMessage, new ArrayList<>());

						busStatusOthers.get(busStatusOthersMessage).add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
					} else
						nonOperatingServices.add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
				}

			} else if ("Not In Operation".equals(info.getStatus()))
				nonOperatingServices.add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
			else if ("Loading".equals(info.getStatus()))
				continue;
			else if ("Network Error".equals(info.getStatus()))
				nonOperatingServices.add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
			else if ("Server Error".equals(info.getStatus()))
				nonOperatingServices.add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
			else
			{
				// Any status not matched above is handled like an in-operation service with no
				// timings.
				String busStatusOthersMessage = NoEstimationInfo.getNoEstimationInfoMessage(context, info.getBusService().getServiceNumber());

				if (busStatusOthersMessage != null) {
					if (!busStatusOthers.containsKey(busStatusOthersMessage))
						busStatusOthers.put(busStatusOthersMessage, new ArrayList<>());

					busStatusOthers.get(busStatusOthersMessage).add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
				} else
					nonOperatingServices.add(new BusServiceDisplayInfo(info.getBusService(), showDestination, showVisit, info.getSource()));
			}
		}

		//Sort by arrival time
		ListHelper.sort(tempQueue, (BusArrivalQueueDisplayInfo s0, BusArrivalQueueDisplayInfo s1) -> {
			// Arrival times are never null here because only buses with an arrival time were
			// queued.
			return s0.getBusArrivalInfo().getArrivalTime().compareTo(s1.getBusArrivalInfo().getArrivalTime());
		}, "BusArrivalQueueAdapterA");

		//Keep only selected services; buses filtered out in between are counted into a single entry.
		if (filterOn) {
			// Selected buses are kept by their arrival key. A run of unselected buses before a
			// selected one collapses into one entry holding the count and that selected bus's
			// arrival info. For example, A(selected), B, C, D(selected) gives A, "2 between", D.
			// Unselected buses after the last selected one add no entry.
			LinkedList<BusArrivalQueueDisplayInfo> filteredQueue = new LinkedList<>();
			int filteredOutCount = 0;

			for (Iterator<BusArrivalQueueDisplayInfo> it = tempQueue.iterator(); it.hasNext();) {
				BusArrivalQueueDisplayInfo queueInfo = it.next();
				BusServiceArrivalInfo info = queueInfo.getBusServiceArrivalInfo();

				if (filter.contains(info.getKey())) {
					if (filteredOutCount > 0) {
						filteredQueue.add(new BusArrivalQueueDisplayInfo(filteredOutCount, queueInfo.getBusArrivalInfo()));
						filteredOutCount = 0;
					}
					filteredQueue.add(queueInfo);
				} else
					filteredOutCount++;
			}

			// Emptying tempQueue here is harmless because the next assignment replaces it with
			// filteredQueue.
			tempQueue.clear();

			// Grouped and non-operating services are filtered by service number, not by key, and
			// are removed from the end backwards so the indexes stay valid.
			for (Iterator<List<BusServiceDisplayInfo>> outerIt = busStatusOthers.values().iterator(); outerIt.hasNext();) {
				List<BusServiceDisplayInfo> serviceList = outerIt.next();

				for (int i = serviceList.size() - 1; i >= 0; i--) {
					BusServiceDisplayInfo info = serviceList.get(i);

					if (!filter.contains(info.getBusService().getServiceNumber()))
						serviceList.remove(i);
				}
			}

			for (int i = nonOperatingServices.size()-1; i >= 0; i--) {
				BusServiceDisplayInfo info = nonOperatingServices.get(i);

				if (!filter.contains(info.getBusService().getServiceNumber()))
					nonOperatingServices.remove(i);
			}

			tempQueue = filteredQueue;
		}

		// Each message group is sorted by normalized service number, as is the non-operating list
		// below.
		for (Iterator<List<BusServiceDisplayInfo>> it = busStatusOthers.values().iterator(); it.hasNext(); ) {
			List<BusServiceDisplayInfo> busStatusOthersServices = it.next();
			ListHelper.sort(busStatusOthersServices, (BusServiceDisplayInfo s0, BusServiceDisplayInfo s1) -> {
				String s0Service = s0.getBusService().getNormalizedServiceNumber();
				String s1Service = s1.getBusService().getNormalizedServiceNumber();

				return s0Service.compareTo(s1Service);
			}, "BusArrivalQueueAdapterB");
		}

		ListHelper.sort(nonOperatingServices, (BusServiceDisplayInfo s0, BusServiceDisplayInfo s1) -> {
			String s0Service = s0.getBusService().getNormalizedServiceNumber();
			String s1Service = s1.getBusService().getNormalizedServiceNumber();

			return s0Service.compareTo(s1Service);
		}, "BusArrivalQueueAdapterC");

		//Bus times showed once for each minute.
		boolean hasExpanded = false;
		// Only the first bus in each arrival minute shows its timing, and only the very first
		// shown timing gets the bigger font. For example, minutes 2, 2 and 5 give: timing with big
		// font, hidden timing, timing with normal font.
		int lastContextedMinute = -1;
		for (Iterator<BusArrivalQueueDisplayInfo> it = tempQueue.iterator(); it.hasNext(); ) {
			BusArrivalQueueDisplayInfo info = it.next();

			// Only entries of display type 1 take part; the count-between entries added by
			// filtering are left unchanged.
			if (info.getDisplayType() == 1) {
				int minute = info.getBusArrivalInfo().getArrivalTimeInMinutes();
				if (minute != lastContextedMinute) {
					info.setShowTiming(true);
					info.setShowBiggerFont(!hasExpanded);
					lastContextedMinute = minute;
					hasExpanded = true;
				} else
					info.setShowTiming(false);
			}
		}

		// Message groups emptied by the filter add no row.
		boolean hasOthers = false;
		for (Iterator<String> it = busStatusOthers.keySet().iterator(); it.hasNext(); ) {
			String busStatusOthersMessage = it.next();
			List<BusServiceDisplayInfo> busStatusOthersServices = busStatusOthers.get(busStatusOthersMessage);

			if (!busStatusOthersServices.isEmpty()) {
				hasOthers = true;
				tempQueue.add(new BusArrivalQueueDisplayInfo(busStatusOthersServices, busStatusOthersMessage));
			}
		}

		if (!nonOperatingServices.isEmpty())
			tempQueue.add(new BusArrivalQueueDisplayInfo(nonOperatingServices, null));

		// Every list starts with an entry built without arguments. The tail entry is also built
		// without arguments when there are no grouped or non-operating rows, and built with 200
		// otherwise.
		tempQueue.addFirst(new BusArrivalQueueDisplayInfo());

		if (!hasOthers && nonOperatingServices.isEmpty())
			tempQueue.addLast(new BusArrivalQueueDisplayInfo());
		else
			tempQueue.addLast(new BusArrivalQueueDisplayInfo(200));

		return tempQueue;
	}

	/**
	 * Applies fresh arrival data and rebuilds the rows under the lock. The change notification
	 * runs after the lock is released.
	 */
	@Override
	public void updateBusArrivalInfo(BusStopArrivalInfo busStopArrivalInfo) {
		try {
			synchronized (lock) {
				Logger.debug("#: updating bus arrival info..");
				// A response for a stop other than the current one is dropped. Such a response
				// comes from a request made before the stop changed.
				if (!busStopArrivalInfo.getBusStopId().equals(busStop.getBusStopId())) {
					Logger.debug("#: bus stop changed since last arrival timing request, ignored.");
					return;
				}

				super.updateBusArrivalInfo(busStopArrivalInfo);
				displayList = generateBusArrivalQueueDisplayInfoList(list);
			}
			notifyDataSetChanged();
		} catch (Exception ex) {
			// Any exception from the update or the rebuild is logged and not rethrown, so
			// displayList keeps its last complete value.
			Logger.error(ex);
		}
	}
}
