/*
 * Supplies Google Maps marker info windows; getInfoWindow returns null so the map keeps its
 * default frame and fills it from getInfoContents. Markers tagged with a BusStop show the services
 * at that stop, with the text cached per stop ID for the adapter's lifetime. Any other marker's
 * tag is used as a String title, with a null tag shown as an empty title.
 */
package com.lorvavex.singbus.adapters;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusStop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class BusStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final SingBusActivity activity;
    private final Map<String, String> cache;

    public BusStopInfoWindowAdapter(SingBusActivity activity) {
        this.activity = activity;
        this.cache = new HashMap<>();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v;
        // instanceof is false for a null tag, so untagged markers take the title branch.
        if (marker.getTag() instanceof BusStop) {
            v = activity.getLayoutInflater().inflate(R.layout.infocontent_journey_tracker, null);
            BusStop busStop = (BusStop) marker.getTag();

            if (busStop != null) {
                TextView label = v.findViewById(R.id.bus_services_label);
                TextView busServices = v.findViewById(R.id.bus_services);

                String busServicesAsText;

                // Entries are never removed, so a stop keeps the services text computed the first
                // time its window opened.
                if (cache.containsKey(busStop.getBusStopId())) {
                    busServicesAsText = cache.get(busStop.getBusStopId());
                } else {
                    busServicesAsText = busStop.getBusServicesAsText(activity);
                    cache.put(busStop.getBusStopId(), busServicesAsText);
                }

                // Text containing a comma or slash is treated as listing several services and gets
                // the plural label.
                label.setText(busServicesAsText.contains(",") || busServicesAsText.contains("/") ? activity.getString(R.string.label_bus_services) : activity.getString(R.string.label_bus_service));
                busServices.setText(busServicesAsText);
            }
        } else {
            v = activity.getLayoutInflater().inflate(R.layout.infocontent_title_only, null);
            String title = (String) marker.getTag();

            if (title == null) {
                title = "";
            }

            ((TextView) v.findViewById(R.id.title)).setText(title);
        }

        return v;
    }

}
