/*
 * Shows a title-less dialog that asks for a journey name, saves a new Journey under that name and
 * hands its id to the listener given at construction. The create button does nothing while the
 * name is blank; the close and cancel buttons only dismiss, so neither saves anything or calls the
 * listener.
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

public class CreateJourneyDialog extends Dialog {
    private final CreateJourneyListener listener;

    public CreateJourneyDialog(Context context, CreateJourneyListener createJourneyListener) {
        super(context);
        listener = createJourneyListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_journey);

        EditText titleText = findViewById(R.id.title);
        ImageButton closeButton = findViewById(R.id.close_button);
        Button createButton = findViewById(R.id.create_button);
        Button cancelButton = findViewById(R.id.cancel_button);

        createButton.setOnClickListener(view -> {
            String title = titleText.getText().toString();
            // isBlank rejects empty and whitespace-only input, but a name that passes is stored
            // untrimmed, so "  Work " keeps its spaces.
            if (!title.isBlank()) {
                Journey newJourney = new Journey();
                newJourney.setName(title);

                // The journey is saved before the listener is called, and its id is read only
                // after updateJourney returns.
                Journey.updateJourney(getContext(), newJourney);

                listener.onCreateJourney(newJourney.getId());

                dismiss();
            }
        });

        closeButton.setOnClickListener(view -> {
            dismiss();
        });

        cancelButton.setOnClickListener(view -> {
            dismiss();
        });

        titleText.requestFocus();
    }

    public interface CreateJourneyListener {
        void onCreateJourney(String journeyId);
    }
}
