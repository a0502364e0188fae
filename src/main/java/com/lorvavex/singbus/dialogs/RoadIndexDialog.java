/*
 * Shows a full-screen road index for a bus stop, or a general index when the stop is null, with a
 * bookmark list beside the main list. Tapping a bookmark moves the main adapter's selection and
 * redraws both lists. The last constructed instance is kept statically so other code can close it
 * through dismissDialogIfOpened. A service-selection listener must be set before the dialog is
 * first shown, because onCreate hands it to the main adapter.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.RoadIndexBookmarkListAdapter;
import com.lorvavex.singbus.adapters.RoadIndexListAdapter;
import com.lorvavex.singbus.adapters.RoadIndexServiceListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;

import java.util.List;

public class RoadIndexDialog extends Dialog {

    private final Activity activity;
    private final BusStop busStop;
    /**
     * Overwritten by each constructor call, so it refers only to the most recently built dialog.
     */
    private static RoadIndexDialog instance;
    /**
     * Read once in onCreate; setting it afterwards does not reach the adapter already built.
     */
    private RoadIndexServiceListAdapter.OnBusServiceSelectedListener onBusServiceSelectedListener;

    public RoadIndexDialog(Fragment fragment, BusStop busStop) {
        super(fragment.getActivity());

        this.activity = fragment.getActivity();
        this.busStop= busStop;

        instance = this;
    }

    public void setOnBusServiceSelectedListener(RoadIndexServiceListAdapter.OnBusServiceSelectedListener onBusServiceSelectedListener) {
        this.onBusServiceSelectedListener = onBusServiceSelectedListener;
    }

    /**
     * Dismisses only when the latest instance exists and is on screen; otherwise it does nothing.
     */
    public static void dismissDialogIfOpened() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_road_index);

        List<String> bookmarks = DataMall.getRoadIndexBookmarks(activity, busStop);

        ListView roadIndexListView = findViewById(R.id.road_index);
        RoadIndexListAdapter adapter = new RoadIndexListAdapter(activity, busStop, roadIndexListView, onBusServiceSelectedListener);
        // The first bookmark becomes the initial selection, so the bookmark list is expected to
        // hold at least one entry.
        adapter.setSelection(bookmarks.get(0));
        roadIndexListView.setAdapter(adapter);

        ListView roadIndexBookmarksListView = findViewById(R.id.bookmarks);
        // On a tap, the bookmark list is redrawn and the main adapter's selection is set to the
        // chosen bookmark. The main list is then redrawn, so the change shows without building new
        // adapters.
        RoadIndexBookmarkListAdapter bookmarkAdapter = new RoadIndexBookmarkListAdapter(activity, bookmarks, (String selected) -> {
            roadIndexBookmarksListView.invalidateViews();

            adapter.setSelection(selected);
            roadIndexListView.invalidateViews();
        });
        roadIndexBookmarksListView.setAdapter(bookmarkAdapter);

        TextView titleTextView = findViewById(R.id.title);
        // A null stop means a general index: a generic title here, and the guide screen name in
        // tracking below.
        if (busStop != null) {
            titleTextView.setText(String.format(activity.getString(R.string.title_road_index_n), busStop.getTitle()));
        } else {
            titleTextView.setText(activity.getString(R.string.title_road_index));
        }

        // Close
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> this.dismiss());

        // Track screen view
        if (busStop == null) {
            Analytics.trackScreenView(activity,"Guide/Index");
        } else {
            Analytics.trackScreenView(activity,"Arrival/Road Index");
        }
    }

    @Override
    public void show() {
        // The window background is made transparent before showing, so the layout's own background
        // is what appears.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart so the window fills the screen each time the dialog starts.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
