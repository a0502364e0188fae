package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;

/**
 * The view holder for use in combination with BusArrivalOptionListAdapter to simplify and save on the use of findViewById.
 */
public class BusArrivalOptionListHolder {
    /**
     * These views are looked up once per inflated row. The adapter only touches button for options
     * that have a button resource.
     */
    public final RelativeLayout panel;
    public final TextView description;
    public final ImageButton button;

    public BusArrivalOptionListHolder(final View view) {
        this.panel = (RelativeLayout)view.findViewById(R.id.row);
        this.description = (TextView)view.findViewById(R.id.description);
        this.button = (ImageButton)view.findViewById(R.id.button);
    }
}
