/*
 * Single-method callback that receives a JourneyTrackerInfo from its caller.
 */
package com.lorvavex.singbus.domain.journeytracker;

public interface OnJourneyTrackerInfoReadyListener {
    void onJourneyTrackerInfoReady(JourneyTrackerInfo journeyTrackerInfo);
}
