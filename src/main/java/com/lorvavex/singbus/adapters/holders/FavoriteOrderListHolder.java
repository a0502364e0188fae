/*
 * Holds the title, stop id, and up and down buttons of one row in the favorites reordering list,
 * each looked up once by id.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class FavoriteOrderListHolder {
  public final TextView title;
  public final TextView busStopId;
  public final ImageButton upButton;
  public final ImageButton downButton;

  public FavoriteOrderListHolder(View view) {
    title = view.findViewById(R.id.title);
    busStopId = view.findViewById(R.id.bus_stop_id);
    upButton = view.findViewById(R.id.up_button);
    downButton = view.findViewById(R.id.down_button);
  }
}
