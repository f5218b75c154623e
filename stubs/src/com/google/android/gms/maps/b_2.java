// Stand-in for the Google Maps Android API's CameraUpdateFactory under its ProGuard name
// maps.b_2; hands on to CameraUpdateFactory. Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    private b_2() {
    }

    /** newLatLngZoom */
    public static CameraUpdate a(LatLng latLng, float zoom) {
        return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
    }
}
