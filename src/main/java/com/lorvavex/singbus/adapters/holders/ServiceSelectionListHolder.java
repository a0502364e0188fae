/*
 * Caches the service plate and checkmark views of one service-selection row, looked up once at
 * inflation and kept in the row tag by ServiceSelectionListAdapter.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.controls.BusPlate;

public class ServiceSelectionListHolder {
	
	public BusPlate serviceNumber;
	public ImageView checkbox;

	public ServiceSelectionListHolder(View view) {
		this.serviceNumber = (BusPlate) view.findViewById(R.id.service_number);
		this.checkbox = (ImageView) view.findViewById(R.id.checkbox);
	}

}
