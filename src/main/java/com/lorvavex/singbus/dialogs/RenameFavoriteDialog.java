/*
 * Lets the user type a new title for a stored favorite and passes it to a callback without saving
 * it here. onCreate loads the favorite for the stop's ID and keeps its title as originalTitle. The
 * rename button is enabled only for a non-blank change, and a tap reports the trimmed title only
 * when it really differs.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.ViewHelper;

public class RenameFavoriteDialog extends Dialog {

    /**
     * Null until onCreate copies the stored favorite's title into it; after that, it is the value
     * each edit is compared against.
     */
    private String originalTitle;
    private final RenameFavouriteListener onRenameFavourite;
    private final BusStop busStop;

    public RenameFavoriteDialog(Context context, BusStop busStop, RenameFavouriteListener onRenameFavourite) {
        super(context);

        this.busStop = busStop;
        this.onRenameFavourite = onRenameFavourite;

        this.originalTitle = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename_favorite);

        TextView busStopIdTextView = (TextView) findViewById(R.id.bus_stop_id);
        EditText editText = (EditText) findViewById(R.id.title);
        Button renameButton = (Button) findViewById(R.id.rename_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        // Precondition: a favorite is stored for this stop, since its title seeds both the field
        // and originalTitle.
        Favorite favorite = Preferences.getFavorite(getContext(), busStop.getBusStopId());

        busStopIdTextView.setText(busStop.getBusStopId());
        originalTitle = favorite.getTitle();
        editText.setText(favorite.getTitle());

        // Enable rename button only when title changed
        renameButton.setEnabled(false);
        ViewHelper.onEditTextTextChanged(editText, charSequence -> renameButton.setEnabled(!charSequence.toString().equals(originalTitle) && !charSequence.isBlank()));

        renameButton.setOnClickListener(view -> {
            String newTitle = editText.getText().toString().trim();

            // The comparison uses the trimmed text. With an original of "Home", typing "Home "
            // enables the button, yet the tap only dismisses without calling the listener. The bus
            // stop title is the comparison only while originalTitle is still null.
            if (originalTitle != null ? !originalTitle.equals(newTitle) : !newTitle.equals(busStop.getTitle())) {
                onRenameFavourite.onRenameFavourite(newTitle);
            }
            this.dismiss();
        });

        cancelButton.setOnClickListener(view -> this.dismiss());

        closeButton.setOnClickListener(view -> this.dismiss());

        ViewHelper.focusEditTextAndOpenKeyboard(editText);
    }

    public interface RenameFavouriteListener {
        void onRenameFavourite(String newTitle);
    }
}
