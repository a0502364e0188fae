/*
 * Receives the Schedule after checkAndPrepare has set its message and minutes.
 */
package com.lorvavex.singbus.domain.alarm;

public interface OnCheckScheduleReadyListener {
    void onCheckScheduleReady(Schedule schedule);
}
