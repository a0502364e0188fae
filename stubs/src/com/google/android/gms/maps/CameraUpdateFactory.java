// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK (not served
// at the level the app calls). Bounds are fitted on the Web Mercator projection, where the world
// is 256 dp wide at zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((from, width, height, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((from, width, height, density) -> new CameraPosition(latLng, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, width, height, density) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    /**
     * Centres the bounds and takes the closest zoom at which they fit into the map view less the
     * padding (in pixels) on each side; bearing and tilt go back to 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height, density) -> {
            double west = bounds.southwest.longitude;
            double lngSpan = (bounds.northeast.longitude - west + 360) % 360 / 360;
            double north = y(bounds.northeast.latitude);
            double south = y(bounds.southwest.latitude);
            double zoom = Math.min(fit(width, padding, density, lngSpan), fit(height, padding, density, south - north));
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - (north + south) / 2) * 2 * Math.PI)) - Math.PI / 2);
            return new CameraPosition(new LatLng(latitude, west + lngSpan * 180), (float) zoom, 0, 0);
        });
    }

    /**
     * Mercator y of a latitude, 0 at the north edge of the world and 1 at the south edge.
     */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * The zoom at which a span (a fraction of the world) fills the given pixels less padding.
     */
    private static double fit(int pixels, int padding, float density, double span) {
        double dp = Math.max(1, pixels - 2 * padding) / density;
        return Math.log(dp / (256 * span)) / Math.log(2);
    }
}
