/*
 * Holds the road name text and the grid of its bus services for one road index row. This grid is
 * the platform GridView, not the app's own.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class RoadIndexListHolder {
  public final GridView busServices;
  public final TextView road;

  public RoadIndexListHolder(View view) {
    busServices = view.findViewById(R.id.bus_services);
    road = view.findViewById(R.id.road);
  }
}
