// Stand-in for com.google.android.gms.maps.MapsInitializer of the Google Maps SDK (17.0.0 is served,
// but the app calls the Renderer API of later versions). There is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    /**
     * Reports the preferred renderer, LATEST when none is given, to the callback at once.
     *
     * @return 0, ConnectionResult.SUCCESS
     */
    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LATEST);
        }
        return 0;
    }
}
