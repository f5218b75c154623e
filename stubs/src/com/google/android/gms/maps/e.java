// Stand-in for the Google Maps Android API's OnMapReadyCallback under its ProGuard name maps.e;
// a(..) = onMapReady, given the map under its short name c_2. Not the real library.
package com.google.android.gms.maps;

public interface e {
    void a(c_2 googleMap);
}
