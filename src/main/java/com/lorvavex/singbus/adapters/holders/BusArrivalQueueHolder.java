package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.views.BusPlate;
import com.lorvavex.singbus.views.NonOperatingServicesView;

/**
 * One holder class serves several row layouts. The view type decides which fields are looked up,
 * and every field not bound for that type stays null.
 */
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

  public BusArrivalQueueHolder(View view, int viewType) {
    // Types 2 and 8 both bind only label, and types 6 and 7 both bind the action row. A type with
    // no case binds nothing.
    switch (viewType) {
      case 1: // Arrival entry
        servicePlate = view.findViewById(R.id.service_number);
        nextBusArrivalPanel = view.findViewById(R.id.next_bus_arrival);
        loadImage = view.findViewById(R.id.load);
        nextBusVehicleTypeImage = view.findViewById(R.id.next_bus_vehicle_type);
        nextBusFeaturePanel = view.findViewById(R.id.next_bus_feature);
        nextBusScheduledImage = view.findViewById(R.id.next_bus_scheduled);
        bar = view.findViewById(R.id.bar);
        node = view.findViewById(R.id.node);
        break;

      case 2:
      case 8:
        label = view.findViewById(R.id.label);
        break;

      case 3: // Service Number entry
        // Fixed at four BusPlate slots, so callers must index only 0 to 3.
        serviceNumberPanels = new BusPlate[4];
        serviceNumberPanels[0] = view.findViewById(R.id.service_number1);
        serviceNumberPanels[1] = view.findViewById(R.id.service_number2);
        serviceNumberPanels[2] = view.findViewById(R.id.service_number3);
        serviceNumberPanels[3] = view.findViewById(R.id.service_number4);
        break;

      case 4:
        bar = view.findViewById(R.id.bar);
        node = view.findViewById(R.id.node);
        text = view.findViewById(R.id.text);
        break;

      case 5:
        panel = view.findViewById(R.id.row);
        break;

      case 6:
      case 7:
        actionPanel = view.findViewById(R.id.row);
        actionMessage = view.findViewById(R.id.action);
        break;

      case 9: // Non-operating service
        nonOperatingServicesView = view.findViewById(R.id.non_operating_services);
        break;
    }
  }
}
