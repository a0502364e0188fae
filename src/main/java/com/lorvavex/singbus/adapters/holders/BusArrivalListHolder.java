/*
 * Holds references to the child views of one arrival row, looked up once in the constructor so
 * callers can fill them in without searching the row again. Each of the three upcoming buses
 * (next, subsequent, third) has its own arrival text and its own vehicle type, feature and
 * scheduled images. The row also has a service plate, an action row, a timings area, a message
 * text and a non-operating services view. All fields are final, so the constructor is the only
 * place they are set.
 */
package com.lorvavex.singbus.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.views.BusPlate;
import com.lorvavex.singbus.views.NonOperatingServicesView;

public class BusArrivalListHolder {
  public final View panel;
  public final BusPlate serviceNumberPanel;
  public final TextView nextBusArrivalPanel;
  public final ImageView nextBusVehicleTypeImage;
  public final ImageView nextBusFeaturePanel;
  public final ImageView nextBusScheduledImage;
  public final View thirdBusTiming;
  public final TextView subsequentBusArrivalPanel;
  public final ImageView subsequentBusVehicleTypeImage;
  public final ImageView subsequentBusFeaturePanel;
  public final ImageView subsequentBusScheduledImage;
  public final TextView thirdBusArrivalPanel;
  public final ImageView thirdBusVehicleTypeImage;
  public final ImageView thirdBusFeaturePanel;
  public final ImageView thirdBusScheduledImage;
  public final View actionPanel;
  public final TextView actionMessage;
  public final View timingsPanel;
  public final TextView messagePanel;
  public final NonOperatingServicesView nonOperatingServicesView;

  /**
   * Each lookup searches the tree under the given view. An id absent from the inflated layout
   * leaves its field null, and a view of another type throws ClassCastException at the assignment.
   */
  public BusArrivalListHolder(View view) {
    panel = view.findViewById(R.id.row);
    serviceNumberPanel = view.findViewById(R.id.service_number);
    nextBusArrivalPanel = view.findViewById(R.id.next_bus_arrival);
    nextBusVehicleTypeImage = view.findViewById(R.id.next_bus_vehicle_type);
    nextBusFeaturePanel = view.findViewById(R.id.next_bus_feature);
    nextBusScheduledImage = view.findViewById(R.id.next_bus_scheduled);
    subsequentBusArrivalPanel = view.findViewById(R.id.subsequent_bus_arrival);
    subsequentBusVehicleTypeImage = view.findViewById(R.id.subsequent_bus_vehicle_type);
    subsequentBusFeaturePanel = view.findViewById(R.id.subsequent_bus_feature);
    subsequentBusScheduledImage = view.findViewById(R.id.subsequent_bus_scheduled);
    thirdBusArrivalPanel = view.findViewById(R.id.third_bus_arrival);
    thirdBusVehicleTypeImage = view.findViewById(R.id.third_bus_vehicle_type);
    thirdBusFeaturePanel = view.findViewById(R.id.third_bus_feature);
    thirdBusScheduledImage = view.findViewById(R.id.third_bus_scheduled);
    thirdBusTiming = view.findViewById(R.id.third_bus_timing);
    // This uses the same id as panel, so both fields hold the same view, and changing the
    // visibility or listener of one affects the other.
    actionPanel = view.findViewById(R.id.row);
    actionMessage = view.findViewById(R.id.action);
    timingsPanel = view.findViewById(R.id.timings);
    messagePanel = view.findViewById(R.id.warning_message);
    nonOperatingServicesView = view.findViewById(R.id.non_operating_services);
  }
}
