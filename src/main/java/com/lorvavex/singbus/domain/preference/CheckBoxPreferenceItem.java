/*
 * Shows one boolean preference as a check box row. createView loads the value from the listener
 * and hands user changes back to it, together with the dependent item so the listener can update a
 * related row. The cached field stops the programmatic setChecked from being written back as if it
 * were a user change.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.Logger;

public class CheckBoxPreferenceItem extends PreferenceItem {
    /**
     * The last value known to the row. It starts true and is overwritten from the listener on
     * every bind.
     */
    private boolean preference;

    public CheckBoxPreferenceItem(Context context, String title, PreferenceListener listener) {
        super(context, title, null, null, listener);
        this.preference = true;
    }

    public CheckBoxPreferenceItem(Context context, String title, String description, PreferenceListener listener) {
        super(context, title, description, null, listener);
        this.preference = true;
    }

    public CheckBoxPreferenceItem(Context context, String title, String description, PreferenceItem dependentPreferenceItem, PreferenceListener listener) {
        super(context, title, description, dependentPreferenceItem, listener);
        this.preference = true;
    }

    public CheckBoxPreferenceItem(Context context, String title, boolean advanced, PreferenceListener listener) {
        this(context, title, null, advanced, null, listener);
    }

    public CheckBoxPreferenceItem(Context context, String title, String description, boolean advanced, PreferenceListener listener) {
        this(context, title, description, advanced, null, listener);
    }

    public CheckBoxPreferenceItem(Context context, String title, String description, boolean advanced, PreferenceItem dependentPreferenceItem, PreferenceListener listener) {
        super(context, title, description, advanced, dependentPreferenceItem, listener);
        this.preference = true;
    }


    // Implementing PreferenceItem abstract methods
    @Override
    public int getPreferenceItemType() {
        return PREFERENCE_ITEM_TYPE_CHECKBOX;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_item_checkbox;
    }


    @Override
    public void createView(View view) {
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The change listener also fires for programmatic setChecked calls. Comparing with the
            // cached value skips calls that change nothing.
            if (preference != isChecked) {
                Logger.debug("#: value=%s", (isChecked ? true : false));
                preference = isChecked;
                try {
                    // If the listener throws, the error is logged, but the check box and the
                    // cached value keep the new state.
                    listener.setPreference(isChecked, getDependentPreferenceItem());
                } catch (Exception e) {
                    Logger.error("#: error setting preference: %s", e.getMessage());
                }
            }
        });
        // The assignment runs before setChecked, so the callback sees equal values and writes
        // nothing back. A null from the listener throws when unboxed.
        checkBox.setChecked(preference = (boolean) listener.getPreference());
        // Uses the base class's enabled flag, which applies only when the row is bound.
        checkBox.setEnabled(enabled);
    }

}
