package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.controls.BusPlate;

/**
 * The view holder for use in combination with BusServiceSelectionListAdapter to simplify and save on the use of findViewById.
 */
public class BusServiceSelectionListHolder {
    public final BusPlate serviceNumberPlate;
    public final ImageView selection;

    public BusServiceSelectionListHolder(final View view) {
        // These views are looked up once per inflated row and reused for every position bound to
        // it.
        this.serviceNumberPlate = (BusPlate)view.findViewById(R.id.service_number);
        this.selection = (ImageView)view.findViewById(R.id.checkbox);
    }
}
