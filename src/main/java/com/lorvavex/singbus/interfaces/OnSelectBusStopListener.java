/*
 * Callback through which a selected BusStop is handed to a listener.
 */
package com.lorvavex.singbus.interfaces;

import com.lorvavex.singbus.domain.BusStop;

public interface OnSelectBusStopListener
{
    void onSelectBusStop(BusStop busStop);
}
