// Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback of the Google Maps SDK
// (not served at the level the app calls).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
