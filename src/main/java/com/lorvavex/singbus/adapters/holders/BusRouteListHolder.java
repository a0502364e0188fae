/*
 * Binds the views of one route list row according to its display type. A road heading binds only
 * its road text. A bus stop row binds its panel, distance, id, title, details area, services grid,
 * schedule and arrival buttons, and other-services label. Any other type leaves every field null.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusRouteDisplayInfo;
import com.lorvavex.singbus.views.GridView;

public class BusRouteListHolder {
  public TextView road;
  public View busStopPanel;
  public TextView distance;
  public TextView busStopID;
  public TextView busStopTitle;
  public View busStopDetailsView;
  /**
   * This GridView is the app's own view class from the views package, not the platform widget.
   */
  public GridView busServicesView;
  public Button scheduleButton;
  public Button arrivalButton;
  public TextView otherServicesLabel;

  public BusRouteListHolder(View view, int displayType) {
    switch (displayType) {
      case BusRouteDisplayInfo.ROAD:
        road = view.findViewById(R.id.road);
        break;

      case BusRouteDisplayInfo.BUS_STOP:
        busStopPanel = view.findViewById(R.id.bus_stop_panel);
        distance = view.findViewById(R.id.distance);
        busStopID = view.findViewById(R.id.bus_stop_id);
        busStopTitle = view.findViewById(R.id.bus_stop_title);
        busStopDetailsView = view.findViewById(R.id.bus_stop_details);
        busServicesView = view.findViewById(R.id.bus_services);
        scheduleButton = view.findViewById(R.id.button_schedule);
        arrivalButton = view.findViewById(R.id.button_arrival);
        otherServicesLabel = view.findViewById(R.id.other_services);
        break;
    }
  }
}
