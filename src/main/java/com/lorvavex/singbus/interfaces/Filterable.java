/*
 * Declares filter state queries (enabled, on, applicable) and a toggle operation.
 */
package com.lorvavex.singbus.interfaces;

public interface Filterable {
    boolean isFilterEnabled();
    boolean isFilterOn();
    void toggleFilter();

    boolean isFilterApplicable();
}
