/*
 * Holds the views of a route summary row. One constructor serves a row carrying only the operator
 * image, and the other serves a terminal or region row. Fields the chosen constructor does not set
 * stay null.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class BusRouteSummaryListHolder {
  public ImageView busOperator;
  public TextView region;
  public TextView subregion;
  public View road;
  public View topPadding;
  public TextView terminal;
  public View bottomPadding;
  public TextView schedule;
  public TextView distance;

  public BusRouteSummaryListHolder(View view) {
    busOperator = view.findViewById(R.id.bus_operator);
  }

  public BusRouteSummaryListHolder(View view, boolean isTerminal) {
    if (isTerminal) {
      terminal = view.findViewById(R.id.terminal);
      bottomPadding = view.findViewById(R.id.bottom_padding);
      schedule = view.findViewById(R.id.schedule);
      distance = view.findViewById(R.id.distance);
    } else {
      region = view.findViewById(R.id.region);
      subregion = view.findViewById(R.id.subregion);
      road = view.findViewById(R.id.road);
    }
    // topPadding is bound for both terminal and non-terminal rows.
    topPadding = view.findViewById(R.id.top_padding);
  }
}
