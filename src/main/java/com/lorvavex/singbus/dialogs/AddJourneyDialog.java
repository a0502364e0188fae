/*
 * Asks the user for a journey name and saves a new Journey with it. The Create button is enabled
 * only while the text is not blank. Creating passes the new journey's id to the listener, then
 * closes the dialog. The name field gets focus and the keyboard opens as soon as the dialog is
 * built.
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

public class AddJourneyDialog extends Dialog {

    private final CreateJourneyListener listener;

    public AddJourneyDialog(Context context, CreateJourneyListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_journey);

        EditText title = findViewById(R.id.title);
        ImageButton closeButton = findViewById(R.id.close_button);
        Button create = findViewById(R.id.create_button);
        Button cancel = findViewById(R.id.cancel_button);

        ViewHelper.onEditTextTextChanged(title, (s) -> create.setEnabled(!s.isBlank()));

        // Starts disabled because the field is empty, and the watcher above only updates the
        // button when the text changes.
        create.setEnabled(false);
        create.setOnClickListener( (v) -> {
            String titleStr = title.getText().toString();
            // Checks the text again when Create is pressed, so a blank name never creates a
            // journey.
            if (!titleStr.isBlank()) {
                Journey journey = new Journey();
                journey.setName(titleStr);
                Journey.updateJourney(getContext(), journey);
                // The id is read after updateJourney, because this new Journey has no id set here.
                listener.onCreateJourney(journey.getId());
                dismiss();
            }
        });
        closeButton.setOnClickListener((v) -> dismiss());
        cancel.setOnClickListener( (v) -> dismiss());

        ViewHelper.focusEditTextAndOpenKeyboard(title);
    }

    public interface CreateJourneyListener {
        void onCreateJourney(String journeyId);
    }

}
