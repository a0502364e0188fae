/*
 * Shows favorite bus stops as a reorderable list in which each row has up and down buttons that
 * swap it with its neighbour. After each swap the rows are redrawn, and the ids are joined with
 * commas and stored under the custom-order preference key. setBusStopList replaces the backing
 * list and refreshes the view. Rows are reused through a holder kept in the view tag.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.FavoriteOrderListHolder;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteOrderListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Starts empty so getCount returns 0 before setBusStopList is called; swaps modify this list
	 * in place, so the list handed to setBusStopList is reordered as well.
	 */
	List<BusStop> list;
	
	public FavoriteOrderListAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<BusStop>();
	}
	
	public void setBusStopList(List<BusStop> list) {
		// Keeps the caller's reference rather than a copy.
		this.list = list;
		notifyDataSetChanged();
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
	public View getView(final int position, View row, ViewGroup parent) {
		
		// The click listeners below capture this reference and the bound position;
		// notifyDataSetChanged rebinds every visible row, so the captured values are refreshed
		// after each swap.
		List<BusStop> list = this.list;
		BusStop busStop = list.get(position);
		final FavoriteOrderListAdapter adapter = this;
		
		// Inflate only when no recycled row is offered, and store the holder in the tag so later
		// binds skip the view lookups.
		if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_favorite_order, parent, false);

            FavoriteOrderListHolder holder = new FavoriteOrderListHolder(row);
            row.setTag(holder);
		}
		FavoriteOrderListHolder holder = (FavoriteOrderListHolder) row.getTag();
		
		holder.title.setText(busStop.getTitle());
		holder.busStopId.setText(busStop.getBusStopId());
		
		// swap with the previous item and persist the new order
		holder.upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against the first row; for example, with four stops, up on position 2
				// swaps positions 1 and 2.
				if (position > 0) {
					BusStop tmp = list.get(position - 1);
					list.set(position - 1, list.get(position));
					list.set(position, tmp);
					adapter.notifyDataSetChanged();
					saveCustomOrder();
				}
			}
		});
		
		// swap with the next item and persist the new order
		holder.downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against the last row, so down on position 3 of four does nothing.
				if (position < list.size() - 1) {
					BusStop tmp = list.get(position + 1);
					list.set(position + 1, list.get(position));
					list.set(position, tmp);
					adapter.notifyDataSetChanged();
					saveCustomOrder();
				}
			}
		});
		
		// Both visibilities are set explicitly because a recycled row may still carry the state of
		// another position; with a single stop, both buttons are hidden.
		if (position == 0) {
			holder.upButton.setVisibility(View.GONE);
		}
		else {
			holder.upButton.setVisibility(View.VISIBLE);
		}
		
		if (position == this.list.size() - 1) {
			holder.downButton.setVisibility(View.GONE);
		}
		else {
			holder.downButton.setVisibility(View.VISIBLE);
		}
		
		return row;
	}

	/**
	 * Writes the ids in their current order, for example stops A, B, C become "A,B,C"; an empty
	 * list stores an empty string.
	 */
	private void saveCustomOrder() {
		StringBuilder order = new StringBuilder();
		for (BusStop busStop : this.list) {
			// Adds a comma only between ids, never before the first one.
			if (order.length() > 0) {
				order.append(',');
			}
			order.append(busStop.getBusStopId());
		}
		Logger.debug("#: order saved: %s", order.toString());
		Preferences.setString(this.context, "pref_favorites_custom_order", order.toString());
	}
}
