/*
 * Binds a two-state toggle in a preference list row to a value stored through the item's
 * PreferenceListener. createView reads the current value from the listener into the preference
 * field and attaches a change handler. It then sets the on/off labels, the checked state and the
 * enabled flag. The handler writes back through the listener only when the new state differs from
 * the cached field.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.Logger;

public class TogglePreferenceItem extends PreferenceItem {
    private String textOn;
    private String textOff;

    /**
     * Last value read from or written to the listener; the change handler compares against it to
     * skip redundant writes.
     */
    private boolean preference;

    public TogglePreferenceItem(Context context, String title, String subTitle, boolean enabled, PreferenceItem dependentPrefItem, String textOn, String textOff, PreferenceListener listener) {
        super(context, title, subTitle, enabled, dependentPrefItem, listener);
        this.textOn = textOn;
        this.textOff = textOff;
    }

    @Override
    public void createView(final View view) {
        final ToggleButton prefControl = (ToggleButton) view.findViewById(R.id.toggle_button);

        // The listener's value is unboxed to boolean, so it must be a Boolean; a null here would
        // throw a NullPointerException.
        preference = (boolean) this.listener.getPreference();

        final TogglePreferenceItem item = this;
        prefControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The listener is attached before setChecked below, and preference already holds
                // that same value, so setting up the button never triggers a write.
                if (preference != isChecked) {
                    Logger.debug("#: value=%s", isChecked);
                    item.preference = isChecked;
                    // A failed write is only logged; the cached value and the button both keep the
                    // new state.
                    try {
                        listener.setPreference(isChecked, getDependentPreferenceItem());
                    } catch (Exception e) {
                        Logger.error("#: error setting preference: %s", e.getMessage());
                    }
                }
            }
        });

        prefControl.setTextOn(this.textOn);
        prefControl.setTextOff(this.textOff);

        prefControl.setChecked(preference);
        prefControl.setEnabled(enabled);
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_item_toggle;
    }

    @Override
    public int getPreferenceItemType() {
        return PREFERENCE_ITEM_TYPE_TOGGLE;
    }
}
