/*
 * Lets the user rename or remove a saved favorite bus stop and pick which of its services to keep,
 * or, when not editing a favorite, only pick services. The constructor flags choose the mode, and
 * onCreate shows the title field and delete button only in edit mode. It attaches the service grid
 * only when selection is enabled and the stop has at least two services. Save writes a changed
 * title and applies the service selection, then syncs to Google Drive if either was written. Save
 * and delete both set the updated flag, and the dismiss listener runs afterUpdate only when that
 * flag is set, so cancel and close never trigger it.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusServiceSelectionListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.GridView;
import com.lorvavex.singbus.util.Logger;

public class EditFavoriteDialog extends Dialog {
    private final BusStop busStop;
    private final boolean editFavorite;
    /**
     * Not final because onCreate switches selection off for stops with fewer than two services.
     */
    private boolean selectServices;
    private final String referer;
    private final Runnable afterUpdate;

    /**
     * Set by save or delete and read by the dismiss listener to decide whether afterUpdate runs.
     */
    private boolean updated;
    /**
     * Stays null unless edit mode loads the stored title; the save handler picks its comparison
     * based on this.
     */
    private String originalTitle;

    public EditFavoriteDialog(Context context, BusStop busStop, boolean editTitle, boolean selectServices, String referer, Runnable afterUpdate) {
        super(context);
        this.busStop = busStop;
        this.editFavorite = editTitle;
        this.selectServices = selectServices;
        this.referer = referer;
        this.afterUpdate = afterUpdate;

        this.updated = false;
        this.originalTitle = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_favorite);

        // get view components
        TextView busStopIdText = findViewById(R.id.bus_stop_id);
        TextView busStopTitleText = findViewById(R.id.bus_stop_title);
        ImageView favoriteIcon = findViewById(R.id.star_icon);
        EditText titleText = findViewById(R.id.title);
        Button saveButton = findViewById(R.id.save_button);
        Button deleteButton = findViewById(R.id.delete_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        GridView serviceSelectionList = findViewById(R.id.bus_service_selection);

        // get favorite object
        Favorite favorite = Preferences.getFavorite(getContext(), busStop.getBusStopId());

        // create favorite services adapter/list
        BusServiceSelectionListAdapter servicesAdapter = new BusServiceSelectionListAdapter(getContext(), busStop, referer);

        // setup bus stop id and title
        busStopIdText.setText(busStop.getBusStopId());
        busStopTitleText.setText(busStop.getTitle());

        // hide service selection function if there are less than two services
        if (servicesAdapter.getCount() < 2) {
            // With zero or one service the grid gets no adapter, and save skips
            // applySelectedBusServices.
            selectServices = false;
        }

        if (editFavorite) {
            // setup title
            originalTitle = favorite.getTitle();
            titleText.setText(favorite.getTitle());
            favoriteIcon.setImageResource(R.mipmap.favorite_normal);

            // setup delete function
            EditFavoriteDialog dialog = this;
            deleteButton.setOnClickListener(view -> {
                // delete favorite
                Preferences.removeFavorite(dialog.getContext(), busStop.getBusStopId());
                updated = true;

                // dismiss dialog
                dialog.dismiss();

                // track event
                Analytics.trackRemoveFavoriteEvent();
            });
        } else {
            // hide title text box
            titleText.setVisibility(View.GONE);
            favoriteIcon.setImageResource(R.mipmap.icon_select);

            // hide delete button
            deleteButton.setVisibility(View.GONE);
        }

        // setup service selection function
        if (selectServices) {
            serviceSelectionList.setAdapter(servicesAdapter);
            serviceSelectionList.invalidate();
        }

        // setup save function
        EditFavoriteDialog dialog = this;
        saveButton.setOnClickListener(view -> {
            boolean persist = false;

            // update favorite title (only if edit favorite title)
            if (editFavorite) {
                // get title
                String title = titleText.getText().toString().trim();

                // check original title with input
                // no title then selects bus stop title as favorite title
                if (originalTitle != null ? !originalTitle.equals(title) : !title.equals(busStop.getTitle())) {
                    Logger.debug("#: favorite title updated");

                    // prepare updated favorite
                    Favorite updated = new Favorite();
                    // An empty trimmed input falls back to the bus stop title, so clearing the
                    // field stores the stop's own title.
                    updated.setTitle(TextUtils.isEmpty(title) ? dialog.busStop.getTitle() : title);
                    updated.setBusStopID(dialog.busStop.getBusStopId());
                    Preferences.updateFavorite(dialog.getContext(), updated);

                    // track edit favorite
                    Analytics.trackEditFavoriteEvent(updated.getTitle());
                    persist = true;
                } else {
                    Logger.debug("#: favorite title not updated");
                }
            }

            // update selected bus services
            if (selectServices) {
                servicesAdapter.applySelectedBusServices();
                persist = true;
            }

            // relay updated favorite to cloud
            if (persist) {
                Preferences.persistToGoogleDrive(getContext());
            }
            // Set even when nothing was written, so afterUpdate runs after every save.
            updated = true;

            // close dialog
            dialog.dismiss();
        });

        // setup cancel function
        cancelButton.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // run callback if favorite was updated
        setOnDismissListener(dialogInterface -> {
            if (updated && afterUpdate != null) {
                afterUpdate.run();
            }
        });

        // setup close function
        final ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

}
