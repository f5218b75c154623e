// Stand-in for the Google Maps Android API's BitmapDescriptor: records which icon was asked for
// (a drawable resource, or the default pin with a hue). Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource, or 0 for a default pin. */
    public int getResourceId() {
        return resourceId;
    }

    /** The default pin's hue (0..360), or -1 for a resource icon. */
    public float getHue() {
        return hue;
    }
}
