/*
 * Refreshes a fragment's bus arrival list from DataMall, optionally clearing the list first and
 * showing the swipe-refresh spinner. The public refreshTimings uses refreshingInProgress to avoid
 * overlapping runs. It then wraps the caller's callback so that the flag is cleared and the
 * spinner stopped when the private refreshTimings finishes. The private method throttles calls,
 * checks that the fragment still has a stop and is visible, and then fetches arrivals
 * asynchronously into the list adapter. resume hands two refresh variants to the base class: one
 * shows the indicator and bypasses the in-progress guard, the other is silent and respects it.
 */
package com.lorvavex.singbus.domain.models;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.BusArrivalBaseAdapter;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.util.Logger;

import java.util.Date;

public class BusArrivalRefreshModel extends BusTimingRefreshModel {
    /**
     * Minimum time in milliseconds the spinner stays visible once it is shown.
     */
    private static final int REFRESH_ANIMATION_DELAY = 1000;
    private final BusArrivalFragment fragment;
    private final Activity context;
    /**
     * Set at the start of a public refresh and cleared by its wrapped callback; a public call made
     * meanwhile is dropped unless resetNotification is true.
     */
    private boolean refreshingInProgress;
    /**
     * elapsedRealtime of the last refresh that actually issued a fetch; starting at 0 lets the
     * first one through.
     */
    private long lastRefreshTime;

    public BusArrivalRefreshModel(BusArrivalFragment fragment) {
        super(fragment.getActivity());

        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.refreshingInProgress = false;
        this.lastRefreshTime = 0;
    }

    public void refreshTimings(boolean clear, boolean withIndicator, Runnable callback, boolean resetNotification) {
        // resetNotification overrides the guard, so a forced refresh can start while another is
        // still running. The caller's callback still runs when a call is dropped.
        if (!resetNotification && refreshingInProgress) {
            Logger.debug("#: refreshing in progress, ignored.");
            if (callback != null) callback.run();
            return;
        }

        refreshingInProgress = true;
        View view = fragment.getView();
        if (view == null) {
            Logger.error("#: no view available, abort refresh.");
            if (callback != null) callback.run();
            return;
        }

        // Clearing empties the adapter before the fetch so stale times are not shown while
        // waiting.
        if (clear) {
            ListView listView = context.findViewById(R.id.bus_arrival);
            BusArrivalBaseAdapter adapter  = (BusArrivalBaseAdapter)listView.getAdapter();
            adapter.clearBusArrivalInfo();
        }

        if (withIndicator) {
            SwipeRefreshLayout refreshLayout = view.findViewById(R.id.bus_arrival_refresh_layout);
            // Wall-clock start time, used to measure how long the spinner has been visible.
            long t0 = new Date().getTime();
            refreshLayout.setRefreshing(true);
            refreshTimings(() -> {
                long t1 = new Date().getTime();
                long t = t1 - t0;
                // Keeps the spinner up for at least REFRESH_ANIMATION_DELAY. A fetch finishing
                // after 300 ms hides it 700 ms later, while one taking 1500 ms hides it at once.
                // Handler() binds to the current thread's looper.
                if (t < REFRESH_ANIMATION_DELAY) {
                    new Handler().postDelayed(() -> refreshLayout.setRefreshing(false), REFRESH_ANIMATION_DELAY - t);
                } else {
                    refreshLayout.setRefreshing(false);
                }
                refreshingInProgress = false;
                if (callback != null) callback.run();
            });
        } else {
            refreshTimings(() -> {
                refreshingInProgress = false;
                if (callback != null) callback.run();
            });
        }
    }

    /**
     * Runs the actual fetch. Every path here, including early skips and the exception handler,
     * ends by running callback, which is how the public method learns the refresh is over.
     */
    private void refreshTimings(Runnable callback) {
        try {
            Logger.debug("#: invoked");
            long now = SystemClock.elapsedRealtime();
            // Calls arriving within 200 ms of the last issued fetch are skipped; elapsedRealtime
            // is used because it does not jump with wall-clock changes.
            if (now - lastRefreshTime < 200) {
                Logger.debug("#: refresh within 200ms, ignored.");
                if (callback != null) callback.run();
                return;
            }

            if (fragment.getBusStop() == null) {
                Logger.debug("#: no bus stop, skip refresh.");
                if (callback != null) callback.run();
                return;
            }

            if (!fragment.isVisible()) {
                Logger.debug("#: fragment is not visible, skip refresh.");
                if (callback != null) callback.run();
                return;
            }

            // Stamped only after all checks pass, so skipped calls do not push back the throttle
            // window.
            lastRefreshTime = SystemClock.elapsedRealtime();
            Activity activity = this.context;
            DataMall.asyncGetBusArrivalInfo(activity, fragment.getBusStop().getBusStopId(), null, busStopArrivalInfo -> {
                ListView listView = activity.findViewById(R.id.bus_arrival);
                // The list may be absent from the activity when the response arrives; the adapter
                // update is then skipped, but the fragment view refresh and the callback still
                // run.
                if (listView != null) {
                    BusArrivalBaseAdapter adapter = (BusArrivalBaseAdapter)listView.getAdapter();
                    adapter.updateBusArrivalInfo(busStopArrivalInfo);
                }
                fragment.refreshBusArrivalView();
                if (callback != null) callback.run();
            });
        } catch (Exception e) {
            Logger.error("#: error refreshing bus arrival: %s", e.getMessage());
            if (callback != null) callback.run();
        }
    }

    /**
     * The first runnable shows the indicator and passes resetNotification true; the second
     * refreshes silently and is dropped while another refresh runs. BusTimingRefreshModel decides
     * when each is called.
     */
    public void resume() {
        super.resume(() -> refreshTimings(false, true, null, true),
                () -> refreshTimings(false, false, null, false));
    }
}
