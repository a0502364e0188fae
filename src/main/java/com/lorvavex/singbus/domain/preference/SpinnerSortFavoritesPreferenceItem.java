/*
 * Preference row that offers the favorites sort options in a spinner, with a button for defining a
 * custom bus stop order that shows only while the last option is selected. createView binds
 * everything: it installs a recoloring adapter, reads the stored index from the listener, attaches
 * the selection handler, then selects that index. The preference field holds the current index.
 * The handler compares each selection against it and, on a change, toggles the button and passes
 * the new index to the listener. The button opens a dialog that reads and writes Preferences
 * directly.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.dialogs.DefineBusStopOrderDialog;
import com.lorvavex.singbus.dialogs.SortBusStopsDialog;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.util.Logger;

import java.util.List;

public class SpinnerSortFavoritesPreferenceItem extends PreferenceItem {
    /**
     * Spinner labels; the last index always means custom order.
     */
    private final String[] options;
    /**
     * Assigned in createView, and visible only while the last option is selected.
     */
    private Button defineOrderButton;
    /**
     * Index of the selected option. It is seeded from the listener, and each selection is compared
     * against it, so reselecting the same index does nothing.
     */
    private int preference;

    public SpinnerSortFavoritesPreferenceItem(Context context, String title, String description, String[] options, PreferenceListener listener) {
        super(context, title, description, null, listener);
        this.options = options;
    }

    public SpinnerSortFavoritesPreferenceItem(Context context, String title, String description, boolean advanced, String[] options, PreferenceListener listener) {
        super(context, title, description, advanced, null, listener);
        this.options = options;
    }

    @Override
    public void createView(View view) {
        final Context context = getContext();
        final Spinner spinner = view.findViewById(R.id.spinner);
        defineOrderButton = view.findViewById(R.id.define_order_button);
        Logger.debug("#: spinner: %s", spinner);
        Logger.debug("#: defineorderbutton: %s", defineOrderButton);

        // Both the closed view and the drop-down rows are recolored on every render, so the text
        // looks dimmed while the spinner is disabled. The row layout's view must be a TextView for
        // the casts to succeed.
        spinner.setAdapter(new ArrayAdapter<String>(this.context,
                R.layout.list_spinner,
                options){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (spinner.isEnabled()) {
                    ((TextView) view).setTextColor(Color.parseColor("#555555"));
                }
                else {
                    ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (spinner.isEnabled()) {
                    ((TextView) view).setTextColor(Color.parseColor("#555555"));
                }
                else {
                    ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
                }
                return view;
            }
        });

        // The listener's stored value is cast to an int and used as an index into options.
        preference = (int) listener.getPreference();
        // Captured so the anonymous selection listener can update this item's fields.
        final SpinnerSortFavoritesPreferenceItem item = this;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String value = options[position];
                // Positions equal to the stored one are skipped. This keeps the setSelection call
                // below, which uses the same index, from writing the value back.
                if (item.preference != position) {
                    Logger.debug("#: value=%s", value);
                    item.preference = position;
                    try {
                        // The last index means custom order. For example, with three options,
                        // position 2 shows the button while 0 or 1 hide it.
                        if (position == item.options.length-1) {
                            defineOrderButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            defineOrderButton.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e) {
                        Logger.error(e);
                    }
                    try {
                        // The preference field is already updated before this call, so if the
                        // listener throws, the error is only logged and the new index stays in
                        // place.
                        item.listener.setPreference(position, item.getDependentPreferenceItem());
                    }
                    catch (Exception e) {
                        Logger.error("#: error setting preference: %s", e.getMessage());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called after the handler is attached; the equality check in the handler keeps this from
        // triggering a redundant write.
        spinner.setSelection(preference);

        // the last option is the custom order, which can be defined via the button
        if (preference == options.length-1) {
            defineOrderButton.setVisibility(View.VISIBLE);
        }
        else {
            defineOrderButton.setVisibility(View.GONE);
        }

        // Each click builds a new dialog. Its listener reads and writes the sort settings through
        // Preferences, not through this item's listener.
        defineOrderButton.setOnClickListener(v -> {
            DefineBusStopOrderDialog dialog = new DefineBusStopOrderDialog(context, new SortBusStopsDialog.SortBusStopsListener() {
                @Override
                public String getSortOrder() {
                    return Preferences.getFavoritesSortBy(getContext());
                }

                @Override
                public String getCustomSortOrder() {
                    return Preferences.getFavoritesCustomOrder(getContext());
                }

                @Override
                public List<BusStop> getOrderedBusStops() {
                    return Preferences.getOrderedFavoriteBusStops(getContext(), true);
                }

                @Override
                public void setSortOrder(String sortOrder) {
                    Preferences.setFavoritesSortBy(getContext(), sortOrder);
                }

                @Override
                public void setCustomSortOrder(String customSortOrder) {
                    Preferences.setFavouritesCustomOrder(getContext(), customSortOrder);
                }
            });
            dialog.show();
        });
    }

    @Override
    public int getPreferenceItemType() {
        return 5;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_item_spinner_sort_favorites;
    }
}
