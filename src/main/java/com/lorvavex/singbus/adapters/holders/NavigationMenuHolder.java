package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.singbus.R;

/**
 * One drawer row. It is built for every row type, so fields whose view the type's layout lacks are
 * null and are not read for that type.
 */
public class NavigationMenuHolder {
  public final View panel;
  public final TextView title;
  public final View homeIcon;
  public final View newIcon;

  public NavigationMenuHolder(View view) {
    panel = view.findViewById(R.id.panel);
    title = view.findViewById(R.id.title);
    homeIcon = view.findViewById(R.id.home_icon);
    newIcon = view.findViewById(R.id.new_icon);
  }
}
