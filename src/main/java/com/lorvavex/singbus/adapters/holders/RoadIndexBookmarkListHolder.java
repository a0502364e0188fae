/*
 * Holds the single text view that shows a letter bookmark in the road index.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class RoadIndexBookmarkListHolder {
  public final TextView letter;

  public RoadIndexBookmarkListHolder(View view) {
    letter = view.findViewById(R.id.bookmark);
  }
}
