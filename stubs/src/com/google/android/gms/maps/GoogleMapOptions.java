// Stand-in for com.google.android.gms.maps.GoogleMapOptions of the Google Maps SDK (not served at
// the level the app calls): the start camera of a SupportMapFragment.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
