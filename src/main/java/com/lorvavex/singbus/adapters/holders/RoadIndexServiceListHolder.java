/*
 * Holds the one service number text view of a road index service entry.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class RoadIndexServiceListHolder {
  public final TextView serviceNumber;

  public RoadIndexServiceListHolder(View view) {
    serviceNumber = view.findViewById(R.id.service_number);
  }
}
