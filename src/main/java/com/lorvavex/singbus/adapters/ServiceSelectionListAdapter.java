/*
 * Shows the bus services at one stop as plates that the user taps to choose which of them the
 * journey follows at that stop. The service list is built once in the constructor from DataMall
 * and never reloaded. Selection state lives in the Journey, keyed by stop id and service key. Each
 * tap toggles that state and redraws, so the plate style and checkmark follow it.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.ServiceSelectionListHolder;
import com.lorvavex.singbus.domain.BusServiceDisplayInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Journey;

import java.util.List;

public class ServiceSelectionListAdapter extends BaseAdapter {
	
	private Context context;
	private Journey route;
	private String busStopId;
	private List<BusServiceDisplayInfo> list;
	
	public ServiceSelectionListAdapter(Context context, Journey route, String busStopId) {
		this.context = context;
		this.route = route;
		this.busStopId = busStopId;
		
		// Built once; later changes to the services at this stop are not picked up by an existing
		// adapter.
		this.list = BusServiceDisplayInfo.generateBusServiceDisplayInfo(
				DataMall.getBusServicesAtBusStopOrTerminal(this.context, this.busStopId));
		// a single service is selected automatically
		if (this.list.size() == 1) {
			// This runs on every construction, which is why JourneyEditListAdapter caches one
			// adapter per stop.
			this.route.addBusService(this.busStopId, this.list.get(0).getKey());
		}
	}
	
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		final BusServiceDisplayInfo busServiceDisplayInfo = this.list.get(position);
		
		if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_service_selection, parent, false);
            row.setTag(new ServiceSelectionListHolder(row));
		}
		ServiceSelectionListHolder holder = (ServiceSelectionListHolder) row.getTag();
		
		// A selected service gets a plain plate and a visible checkmark; an unselected one is
		// drawn with the extra true argument and has its checkmark hidden.
		if (this.route.containsBusService(this.busStopId, busServiceDisplayInfo.getKey())) {
			holder.serviceNumber.setBusService(busServiceDisplayInfo.getBusService(),
					busServiceDisplayInfo.isShowDestination(), busServiceDisplayInfo.isShowVisit());
			holder.checkbox.setVisibility(View.VISIBLE);
		}
		else {
			holder.serviceNumber.setBusService(busServiceDisplayInfo.getBusService(),
					busServiceDisplayInfo.isShowDestination(), busServiceDisplayInfo.isShowVisit(), true);
			holder.checkbox.setVisibility(View.GONE);
		}

		// Set on every bind, because a recycled row would otherwise keep the listener of the
		// service it showed before.
		holder.serviceNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				route.toggleBusService(busStopId, busServiceDisplayInfo.getKey());
				notifyDataSetChanged();
			}
		});
		
		return row;
	}
}
