/*
 * Bottom-anchored menu of actions for the bus arrival screen. The constructor rejects a null
 * listener, and onCreate builds the options from the fragment's current arrival view and the
 * filterable's state, then hands them to the adapter. Each action option sets taskPerformed,
 * dismisses the dialog and then calls one listener method, passing any exception to Analytics
 * instead of rethrowing it. The dismiss listener calls onCancel only when no action ran, so the
 * Cancel option, back and any other dismissal without an action all end in onCancel.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusArrivalOptionListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusArrivalOption;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.interfaces.FavoriteFilterable;

import java.util.ArrayList;
import java.util.List;

public class MoreOptionDialog extends Dialog {
    private final BusArrivalFragment fragment;
    private final FavoriteFilterable filterable;
    private final MoreOptionDialogListener listener;

    /**
     * Time in elapsedRealtime milliseconds of the last accepted road index tap, used to ignore
     * repeat taps.
     */
    private long lastClickTime;
    /**
     * Marks that an action option ran, so the dismiss listener must not report a cancel.
     */
    private boolean taskPerformed;

    public interface MoreOptionDialogListener {
        void selectBusServices();
        void setFilter(boolean isFilterOn);
        void openRoadIndex();
        void openStreetView();
        void openDirectionToBusStop();
        void openLegend();
        void switchArrivalView(int arrivalViewOptionType);
        void onCancel();
    }

    public MoreOptionDialog(BusArrivalFragment fragment, FavoriteFilterable filterable, MoreOptionDialogListener moreOptionDialogListener) {
        super(fragment.getActivity(), R.style.dialog_more_option);
        this.fragment = fragment;
        this.filterable = filterable;
        if (moreOptionDialogListener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        this.listener = moreOptionDialogListener;

        // initialise state
        taskPerformed = false;
        // Starting at 0 lets the first road index tap through whenever elapsedRealtime is at least
        // 1000 ms.
        lastClickTime = 0l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more_option);

        ListView moreOptionList = findViewById(R.id.bus_arrival_option);
        BusArrivalOptionListAdapter adapter = new BusArrivalOptionListAdapter(fragment);
        moreOptionList.setAdapter(adapter);
        // Options are built here, after the adapter is attached, in this order: view switch,
        // filter toggle, service selection, road index, street view, directions, legend and
        // cancel.
        adapter.setBusArrivalOptionList(prepareOptionList());
        moreOptionList.invalidate();

        setOnDismissListener(dialogInterface -> {
            if (!taskPerformed) {
                try {
                    // Listener exceptions are tracked rather than thrown out of the dismiss
                    // callback.
                    listener.onCancel();
                } catch(Exception e) {
                    // track exception
                    Analytics.trackException(e);
                }
            }
        });
    }

    private List<BusArrivalOption> prepareOptionList() {
        List<BusArrivalOption> list = new ArrayList<>();

        // arrival view 1 is the list view, 2 is the queue view
        if (fragment.getArrivalView() == BusArrivalFragment.ARRIVAL_VIEW_LIST) {
            MoreOptionDialog dialog = this;
            list.add(new BusArrivalOption(getContext().getString(R.string.action_switch_queue_view),
                    R.drawable.button_view_queue, () -> {
                // Set before dismiss so the dismiss listener sees that an action ran and skips
                // onCancel.
                taskPerformed = true;
                dialog.dismiss();
                try {
                    listener.switchArrivalView(BusArrivalFragment.ARRIVAL_VIEW_QUEUE);
                } catch(Exception e) {
                    // track exception
                    Analytics.trackException(e);
                }
            }));
        } else {
            MoreOptionDialog dialog = this;
            list.add(new BusArrivalOption(getContext().getString(R.string.action_switch_list_view),
                    R.drawable.button_view_list, () -> {
                taskPerformed = true;
                dialog.dismiss();
                try {
                    listener.switchArrivalView(BusArrivalFragment.ARRIVAL_VIEW_LIST);
                } catch(Exception e) {
                    // track exception
                    Analytics.trackException(e);
                }
            }));
        }
        if (filterable.isFavoriteServicesFilterEnabled()) {
            // Captured when the list is built: with the filter on, the label reads "show all" and
            // a tap passes false; with it off, the label reads "show selected" and a tap passes
            // true.
            boolean isFilterOn = filterable.isFavoriteServicesFilterOn();

            MoreOptionDialog dialog = this;
            list.add(new BusArrivalOption(getContext().getString(isFilterOn ?
                    R.string.action_show_all_services : R.string.action_show_selected_services),
                    filterable.isFavoriteServicesFilterOn() ? R.drawable.button_show : R.drawable.button_hide, () -> {
                taskPerformed = true;
                dialog.dismiss();
                try {
                    listener.setFilter(isFilterOn ? false : true);
                } catch(Exception e) {
                    // track exception
                    Analytics.trackException(e);
                }
            }));
        }
        if (filterable.isFavoriteServicesSelectable()) {
            MoreOptionDialog dialog = this;
            list.add(new BusArrivalOption(getContext().getString(R.string.action_select_services),
                    R.drawable.button_select, () -> {
                taskPerformed = true;
                dialog.dismiss();
                try {
                    listener.selectBusServices();
                } catch(Exception e) {
                    // track exception
                    Analytics.trackException(e);
                }
            }));
        }
        MoreOptionDialog dialog = this;
        list.add(new BusArrivalOption(getContext().getString(R.string.action_view_services_by_road_index),
                R.drawable.button_road_index, () -> {
            // Ignores a tap within one second of the last accepted one; for example, taps at 5000
            // and 5600 ms only open the road index once.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            taskPerformed = true;
            dialog.dismiss();
            try {
                listener.openRoadIndex();
            } catch(Exception e) {
                // track exception
                Analytics.trackException(e);
            }
        }));
        list.add(new BusArrivalOption(getContext().getString(R.string.action_street_view),
                R.drawable.button_streetview, () -> {
            taskPerformed = true;
            dialog.dismiss();
            try {
                listener.openStreetView();
            } catch(Exception e) {
                // track exception
                Analytics.trackException(e);
            }
        }));
        list.add(new BusArrivalOption(getContext().getString(R.string.action_navigate_to_bus_stop),
                R.drawable.button_get_direction, () -> {
            taskPerformed = true;
            dialog.dismiss();
            try {
                listener.openDirectionToBusStop();
            } catch(Exception e) {
                // track exception
                Analytics.trackException(e);
            }
        }));
        list.add(new BusArrivalOption(getContext().getString(R.string.action_legend),
                R.drawable.button_legend, () -> {
            taskPerformed = true;
            dialog.dismiss();
            try {
                listener.openLegend();
            } catch(Exception e) {
                // track exception
                Analytics.trackException(e);
            }
        }));
        // Uses -1 for no icon and leaves taskPerformed false, so the dismiss listener reports
        // onCancel.
        list.add(new BusArrivalOption(getContext().getString(R.string.action_cancel), -1, () -> {
            dialog.dismiss();
        }));

        return list;
    }

    @Override
    public void show() {
        // Gravity is set before super.show so the menu opens at the bottom; with no window it is
        // not shown, and any failure while showing is tracked instead of propagated.
        try {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.BOTTOM;
                window.setAttributes(layoutParams);
                super.show();
            }
        } catch(Exception e) {
            // track exception
            Analytics.trackException(e);
        }
    }

}
