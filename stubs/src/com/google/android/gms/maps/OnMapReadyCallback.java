// Stand-in for the Google Maps SDK (see README): Google Maps draws through Google Play services,
// which no machine here has. This file is part of a plain replacement of the classes the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
