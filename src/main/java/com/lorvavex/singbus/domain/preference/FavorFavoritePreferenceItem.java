/*
 * A settings row that combines a check box for favouring favourite stops during bus stop tracking
 * with a three-choice distance spinner. The spinner is enabled only while the box is checked. Each
 * user change writes to Preferences directly, asks the PreferencesActivity's synchronizer to push
 * to Google Drive, and logs an analytics event. Unlike the listener-based rows, this row stores
 * its own values and has no title, listener or dependent item.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.PreferencesActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;

public class FavorFavoritePreferenceItem extends PreferenceItem {
    /**
     * Cached values that the listeners compare against, so loading values into the controls never
     * triggers a write or a sync.
     */
    private boolean favorFavorite;
    /**
     * The spinner position, 0 to 2, stored as "near", "mid" or "far".
     */
    private int withinDistance;


    public FavorFavoritePreferenceItem(Context context) {
        super(context);
    }

    public FavorFavoritePreferenceItem(Context context, boolean advanced) {
        super(context);
        this.advanced = advanced;
    }


    // Implementing PreferenceItem abstract methods

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_item_favor_favorite;
    }

    @Override
    public int getPreferenceItemType() {
        return PREFERENCE_ITEM_TYPE_FAVOR_FAVORITE;
    }

    @Override
    public void createView(View view) {
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        Spinner spinner = view.findViewById(R.id.spinner);

        // Position is the index into this label array, and onItemSelected maps that index to a
        // stored code, so the order of the labels matters.
        spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.list_spinner, new String[]{
                context.getString(R.string.pref_value_50m),
                context.getString(R.string.pref_value_100m),
                context.getString(R.string.pref_value_200m)
        }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Both overrides colour each item by the spinner's enabled state. This is why the
                // check box listener calls notifyDataSetChanged after enabling or disabling the
                // spinner.
                if (spinner.isEnabled()) {
                    ((TextView) view).setTextColor(Color.parseColor("#555555"));
                } else {
                    ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                if (spinner.isEnabled()) {
                    ((TextView) view).setTextColor(Color.parseColor("#555555"));
                } else {
                    ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
                }

                return view;
            }
        });

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (favorFavorite != isChecked) {
                Logger.debug("#: value=%s", (isChecked ? true : false));
                favorFavorite = isChecked;
                // After changing the enabled state, the adapter refresh and invalidate redraw the
                // shown item in the matching colour.
                spinner.setEnabled(isChecked);

                ((ArrayAdapter) spinner.getAdapter()).notifyDataSetChanged();
                spinner.invalidate();
                Preferences.setFavorFavoriteInBusStopTracking(context, isChecked);
                syncToGoogleDrive();
                Analytics.trackSetPreferenceEvent("Tracking Favor Favorite", isChecked ? "Yes" : "No");
            }
        });
        // The assignment runs before setChecked, so the callback sees equal values and neither
        // writes nor syncs.
        checkBox.setChecked(favorFavorite = Preferences.isFavorFavoriteInBusStopTracking(context));


        // A stored value outside the three codes leaves position 0, the same as "near".
        withinDistance = 0;
        switch (Preferences.getBusStopTrackingFavorFavoriteDistance(context)) {
            case "near":
                withinDistance = 0;
                break;
            case "mid":
                withinDistance = 1;
                break;
            case "far":
                withinDistance = 2;
                break;
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int value = position;
                // Selecting the current position does nothing. Each case stores its code, pushes
                // to Drive and logs an event.
                if (withinDistance != value) {
                    Logger.debug("#: value=%d", value);
                    withinDistance = value;
                    switch (value) {
                        case 0:
                            Preferences.setBusStopTrackingFavorFavoriteDistance(context, "near");

                            syncToGoogleDrive();
                            Analytics.trackSetPreferenceEvent("Tracking Favor Favorite Distance", "20m");
                            break;
                        case 1:
                            Preferences.setBusStopTrackingFavorFavoriteDistance(context, "mid");

                            syncToGoogleDrive();
                            Analytics.trackSetPreferenceEvent("Tracking Favor Favorite Distance", "50m");
                            break;
                        case 2:
                            Preferences.setBusStopTrackingFavorFavoriteDistance(context, "far");

                            syncToGoogleDrive();
                            Analytics.trackSetPreferenceEvent("Tracking Favor Favorite Distance", "100m");
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // withinDistance already equals this position, so the selection callback that follows does
        // not write or sync.
        spinner.setSelection(withinDistance);

        // Set after loading the check box, so the spinner starts enabled only when favouring is
        // on.
        spinner.setEnabled(favorFavorite);
    }


    /**
     * The cast fails when the host is not a PreferencesActivity. The exception is then reported
     * and no sync happens.
     */
    private void syncToGoogleDrive() {
        try {
            ((PreferencesActivity) getContext()).getPreferenceSynchronizer().syncToGoogleDrive();
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }
}
