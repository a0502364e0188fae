/*
 * Lists the bus stops of a journey for editing, reading the count and items directly from the
 * journey's stop list. Each row shows the stop title, with the favorite title overlaid when there
 * is one, its id, and a delete button that removes the stop from the journey and redraws the list.
 * Each row also has a grid of selectable services backed by a ServiceSelectionListAdapter for that
 * stop.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.JourneyEditListHolder;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.preference.Preferences;

import java.util.HashMap;
import java.util.Map;

public class JourneyEditListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Shared with every ServiceSelectionListAdapter created here, which write service selections
	 * into the same journey.
	 */
	private Journey route;
	
	/**
	 * Keyed by bus stop id. Constructing a service adapter queries DataMall and may auto-select a
	 * sole service, so caching it makes that happen once per stop; entries stay here after a stop
	 * is deleted.
	 */
	private Map<String, ServiceSelectionListAdapter> adapterMap;
	
	public JourneyEditListAdapter(Context context, Journey route) {
		this.context = context;
		this.route = route;
		this.adapterMap = new HashMap<String, ServiceSelectionListAdapter>();
	}
	
	@Override
	public int getCount() {
		return this.route.getBusStops().size();
	}

	@Override
	public Object getItem(int position) {
		return this.route.getBusStops().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		
		// Resolves the stored id to a full BusStop before overlaying any favorite title.
		BusStop dummy = DataMall.getBusStop(this.context, this.route.getBusStops().get(position));
		final BusStop busStop = Preferences.populateBusStopWithFavoriteTitle(this.context, dummy);
		final String busStopId = busStop.getBusStopId();
		
		if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_journey_edit, parent, false);
            row.setTag(new JourneyEditListHolder(row));
		}
		JourneyEditListHolder holder = (JourneyEditListHolder) row.getTag();
		
		holder.title.setText(busStop.getTitle());
		holder.busStopId.setText(busStopId);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes by stop id rather than by position, so the captured position does not
				// matter here.
				route.removeBusStop(busStop.getBusStopId());
				notifyDataSetChanged();
			}
		});
		
		// reuse one service adapter per bus stop
		ServiceSelectionListAdapter serviceSelectionListAdapter = null;
		if (this.adapterMap.containsKey(busStopId)) {
			serviceSelectionListAdapter = this.adapterMap.get(busStopId);
		}
		else {
			serviceSelectionListAdapter = new ServiceSelectionListAdapter(this.context, this.route, busStopId);
			this.adapterMap.put(busStopId, serviceSelectionListAdapter);
		}
		holder.busServices.setAdapter(serviceSelectionListAdapter);
		
		return row;
	}
}
