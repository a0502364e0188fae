/*
 * Callback receiving a BusService with its selected flag, or a long click on one.
 */
package com.lorvavex.singbus.interfaces;

import com.lorvavex.singbus.domain.BusService;

public interface OnBusServiceSelectListener {
    void onBusServiceSelect(BusService busService, boolean selected);
    void onBusServiceLongClick(BusService busService);
}
