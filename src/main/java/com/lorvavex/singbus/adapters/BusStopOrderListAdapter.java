/*
 * Lets the user reorder bus stops with an up and a down button on each row. The list from
 * setBusStopList is held by reference, and each tap swaps a row with its neighbour in that same
 * list. After each swap the adapter redraws and passes the new order to the SortBusStopsListener
 * as a comma-joined string of stop IDs.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.FavoriteOrderListHolder;
import com.lorvavex.singbus.dialogs.SortBusStopsDialog;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BusStopOrderListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * This list is changed in place by the row button handlers, so the caller's list is reordered
	 * as well.
	 */
	List<BusStop> list;
	private final SortBusStopsDialog.SortBusStopsListener listener;

	public BusStopOrderListAdapter(Context context, SortBusStopsDialog.SortBusStopsListener listener) {
		this.context = context;
		list = new ArrayList<>();
		this.listener = listener;
	}

	public void setBusStopList(List<BusStop> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The handlers capture this row's position, and notifyDataSetChanged rebinds every row, so
	 * each row's listeners are renewed with its new position after a swap.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		BusStop busStop = list.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_favorite_order, parent, false);
			convertView.setTag(new FavoriteOrderListHolder(convertView));
		}

		view = convertView;
		FavoriteOrderListHolder holder = (FavoriteOrderListHolder)view.getTag();

		holder.title.setText(busStop.getTitle());
		holder.busStopId.setText(busStop.getBusStopId());

		BusStopOrderListAdapter adapter = this;

		holder.upButton.setOnClickListener (view1 -> {
			// Example: pressing up on position 2 swaps elements 1 and 2, then redraws and saves.
			if (position > 0) {
				BusStop temp = list.get(position - 1);
				list.set(position - 1, list.get(position));
				list.set(position, temp);

				adapter.notifyDataSetChanged();
				adapter.saveCustomOrder();
			}
		});

		holder.downButton.setOnClickListener (view1 -> {
			if (position < list.size()) {
				BusStop temp = list.get(position + 1);
				list.set(position + 1, list.get(position));
				list.set(position, temp);

				adapter.notifyDataSetChanged();
				adapter.saveCustomOrder();
			}
		});

		// The first row hides its up button and the last row hides its down button, so a swap with
		// position + 1 is only offered on rows that have a successor.
		if (position == 0) {
			holder.upButton.setVisibility(View.GONE);
		} else {
			holder.upButton.setVisibility(View.VISIBLE);
		}

		if (position == list.size() - 1) {
			holder.downButton.setVisibility(View.GONE);
		} else {
			holder.downButton.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Joins stop IDs in list order, adding a comma before every ID except the first; three stops
	 * give "id1,id2,id3", and an empty list gives an empty string.
	 */
	private void saveCustomOrder() {
		StringBuilder customOrderBuilder = new StringBuilder();
		for (BusStop busStop : list) {
			if (customOrderBuilder.length() > 0) {
				customOrderBuilder.append(',');
			}
			customOrderBuilder.append(busStop.getBusStopId());
		}
		Logger.debug("#: order saved: %s", customOrderBuilder.toString());
		listener.setCustomSortOrder(customOrderBuilder.toString());

	}

}
