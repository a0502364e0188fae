/*
 * Contract for a bus service list that can be filtered down to favorite services, exposing the
 * filter's state and its switches.
 */
package com.lorvavex.singbus.interfaces;

public interface FavoriteFilterable {
    int getSelectableBusServiceCount();
    boolean isFavoriteServicesSelectable();
    boolean isFavoriteServicesFilterOn();
    boolean isFavoriteServicesFilterEnabled();
    void setFavoriteServicesFilter(boolean isFavoriteServicesFilterOn);
    void toggleFavoriteServicesFilter();
}
