/*
 * Caches the views of one bus stop row, such as the title, stop id, road, distance and favorite
 * button. Each is found once by id and stored in a final field for reuse when the row is filled
 * again.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class BusStopListHolder {
  public final RelativeLayout panel;
  public final View rightRegion;
  public final TextView title;
  public final TextView busStopId;
  public final TextView road;
  public final TextView distance;
  public final View favoriteButton;

  public BusStopListHolder(View view) {
    // The row view must be a RelativeLayout for this assignment to succeed.
    panel = view.findViewById(R.id.row);
    rightRegion = view.findViewById(R.id.right_region);
    title = view.findViewById(R.id.bus_stop_title);
    busStopId = view.findViewById(R.id.bus_stop_id);
    road = view.findViewById(R.id.road);
    distance = view.findViewById(R.id.distance);
    favoriteButton = view.findViewById(R.id.favorite_button);
  }
}
