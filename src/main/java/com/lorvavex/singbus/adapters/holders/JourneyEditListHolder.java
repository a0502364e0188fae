/*
 * Caches the views of one journey-edit row, found once by id when the row is inflated, so
 * JourneyEditListAdapter can rebind recycled rows without searching again.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.GridView;

public class JourneyEditListHolder {
	
	public TextView title;
	public TextView busStopId;
	public ImageView deleteButton;
	/**
	 * This is the app's own GridView from its util package.
	 */
	public GridView busServices;

	public JourneyEditListHolder(View view) {
		this.title = (TextView) view.findViewById(R.id.title);
		this.busStopId = (TextView) view.findViewById(R.id.bus_stop_id);
		this.deleteButton = (ImageView) view.findViewById(R.id.delete_button);
		this.busServices = (GridView) view.findViewById(R.id.bus_services);
	}

}
