// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (not served at the
// level the app calls): a camera move, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /**
         * @param width  the map view's width in pixels, 0 before layout
         * @param height the map view's height in pixels, 0 before layout
         */
        CameraPosition apply(CameraPosition from, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
