/*
 * Lets the user choose how bus stops are sorted: by distance, alphabetically or in a custom order.
 * Each choice is passed to a SortBusStopsListener, which also supplies the current order. The
 * radio listener is attached before the initial selection, so preselecting a button can also
 * report the order back to the listener. Distance is hidden when location tracking is off. The
 * define-order button opens DefineBusStopOrderDialog with the same listener and shows only for
 * custom order.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.preference.Preferences;

import java.util.List;

public class SortBusStopsDialog extends Dialog {

    private final SortBusStopsListener listener;

    public SortBusStopsDialog(final Context context, final SortBusStopsListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sort_bus_stops);

        // close button
        final ImageButton closeButton = findViewById(R.id.close_button);

        // buttons
        final Button defineOrderButton = findViewById(R.id.define_order_button);

        // radio group
        final RadioGroup sortOptions = findViewById(R.id.sort_options);
        // Each choice writes a sort key to the listener and shows the define-order button only for
        // "custom_order".
        sortOptions.setOnCheckedChangeListener((group, choice) -> {
            if (choice == R.id.sort_by_distance) {
                listener.setSortOrder("distance");
                defineOrderButton.setVisibility(View.GONE);
            } else if (choice == R.id.sort_by_alphabetical_order) {
                listener.setSortOrder("alphabetical_order");
                defineOrderButton.setVisibility(View.GONE);
            } else if (choice == R.id.sort_by_custom_order) {
                listener.setSortOrder("custom_order");
                defineOrderButton.setVisibility(View.VISIBLE);
            }
        });
        // Without location tracking, a stored "distance" or unknown key falls back to
        // alphabetical. Because the change listener is already set, checking that button also sets
        // the listener's order to "alphabetical_order" whenever the selection changes.
        if (!Preferences.isLocationTrackingEnabled(getContext())) {
            findViewById(R.id.sort_by_distance).setVisibility(View.GONE);
            switch (listener.getSortOrder()) {
                case "distance":
                    // distance is unavailable without location, fall through
                case "alphabetical_order":
                    sortOptions.check(R.id.sort_by_alphabetical_order);
                    break;
                case "custom_order":
                    sortOptions.check(R.id.sort_by_custom_order);
                    break;
                default:
                    sortOptions.check(R.id.sort_by_alphabetical_order);
            }
        } else {
            // With tracking on, an unknown key falls back to distance.
            switch (listener.getSortOrder()) {
                case "distance":
                    sortOptions.check(R.id.sort_by_distance);
                    break;
                case "alphabetical_order":
                    sortOptions.check(R.id.sort_by_alphabetical_order);
                    break;
                case "custom_order":
                    sortOptions.check(R.id.sort_by_custom_order);
                    break;
                default:
                    sortOptions.check(R.id.sort_by_distance);
            }
        }

        // bind listener
        closeButton.setOnClickListener(view -> dismiss());
        defineOrderButton.setOnClickListener(view -> {
            final DefineBusStopOrderDialog dialog = new DefineBusStopOrderDialog(getContext(), listener);
            dialog.show();
        });
    }

    /**
     * This dialog calls only getSortOrder and setSortOrder itself; the whole listener is handed on
     * to the order dialog.
     */
    public interface SortBusStopsListener {
        String getSortOrder();
        void setSortOrder(String sortBy);
        List<BusStop> getOrderedBusStops();
        void setCustomSortOrder(String order);
        String getCustomSortOrder();
    }

}
