/*
 * Static bridge between activities and JourneyTrackerService, communicating only through intents.
 * monitor, cancelMonitor and fetchTrackerInfo each send an action intent to the service with
 * startService. Replies are local broadcasts carrying ACTION_GET_TRACK_INFO, which
 * JourneyTrackerServiceReceiver picks up. It rebuilds a JourneyTrackerInfo with
 * populateJourneyTrackerInfo and passes it to the listener saved by fetchTrackerInfo. Both the
 * listener and the receiver are shared static state, so registerReceiver must run before a reply
 * arrives, or the reply is lost.
 */
package com.lorvavex.singbus.domain.journeytracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvavex.singbus.util.Logger;

public class JourneyTrackerManager {

    /**
     * Only one listener is held at a time. Each fetchTrackerInfo call replaces it, and
     * unregisterReceiver leaves it in place.
     */
    private static OnJourneyTrackerInfoReadyListener onJourneyTrackerInfoReadyListener;
    /**
     * Null whenever no receiver is registered through this class.
     */
    private static JourneyTrackerServiceReceiver journeyTrackerServiceReceiver;

    public static void monitor(Context context, JourneyTrackerInfo journeyTrackerInfo) {
        Logger.debug("#: communicating with service ..");

        Intent intent = new Intent(context, JourneyTrackerService.class);
        intent.setAction("com.lorvavex.singbus.intent.action.TRACK");
        // These extra keys must match the ones populateJourneyTrackerInfo reads, or the field
        // arrives with its default.
        intent.putExtra("serviceNumber", journeyTrackerInfo.getServiceNumber());
        intent.putExtra("direction", journeyTrackerInfo.getDirection());
        intent.putExtra("sourceBusStopId", journeyTrackerInfo.getSourceBusStopId());
        intent.putExtra("visit", journeyTrackerInfo.getVisit());
        intent.putExtra("destinationBusStopId", journeyTrackerInfo.getDestinationBusStopId());
        intent.putExtra("concludedBusStopId", journeyTrackerInfo.getConcludedBusStopId());
        intent.putExtra("alert", journeyTrackerInfo.isAlert());
        context.startService(intent);
    }

    public static void cancelMonitor(Context context) {
        Logger.debug("#: communicating with service ..");

        Intent intent = new Intent(context, JourneyTrackerService.class);
        // The cancel request carries no extras; the action alone tells the service what to do.
        intent.setAction("com.lorvavex.singbus.intent.action.CANCEL_TRACK");
        context.startService(intent);
    }

    /**
     * Returns null when the intent has no serviceNumber extra, and that null is passed on to the
     * listener as is. A missing visit becomes 1, a missing alert becomes false, and missing string
     * extras become null.
     */
    public static JourneyTrackerInfo populateJourneyTrackerInfo(Intent intent) {
        JourneyTrackerInfo journeyTrackerInfo = null;

        if (intent.hasExtra("serviceNumber")) {
            journeyTrackerInfo = new JourneyTrackerInfo();
            journeyTrackerInfo.setServiceNumber(intent.getStringExtra("serviceNumber"));
            journeyTrackerInfo.setDirection(intent.getStringExtra("direction"));
            journeyTrackerInfo.setSourceBusStopId(intent.getStringExtra("sourceBusStopId"));
            journeyTrackerInfo.setVisit(intent.getIntExtra("visit", 1));
            journeyTrackerInfo.setDestinationBusStopId(intent.getStringExtra("destinationBusStopId"));
            journeyTrackerInfo.setConcludedBusStopId(intent.getStringExtra("concludedBusStopId"));
            journeyTrackerInfo.setAlert(intent.getBooleanExtra("alert", false));
        }

        return journeyTrackerInfo;
    }

    public static void fetchTrackerInfo(Context context, OnJourneyTrackerInfoReadyListener listener) {
        Logger.debug("#: requesting service for tracker info");

        // The listener is stored before the request goes out, so a quick reply already finds it
        // set.
        onJourneyTrackerInfoReadyListener = listener;

        Intent intent = new Intent(context, JourneyTrackerService.class);
        intent.setAction("com.lorvavex.singbus.intent.action.ACTION_GET_TRACK_INFO");
        context.startService(intent);
    }

    /**
     * Any failure is only logged, so the caller cannot tell whether the receiver was registered.
     */
    public static void registerReceiver(Activity activity) {
        try {
            journeyTrackerServiceReceiver = new JourneyTrackerManager.JourneyTrackerServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorvavex.singbus.intent.action.ACTION_GET_TRACK_INFO");
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    journeyTrackerServiceReceiver, filter);
        } catch (Exception e) {
            Logger.error("#: error registering receiver: %s", e.getMessage());
        }
    }

    public static void unregisterReceiver(Activity activity) {
        try {
            // The null check, together with clearing the field below, turns a second unregister
            // call into a no-op.
            if (journeyTrackerServiceReceiver != null) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                        journeyTrackerServiceReceiver);
                journeyTrackerServiceReceiver = null;
            }
        } catch (Exception e) {
            Logger.error("#: error unregistering receiver: %s", e.getMessage());
        }
    }

    public static class JourneyTrackerServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("#: receiving broadcast intent ..");

            // A broadcast that arrives before any fetchTrackerInfo call is dropped, because no
            // listener is set yet.
            if (onJourneyTrackerInfoReadyListener != null) {
                Logger.debug("#: sending tracker info to handler..");
                onJourneyTrackerInfoReadyListener.onJourneyTrackerInfoReady(populateJourneyTrackerInfo(intent));
            }
        }
    }
}
