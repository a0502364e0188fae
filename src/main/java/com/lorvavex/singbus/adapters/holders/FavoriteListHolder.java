/*
 * Holds the views of one favorite bus stop card: its title and stop id, a nested list of arrival
 * timings, toggle and more buttons, the title, arrival and service selection panels, and a spacer.
 * Each is found once by id and kept in a final field.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class FavoriteListHolder {
  public final TextView title;
  public final TextView busStopId;
  public final ListView arrivalTimings;
  public final ImageButton toggleButton;
  public final ImageButton moreButton;
  public final View titlePanel;
  public final View arrivalPanel;
  public final View selectServicesPanel;
  public final View spacer;

  public FavoriteListHolder(View view) {
    title = view.findViewById(R.id.title);
    busStopId = view.findViewById(R.id.bus_stop_id);
    // The arrival id resolves to a ListView, so each card holds its own list of timings rather
    // than single text views.
    arrivalTimings = view.findViewById(R.id.arrival);
    toggleButton = view.findViewById(R.id.toggle_button);
    moreButton = view.findViewById(R.id.more_button);
    titlePanel = view.findViewById(R.id.title_panel);
    arrivalPanel = view.findViewById(R.id.arrival_panel);
    selectServicesPanel = view.findViewById(R.id.select_services_panel);
    spacer = view.findViewById(R.id.spacer);
  }
}
