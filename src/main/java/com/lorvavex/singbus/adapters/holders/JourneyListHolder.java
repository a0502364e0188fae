/*
 * Holds the views of one stop in a journey: title and stop id, a nested ListView of arrival
 * timings, a more button, title and arrival panels, a spacer and a no-service message view. It has
 * the same layout fields as the favorite card holder, minus the toggle button and service
 * selection panel.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class JourneyListHolder {
  public final TextView title;
  public final TextView busStopId;
  public final ListView arrivalTimings;
  public final ImageButton moreButton;
  public final View titlePanel;
  public final View arrivalPanel;
  public final View spacer;
  public final View noBusServiceMessage;

  public JourneyListHolder(View view) {
    title = view.findViewById(R.id.title);
    busStopId = view.findViewById(R.id.bus_stop_id);
    arrivalTimings = view.findViewById(R.id.arrival);
    titlePanel = view.findViewById(R.id.title_panel);
    arrivalPanel = view.findViewById(R.id.arrival_panel);
    moreButton = view.findViewById(R.id.more_button);
    spacer = view.findViewById(R.id.spacer);
    noBusServiceMessage = view.findViewById(R.id.no_bus_service_message);
  }
}
