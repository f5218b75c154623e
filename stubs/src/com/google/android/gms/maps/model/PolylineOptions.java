// Stand-in for the Google Maps Android API's PolylineOptions: the code only declares a list of
// them and calls no member, so the class is empty. Not the real library.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
}
