/*
 * Shows a dialog that adds a bus stop to the stored favorites or, if one is already stored for
 * that stop, renames or removes it. onCreate looks up the stored favorite by the stop's ID, and
 * that result picks the mode: add mode shows only the add button, while edit mode shows update and
 * delete. Each action writes to Preferences first, then dismisses the dialog. It then reports the
 * new Favorite, or null after a delete, to the listener and logs an Analytics event. Every
 * dismissal, including close and cancel, also calls the listener's onResume.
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
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.ViewHelper;

public class FavoriteBusStopDialog extends Dialog {

    private final BusStop busStop;

    private final FavoriteBusStopDialogListener listener;

    public FavoriteBusStopDialog(Context context, BusStop busStop, FavoriteBusStopDialogListener listener) {
        super(context);

        this.busStop = busStop;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite_bus_stop);

        TextView titleTextView = (TextView) findViewById(R.id.title);
        TextView busStopIDTextView = (TextView) findViewById(R.id.bus_stop_id);
        EditText editTitleEditText = (EditText) findViewById(R.id.edit_title);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button addFavoriteButton = (Button) findViewById(R.id.add_button);
        Button updateFavoriteButton = (Button) findViewById(R.id.update_button);
        Button deleteFavoriteButton = (Button) findViewById(R.id.delete_button);
        // A null result means the stop is not yet a favorite and selects add mode below; a
        // non-null result selects edit mode.
        Favorite favorite = Preferences.getFavorite(getContext(), busStop.getBusStopId());
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);

        busStopIDTextView.setText(busStop.getBusStopId());

        closeButton.setOnClickListener(view -> dismiss());

        cancelButton.setOnClickListener(view -> dismiss());

        if (favorite == null) {
            // Title
            titleTextView.setText(getContext().getString(R.string.title_add_favorite));

            editTitleEditText.setText(busStop.getTitle());
            // The initial text is set before this watcher is attached, so the add button keeps its
            // layout default until the user edits. After that it is enabled only while the text
            // has a non-whitespace character.
            ViewHelper.onEditTextTextChanged(editTitleEditText, charSequence -> {
                addFavoriteButton.setEnabled(!charSequence.isBlank());
            });

            // Button visibility
            addFavoriteButton.setVisibility(View.VISIBLE);
            updateFavoriteButton.setVisibility(View.GONE);
            deleteFavoriteButton.setVisibility(View.GONE);

            addFavoriteButton.setOnClickListener(view -> {
                String newFavoriteTitle = editTitleEditText.getText().toString().trim();

                // Add to favorites
                Favorite favoriteNew = new Favorite();
                // The text is trimmed first, so "  Home  " is stored as "Home". Input of only
                // spaces becomes empty and falls back to the stop's own title.
                favoriteNew.setTitle(TextUtils.isEmpty(newFavoriteTitle) ? busStop.getTitle() : newFavoriteTitle);
                favoriteNew.setBusStopID(busStop.getBusStopId());
                Preferences.addFavorite(this.getContext(), favoriteNew);


                // Dismiss
                this.dismiss();

                // Notify
                try {
                    listener.onFavoriteUpdated(favoriteNew);

                    // Track event
                    Analytics.trackAddFavoriteEvent(favoriteNew.getTitle());

                } catch (Exception e) {
                    Analytics.trackException(e);
                }
            });
        } else {
            // Title
            titleTextView.setText(getContext().getString(R.string.title_edit_favorite));

            // Current title as default
            editTitleEditText.setText(favorite.getTitle());
            ViewHelper.onEditTextTextChanged(editTitleEditText, charSequence -> {
                // Enabled only when the text differs from the stored title and is not blank, so
                // retyping the current title leaves Update disabled.
                updateFavoriteButton.setEnabled(!favorite.getTitle().equals(charSequence) && !charSequence.isBlank());
            });

            // Button visibility
            addFavoriteButton.setVisibility(View.GONE);
            updateFavoriteButton.setVisibility(View.VISIBLE);
            // Disabled explicitly because the watcher only reacts to later edits, and the field
            // starts with the unchanged stored title.
            updateFavoriteButton.setEnabled(false);
            deleteFavoriteButton.setVisibility(View.VISIBLE);

            updateFavoriteButton.setOnClickListener(view -> {
                String newTitle = editTitleEditText.getText().toString().trim();

                // Update
                Favorite favoriteNew = new Favorite();
                favoriteNew.setTitle(TextUtils.isEmpty(newTitle) ? busStop.getTitle() : newTitle);
                favoriteNew.setBusStopID(busStop.getBusStopId());
                Preferences.updateFavorite(this.getContext(), favoriteNew);

                // Dismiss
                this.dismiss();

                // Notify
                try {
                    listener.onFavoriteUpdated(favoriteNew);

                    // Track event
                    Analytics.trackEditFavoriteEvent(favoriteNew.getTitle());
                } catch (Exception e) {
                    Analytics.trackException(e);
                }
            });

            deleteFavoriteButton.setOnClickListener(view -> {
                // Remove
                Preferences.removeFavorite(this.getContext(), busStop.getBusStopId());

                // Dismiss
                this.dismiss();

                // Notify
                try {
                    // Null tells the listener that the stop no longer has a favorite.
                    listener.onFavoriteUpdated(null);

                    // Track event
                    Analytics.trackRemoveFavoriteEvent();

                } catch (Exception e) {
                    Analytics.trackException(e);
                }
            });
        }

        // Notify listener when dismissed
        setOnDismissListener(dialogInterface -> {
            try {
                listener.onResume();
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });

        // Focus edit text
        ViewHelper.focusEditTextAndOpenKeyboard(editTitleEditText);
    }

    /**
     * onFavoriteUpdated receives the saved favorite, or null after removal; onResume runs whenever
     * the dialog is dismissed.
     */
    public interface FavoriteBusStopDialogListener {
        void onFavoriteUpdated(Favorite favorite);

        void onResume();
    }
}
