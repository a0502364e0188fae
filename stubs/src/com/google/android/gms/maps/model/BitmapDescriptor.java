// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (not
// served at the level the app calls): holds a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
