/*
 * Lets the user pick services at one stop from a given list shown in a grid, and returns the
 * selection when Apply is tapped. The stop is looked up by ID at construction, and its favorite
 * title is preferred over its own title in the header. The grid's adapter tracks which services
 * are chosen.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.views.GridView;

import java.util.List;

public class SelectBusServicesDialog extends Dialog {

    public interface OnBusServicesSelectListener {
        void onBusServicesSelect(List<String> busServicesSelected);
    }

    /**
     * Created in onCreate; Apply reads the chosen service numbers from it.
     */
    private BusServicesSelectionListAdapter adapter;
    private final List<String> busServices;
    private final BusStop busStop;
    private final OnBusServicesSelectListener listener;

    public SelectBusServicesDialog(Context context, String busStopId, List<String> busServices, OnBusServicesSelectListener listener) {
        super(context);

        // Resolved once here. onCreate reads its ID and title, so the ID must match a known stop.
        this.busStop = DataMall.getBusStop(context, busStopId);
        this.busServices = busServices;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_bus_services);

        // Bus stop title
        Favorite favorite = Preferences.getFavorite(getContext(), busStop.getBusStopId());
        TextView busStopTitleTextView = (TextView) findViewById(R.id.bus_stop_title);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        // A stored favorite with a non-null title wins; otherwise the stop's own title is shown.
        busStopTitleTextView.setText(favorite != null && favorite.getTitle() != null ? favorite.getTitle() : busStop.getTitle());
        closeButton.setOnClickListener(view -> dismiss());

        // Grid view
        GridView gridView = (GridView) findViewById(R.id.bus_service_selection);
        Button applyButton = (Button) findViewById(R.id.apply_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        // Set adapter
        adapter = new BusServicesSelectionListAdapter(getContext(), busStop.getBusStopId(), busServices);
        gridView.setAdapter(adapter);

        // Set button listener
        applyButton.setOnClickListener(view -> {
            // The dialog is dismissed first, then the listener, if not null, receives the selected
            // service numbers. Cancel and close return nothing.
            dismiss();

            if (listener != null) {
                listener.onBusServicesSelect(adapter.getSelectedBusServiceNumbers());
            }
        });
        cancelButton.setOnClickListener(view -> dismiss());
    }


}
