/*
 * Callback receiving the version string of an available upgrade.
 */
package com.lorvavex.singbus.interfaces;

public interface OnUpgradeAvailableListener {
    void onUpgradeAvailable(String upgradeVersion);
}
