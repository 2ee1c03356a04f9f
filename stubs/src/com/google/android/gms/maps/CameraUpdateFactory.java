// Stand-in for the Google Maps SDK (see README): builds the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    /**
     * The camera centres on the bounds; the size and padding only matter to a drawn map.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        if (width <= 0 || height <= 0 || padding < 0) {
            throw new IllegalArgumentException("The map size must be positive and the padding not negative");
        }
        return new CameraUpdate(bounds.getCenter(), 0, bounds);
    }
}
