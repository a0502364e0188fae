/*
 * Holds the single name text view of a journey selection row.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class JourneySelectionListHolder {
  public final TextView name;

  public JourneySelectionListHolder(View view) {
    // The explicit cast throws ClassCastException if journey_name is not a TextView.
    name = (TextView) view.findViewById(R.id.journey_name);
  }
}
