/*
 * Shows a legend for the arrival display: a sample bus plate filled from one fixed service, plus
 * timing sections chosen to match the user's current preferences. The preferences are read in
 * onCreate, so the visible sections follow the settings in force when the dialog is created.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.views.BusPlate;

public class LegendDialog extends Dialog {
    public LegendDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_legend);

        // Sample bus service and bus plate
        BusService busService = DataMall.getBusService(getContext(), "25");
        BusPlate busPlate = (BusPlate) findViewById(R.id.bus_plate);
        if (busPlate != null) {
            busPlate.setBusService(busService, false, false);
        }

        // Set up close button
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> dismiss());

        // Timing section
        View temporaryLegendSection = findViewById(R.id.section_denote_scheduled_timings);
        View relativeTimingsSection = findViewById(R.id.section_relative_timings);
        View absoluteTimingsSection = findViewById(R.id.section_absolute_timings);
        if (Preferences.isDenoteScheduledTimings(getContext())) {
            temporaryLegendSection.setVisibility(View.VISIBLE);
        } else {
            temporaryLegendSection.setVisibility(View.GONE);
        }
        if (Preferences.isShowAbsoluteTimings(getContext())) {
            relativeTimingsSection.setVisibility(View.GONE);
            absoluteTimingsSection.setVisibility(View.VISIBLE);
        } else {
            relativeTimingsSection.setVisibility(View.VISIBLE);
            absoluteTimingsSection.setVisibility(View.GONE);
        }
    }
}
