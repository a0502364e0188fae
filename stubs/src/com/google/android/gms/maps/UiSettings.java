// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK (not served at the
// level the app calls). The stand-in map shows no controls, so settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
