/*
 * Binds only the child views that one kind of queue row has, chosen by the display type passed to
 * the constructor, so one holder class serves every row layout of the arrival queue. Fields the
 * given type does not use are never assigned and stay null. Code reading the holder must therefore
 * check the same type before it touches a field.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.arrival.BusArrivalQueueDisplayInfo;
import com.lorvavex.singbus.views.BusPlate;
import com.lorvavex.singbus.views.NonOperatingServicesView;

public class BusArrivalQueueHolder {
  public View node;
  public View bar;
  public TextView text;
  public View panel;
  public BusPlate[] serviceNumberPanels;
  public TextView label;
  public ImageView loadImage;
  public BusPlate servicePlate;
  public TextView nextBusArrivalPanel;
  public ImageView nextBusVehicleTypeImage;
  public ImageView nextBusFeaturePanel;
  public ImageView nextBusScheduledImage;
  public View actionPanel;
  public TextView actionMessage;
  public NonOperatingServicesView nonOperatingServicesView;

  /**
   * displayType must match the layout that view was inflated from. Otherwise lookups for ids that
   * layout lacks return null, or a view is cast to the wrong type.
   */
  public BusArrivalQueueHolder(View view, int displayType) {
    // Label and warning both bind only label, and the two action types both bind the action row. A
    // type with no case binds nothing.
    switch (displayType) {
      // An arrival entry shares bar and node with the services-between row, so code that draws the
      // connecting line can use the same two fields for both types.
      case BusArrivalQueueDisplayInfo.TYPE_QUEUE: // Arrival entry
        servicePlate = view.findViewById(R.id.service_number);
        nextBusArrivalPanel = view.findViewById(R.id.next_bus_arrival);
        loadImage = view.findViewById(R.id.load);
        nextBusVehicleTypeImage = view.findViewById(R.id.next_bus_vehicle_type);
        nextBusFeaturePanel = view.findViewById(R.id.next_bus_feature);
        nextBusScheduledImage = view.findViewById(R.id.next_bus_scheduled);
        bar = view.findViewById(R.id.bar);
        node = view.findViewById(R.id.node);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_LABEL:
      case BusArrivalQueueDisplayInfo.TYPE_WARNING:
        label = view.findViewById(R.id.label);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_SERVICES: // Service Number entry
        // The array always has length four, with index 0 through 3 matching service_number1
        // through service_number4 in that order.
        serviceNumberPanels = new BusPlate[4];
        serviceNumberPanels[0] = view.findViewById(R.id.service_number1);
        serviceNumberPanels[1] = view.findViewById(R.id.service_number2);
        serviceNumberPanels[2] = view.findViewById(R.id.service_number3);
        serviceNumberPanels[3] = view.findViewById(R.id.service_number4);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_SERVICES_BETWEEN:
        bar = view.findViewById(R.id.bar);
        node = view.findViewById(R.id.node);
        text = view.findViewById(R.id.text);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_SPACER:
        // A spacer binds only its row view.
        panel = view.findViewById(R.id.row);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_ACTION_EXPAND:
      case BusArrivalQueueDisplayInfo.TYPE_ACTION_COLLAPSE:
        actionPanel = view.findViewById(R.id.row);
        actionMessage = view.findViewById(R.id.action);
        break;

      case BusArrivalQueueDisplayInfo.TYPE_NON_OPERATION: // Non-operating service
        nonOperatingServicesView = view.findViewById(R.id.non_operating_services);
        break;
    }
  }
}
