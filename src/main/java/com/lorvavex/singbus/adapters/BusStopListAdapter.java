/*
 * Feeds a list view with bus stops, optionally preceded by one header row that shows up to five
 * matching bus services. setBusStopList swaps in new data, referrer and search text, then asks the
 * view to redraw. getCount, getItem, getItemViewType and getView all shift positions by one
 * whenever the services list is non-empty. Stop rows highlight the search text and show a distance
 * or the time since the last visit. Taps go to the BusStopListAdapterListener callbacks, with
 * analytics events sent and listener exceptions reported instead of thrown.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.BusStopListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.FavoriteBusStop;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.views.BusPlate;

import java.util.ArrayList;
import java.util.List;

public class BusStopListAdapter extends BaseAdapter {

	/**
	 * Both lists start empty so that counts and view types work before setBusStopList is first
	 * called.
	 */
	private List<BusStop> busStops;
	private List<BusService> busServices;
	private final Context context;
	private final BusStopListAdapterListener listener;
	private String referrer;
	private String searchText;

	public BusStopListAdapter(Context context, BusStopListAdapterListener listener) {
		this.context = context;
		busStops = new ArrayList<>();
		busServices = new ArrayList<>();
		this.listener = listener;
	}

	/**
	 * The given lists are stored by reference, and notifyDataSetChanged makes the list view query
	 * counts and rows again.
	 */
	public void setBusStopList(List<BusStop> busStops, List<BusService> busServices, String referrer, String searchText) {
		this.busStops = busStops;
		this.busServices = busServices;
		this.referrer = referrer;
		this.searchText = searchText;
		notifyDataSetChanged();
	}

	/**
	 * Passes an empty services list, so no header row is added.
	 */
	public void setBusStopList(List<BusStop> busStops, String referrer, String searchText) {
		setBusStopList(busStops, new ArrayList<>(), referrer, searchText);
	}

	public int getCount() {
		// One extra row is added for the services header, e.g. 3 stops with 2 services give 4
		// rows, and 3 stops with no services give 3.
		return busStops.size() + (busServices.isEmpty() ? 0 : 1);
	}

	/**
	 * With services present, position 0 returns the whole services list rather than a stop, and
	 * position 2 maps to busStops index 1, so callers must check the view type before casting.
	 */
	public Object getItem(int position) {
		if (!busServices.isEmpty()) {
			if (position > 0) {
				return busStops.get(position - 1);
			} else {
				return busServices;
			}
		} else {
			return busStops.get(position);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 1 is the services header and type 0 a stop row; the list view recycles views only
	 * within one type, so getView can trust that convertView matches the layout it expects.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		if (!busServices.isEmpty()) {
			if (position == 0) {
				return 1;
			}
		}
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (!busServices.isEmpty()) {
			if (position == 0) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_bus_stop_services, parent, false);
				}
				view = convertView;

				// The header has five fixed plate slots, so services beyond the fifth are not
				// shown.
				BusPlate[] busServiceView = new BusPlate[]{
						view.findViewById(R.id.service_number1),
						view.findViewById(R.id.service_number2),
						view.findViewById(R.id.service_number3),
						view.findViewById(R.id.service_number4),
						view.findViewById(R.id.service_number5)};

				// Unused slots are set to GONE, so a recycled header never shows services from an
				// earlier binding.
				for (int i=0; i<5; i++) {
					if (i<busServices.size()) {
						BusService busService = busServices.get(i);
						busServiceView[i].setBusService(busService, false, false);
						busServiceView[i].setVisibility(View.VISIBLE);
						// Each lambda captures the service for its own slot, and a listener
						// failure is sent to analytics instead of crashing the tap.
						busServiceView[i].setOnClickListener (view1 -> {
							try {
								listener.selectBusService(busService);
							} catch (Exception ex) {
								Analytics.trackException(ex);
							}
						});
					} else {
						busServiceView[i].setVisibility(View.GONE);
					}
				}

				TextView messageView = view.findViewById(R.id.message);
				// The plural message is chosen only when more than one service matched.
				messageView.setText(context.getString(busServices.size()>1 ? R.string.msg_looking_for_bus_services : R.string.msg_looking_for_bus_service));

				return view;
			}
		}
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_bus_stop, parent, false);
			// The holder kept in the tag saves repeated view lookups when rows are recycled.
			convertView.setTag(new BusStopListHolder(convertView));
		}

		view = convertView;

		// getItem applies the header offset, so this cast gets the stop for the shifted position.
		final BusStop busStop = (BusStop)getItem(position);
		final BusStopListHolder holder = (BusStopListHolder)view.getTag();

		holder.title.setText(RichTextHelper.highlightText(busStop.getTitle(), searchText));
		holder.busStopId.setText(RichTextHelper.highlightText(busStop.getBusStopId(), searchText));
		holder.road.setText(RichTextHelper.highlightText(busStop.getRoad(), searchText));

		// A distance of -1 means no distance is known, so the row falls back to the time since the
		// last visit, or to blank text so that a recycled row shows no stale value.
		if (busStop.getDistance() == -1) {
			if (busStop.getLastVisited() != null) {
				holder.distance.setText(TimeHelper.formatTimeSince(context, busStop.getLastVisited()));
			} else {
				holder.distance.setText("");
			}
		} else {
			holder.distance.setText(LocationHelper.displayDistance(busStop.getDistance()));
		}

		// Listeners are set again on every bind, so a recycled row acts on its current stop.
		holder.panel.setOnClickListener (view1 -> {
			try {
				listener.selectBusStop(busStop);
				// With an empty search the pick is logged with the referrer; otherwise the search
				// text itself is logged.
				if (searchText.equals("")) {
					Analytics.trackPickBusStopEvent(referrer);
				} else {
					Analytics.trackSearchBusStopEvent(searchText);
				}
			} catch (Exception ex) {
				Analytics.trackException(ex);
			}
		});

		// The star icon depends only on the stop's runtime type being FavoriteBusStop.
		if (busStop instanceof FavoriteBusStop) {
			holder.favoriteButton.setBackgroundResource(R.drawable.favorite);
		} else {
			holder.favoriteButton.setBackgroundResource(R.drawable.no_favorite);
		}

		// One listener serves both the right region and the favorite button, so a tap on either
		// opens favorite editing.
		View.OnClickListener favoriteBusStopButtonListener = view1 -> {
			try {
				listener.editFavoriteBusStop(busStop);
			} catch (Exception ex) {
				Analytics.trackException(ex);
			}
		};
		holder.rightRegion.setOnClickListener (favoriteBusStopButtonListener);
		holder.favoriteButton.setOnClickListener(favoriteBusStopButtonListener);

		return view;
	}

	/**
	 * Callbacks the host supplies for selecting a stop, selecting a service and editing a
	 * favorite.
	 */
	public interface BusStopListAdapterListener {
		void selectBusStop(BusStop busStop);
		void selectBusService(BusService busService);
		void editFavoriteBusStop(BusStop busStop);
	}
}
