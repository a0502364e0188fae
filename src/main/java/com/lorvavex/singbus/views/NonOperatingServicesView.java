/*
 * Shows services that are not running as a grid plus a status line, inflated from
 * view_no_operating_services. setNonOperatingBusServices builds a fresh grid adapter from the list
 * and the select listener on each call. Of the arrival adapter passed in, it reads only the error
 * and estimation flags, to choose the message. Every constructor inflates the layout, so the grid
 * and message views exist by the time the setter runs.
 */
package com.lorvavex.singbus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusArrivalBaseAdapter;
import com.lorvavex.singbus.adapters.BusArrivalNonOperatingListAdapter;
import com.lorvavex.singbus.domain.arrival.BusServiceDisplayInfo;

import java.util.List;

public class NonOperatingServicesView extends RelativeLayout {

    /**
     * Saved at construction for the inflater in createView and for the string lookups.
     */
    private final Context context;

    public NonOperatingServicesView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public NonOperatingServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public NonOperatingServicesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        createView();
    }

    public void setNonOperatingBusServices(List<BusServiceDisplayInfo> nonOperatingServices, BusArrivalBaseAdapter adapter
            , BusArrivalNonOperatingListAdapter.OnBusServiceDisplayInfoSelectListener onBusServiceSelectListener, String message) {
        int nonOperatingServicesCount = nonOperatingServices.size();

        // The type resolves to this package's GridView, which expands to its full height under
        // WRAP_CONTENT.
        GridView nonOperatingServicesGridView = findViewById(R.id.non_operating_services_grid);
        BusArrivalNonOperatingListAdapter browseNamesAdapter =
                new BusArrivalNonOperatingListAdapter(context, nonOperatingServices, onBusServiceSelectListener);
        nonOperatingServicesGridView.setAdapter(browseNamesAdapter);

        TextView messageTextView = findViewById(R.id.message);
        // Message precedence: an explicit message comes first, then an error on the arrival
        // adapter, then text chosen by whether estimates exist.
        if (message != null) {
            // The caller's message is inserted into the label_n format rather than shown raw.
            String displayMessage = String.format(getContext().getString(R.string.label_n), message);
            messageTextView.setText(displayMessage);
        } else if (adapter.hasError()) {
            // A network error gets its own text; any other error gets the generic one.
            if (adapter.hasNetworkError()) {
                messageTextView.setText(context.getString(R.string.msg_est_unavailable_due_to_network_error));
            } else {
                messageTextView.setText(context.getString(R.string.msg_est_unavailable_due_to_error));
            }
        } else {
            if (adapter.hasEstimation()) {
                // For example, three services give the plural message, while one or zero give the
                // singular.
                messageTextView.setText(nonOperatingServices.size() > 1
                        ? context.getString(R.string.msg_non_operating_services)
                        : context.getString(R.string.msg_non_operating_service));
            } else {
                // Without any estimation, the combined not-in-operation-or-no-estimate message is
                // used whatever the list size.
                messageTextView.setText(context.getString(R.string.msg_all_services_not_in_operation_or_no_est));
            }
        }
    }

    public void createView() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_no_operating_services, this);
    }
}
