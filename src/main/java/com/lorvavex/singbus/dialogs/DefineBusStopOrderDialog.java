/*
 * Shows the listener's bus stops, in their current order, in a list driven by
 * BusStopOrderListAdapter. The adapter also gets the listener, so reordering goes through the
 * listener rather than this dialog. The close button is the only control here, and it just
 * dismisses.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusStopOrderListAdapter;

public class DefineBusStopOrderDialog extends Dialog {

    private final SortBusStopsDialog.SortBusStopsListener listener;

    public DefineBusStopOrderDialog(Context context, SortBusStopsDialog.SortBusStopsListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_define_order);

        ImageButton closeButton = findViewById(R.id.close_button);
        ListView listView = findViewById(R.id.order_list);

        closeButton.setOnClickListener( (v) -> dismiss() );

        BusStopOrderListAdapter adapter = new BusStopOrderListAdapter(getContext(), listener);
        // The stop list is read from the listener once, when the dialog is built.
        adapter.setBusStopList(listener.getOrderedBusStops());
        listView.setAdapter(adapter);

    }
}
