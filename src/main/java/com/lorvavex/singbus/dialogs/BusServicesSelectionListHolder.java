/*
 * Caches the bus plate and the checkmark image of one selection row, so the adapter looks them up
 * only when the row is inflated.
 */
package com.lorvavex.singbus.dialogs;

import android.view.View;
import android.widget.ImageView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.views.BusPlate;

public class BusServicesSelectionListHolder {


    public final BusPlate serviceNumberPlate;

    public final ImageView selection;

    public BusServicesSelectionListHolder(View view) {
        this.serviceNumberPlate = view.findViewById(R.id.service_number);
        this.selection = view.findViewById(R.id.checkbox);
    }
}
