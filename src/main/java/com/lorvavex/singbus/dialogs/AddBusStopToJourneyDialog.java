/*
 * Adds one bus stop to a journey the user picks. The spinner lists the journeys that do not yet
 * contain the stop, followed by a "new journey" entry. Add either appends the stop to the chosen
 * journey and saves it, or opens AddJourneyDialog and adds the stop once that journey has been
 * created. In both cases the listener gets the id of the journey that now holds the stop.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.JourneySelectionListAdapter;
import com.lorvavex.singbus.domain.Journey;

import java.util.List;

public class AddBusStopToJourneyDialog extends Dialog {

    private final String busStopId;
    private final AddBusStopToJourneyListener onAdded;

    public AddBusStopToJourneyDialog(Context context, String busStopId, AddBusStopToJourneyListener onAdded) {
        super(context);
        this.busStopId = busStopId;
        this.onAdded = onAdded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_bus_stop_to_journey);

        Spinner journeys = findViewById(R.id.journeys);
        ImageButton closeButton = findViewById(R.id.close_button);
        Button add = findViewById(R.id.add_button);
        Button cancel = findViewById(R.id.cancel_button);

        List<Journey> journeyList = Journey.getJourneysNotContainingBusStop(getContext(), busStopId);
        // This entry is marked by its empty id and sits last in the list. The Add handler checks
        // for the empty id to tell it apart from real journeys.
        Journey newJourney = new Journey();
        newJourney.setId("");
        newJourney.setName(getContext().getString(R.string.label_new_journey));
        journeyList.add(newJourney);
        JourneySelectionListAdapter adapter = new JourneySelectionListAdapter(getContext(), journeyList);
        adapter.setLayoutResourceId(R.layout.spinner_journey_small);
        journeys.setAdapter(adapter);

        add.setOnClickListener( (v) -> {
            // Uses the selected item id as an index into journeyList. This only gives the right
            // journey if the adapter reports positions as ids.
            Journey journey = journeyList.get((int) journeys.getSelectedItemId());
            if (journey.getId().isEmpty()) {
                AddJourneyDialog addJourneyDialog = new AddJourneyDialog(getContext(), (journeyId) -> {
                    // Add the bus stop to the newly created journey.
                    Journey x = Journey.getJourney(getContext(), journeyId);
                    x.addBusStop(busStopId);
                    Journey.updateJourney(getContext(), x);
                    this.onAdded.onAdded(journeyId);
                });
                // This dialog closes before the naming dialog opens. The stop is added later,
                // inside the create callback, which reloads the new journey by id, saves it, and
                // then notifies onAdded.
                dismiss();
                addJourneyDialog.show();
            } else {
                journey.addBusStop(busStopId);
                Journey.updateJourney(getContext(), journey);
                dismiss();
                this.onAdded.onAdded(journey.getId());
            }
        });
        closeButton.setOnClickListener((v) -> dismiss());
        cancel.setOnClickListener( (v) -> dismiss());
    }

    /**
     * Called after the journey holding the stop has been saved, with that journey's id.
     */
    public interface AddBusStopToJourneyListener {
        void onAdded(String journeyId);
    }

}
