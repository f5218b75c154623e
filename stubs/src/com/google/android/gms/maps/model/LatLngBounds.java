// Stand-in for the Google Maps Android API's LatLngBounds (com.google.android.gms.maps.model): a
// plain value; fields a = southwest, b = northeast (ProGuard names). Like the library, it refuses a
// southern latitude above the northern one. Not the real library.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    /** southwest */
    public final LatLng a;
    /** northeast */
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        this.a = southwest;
        this.b = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + a + ", northeast=" + b + "}";
    }
}
