/*
 * Holds the row panel, description text and image button of one popup option entry, each found
 * once by id.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class PopupOptionListHolder {
  public final RelativeLayout panel;
  public final TextView description;
  public final ImageButton button;

  public PopupOptionListHolder(View view) {
    // The row view must be a RelativeLayout for this assignment to succeed.
    panel = view.findViewById(R.id.row);
    description = view.findViewById(R.id.description);
    button = view.findViewById(R.id.button);
  }
}
