// Stand-in for the Google Maps Android API's GoogleMap under its ProGuard name maps.c_2: the map
// object SupportMapFragment hands out is a c_2, so it serves callers of both names. All members
// are in GoogleMap. Not the real library.
package com.google.android.gms.maps;

import android.view.View;

public class c_2 extends GoogleMap {
    c_2(View view) {
        super(view);
    }
}
