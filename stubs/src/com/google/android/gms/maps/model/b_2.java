// Stand-in for the Google Maps Android API's BitmapDescriptorFactory under its ProGuard name
// model.b_2; hands on to BitmapDescriptorFactory. Not the real library.
package com.google.android.gms.maps.model;

public final class b_2 {
    private b_2() {
    }

    /** fromResource */
    public static BitmapDescriptor a(int resourceId) {
        return BitmapDescriptorFactory.fromResource(resourceId);
    }
}
