/*
 * Lets the user choose which of three buttons (view, filter, refresh) the arrival screen shows.
 * The checkboxes start from the stored preferences. Apply writes all three back, closes the dialog
 * and then runs the optional onApplied callback; Cancel closes without saving.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.preference.Preferences;

public class SelectButtonsDialog extends Dialog {

    /**
     * May be null; it runs only after all three preferences are written and the dialog is
     * dismissed.
     */
    private final Runnable onApplied;

    public SelectButtonsDialog(final Context context, final Runnable onApplied) {
        super(context);
        this.onApplied = onApplied;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_buttons);

        final CheckBox showViewButton = findViewById(R.id.show_view_button);
        final CheckBox showFilterButton = findViewById(R.id.show_filter_button);
        final CheckBox showRefreshButton = findViewById(R.id.show_refresh_button);
        final Button applyButton = findViewById(R.id.apply_button);
        final Button cancelButton = findViewById(R.id.cancel_button);

        showViewButton.setChecked(Preferences.isShowViewButtonInArrival(getContext()));
        showFilterButton.setChecked(Preferences.isShowFilterButtonInArrival(getContext()));
        showRefreshButton.setChecked(Preferences.isShowRefreshButtonInArrival(getContext()));

        applyButton.setOnClickListener(view -> {
            Preferences.setShowViewButtonInArrival(getContext(), showViewButton.isChecked());
            Preferences.setShowFilterButtonInArrival(getContext(), showFilterButton.isChecked());
            Preferences.setShowRefreshButtonInArrival(getContext(), showRefreshButton.isChecked());

            dismiss();
            if (onApplied != null) {
                onApplied.run();
            }
        });

        cancelButton.setOnClickListener(view -> dismiss());
    }

}
