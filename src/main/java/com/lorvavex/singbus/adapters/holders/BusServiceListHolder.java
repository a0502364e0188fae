/*
 * Caches the views of one bus service row: its plate, two direction texts, and left and right loop
 * arrow images, all found once in the constructor and kept in final fields.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.views.BusPlate;

public class BusServiceListHolder {
  public final RelativeLayout panel;
  public final BusPlate serviceNumberPanel;
  public final TextView direction1;
  public final TextView direction2;
  public final ImageView leftArrowLoop;
  public final ImageView rightArrowLoop;

  public BusServiceListHolder(View view) {
    // The row is assigned to a RelativeLayout field, so it must be one or this assignment throws
    // ClassCastException.
    panel = view.findViewById(R.id.row);
    serviceNumberPanel = view.findViewById(R.id.service_number);
    direction1 = view.findViewById(R.id.direction1);
    direction2 = view.findViewById(R.id.direction2);
    leftArrowLoop = view.findViewById(R.id.arrow_loop_left);
    rightArrowLoop = view.findViewById(R.id.arrow_loop_right);
  }
}
