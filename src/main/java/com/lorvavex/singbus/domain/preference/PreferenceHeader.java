/*
 * A section heading row in the settings list. It carries only a title and an optional advanced
 * flag, supplies its layout and type code, and has no listener, description or dependent item.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.view.View;

import com.lorvavex.singbus.R;

public class PreferenceHeader extends PreferenceItem {

    public PreferenceHeader(Context context, String title) {
        super(context, title, null, null, null);
    }

    public PreferenceHeader(Context context, String title, boolean advanced) {
        super(context, title, null, advanced, null, null);
    }


    // Implementing PreferenceItem abstract methods

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_header;
    }

    @Override
    public int getPreferenceItemType() {
        return PREFERENCE_ITEM_TYPE_HEADER;
    }

    /**
     * A heading has no controls to wire, so binding does nothing.
     */
    @Override
    public void createView(View view) {
        // do nothing
    }
}
