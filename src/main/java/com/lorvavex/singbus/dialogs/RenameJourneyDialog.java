/*
 * Lets the user rename a journey. The field starts with the current name, and a valid change is
 * passed to the listener, which is left to store it. The rename button closes the dialog only when
 * the name is non-blank and different; close and cancel dismiss without notifying.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.util.ViewHelper;

public class RenameJourneyDialog extends Dialog {
    private final Journey journey;

    private final RenameJourneyListener listener;

    public RenameJourneyDialog(Context context, Journey journey, RenameJourneyListener listener) {
        super(context);

        this.journey = journey;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename_journey);

        // Ref Views
        EditText titleEditText = (EditText)findViewById(R.id.title);
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        Button renameButton = (Button) findViewById(R.id.rename_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        // Current name as default
        titleEditText.setText(journey.getName());
        // The name is set before this watcher is attached, so the watcher reacts only to the
        // user's edits.
        ViewHelper.onEditTextTextChanged(titleEditText, charSequence -> renameButton.setEnabled(!journey.getName().equals(charSequence) && !charSequence.isBlank()));

        // Update result
        renameButton.setOnClickListener(view -> {
            // Not trimmed, so " Work" counts as different from "Work" and is passed on with its
            // leading space.
            String newName = titleEditText.getText().toString();
            if (!newName.isBlank() && !newName.equals(journey.getName())) {

                // Notify update
                listener.onRenameJourney(newName);

                // Dismiss
                RenameJourneyDialog.this.dismiss();
            }
        });
        // Starts disabled because the field holds the unchanged name; the watcher enables the
        // button after a valid edit.
        renameButton.setEnabled(false);

        // Close button
        closeButton.setOnClickListener(view -> RenameJourneyDialog.this.dismiss());

        // Cancel button
        cancelButton.setOnClickListener(view -> RenameJourneyDialog.this.dismiss());

        ViewHelper.focusEditTextAndOpenKeyboard(titleEditText);
    }

    public interface RenameJourneyListener {
        void onRenameJourney(String newName);
    }
}
