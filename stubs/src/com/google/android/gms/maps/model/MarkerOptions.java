// Stand-in for the Google Maps Android API's MarkerOptions: keeps position, title, snippet and
// icon, set through the public names or the ProGuard ones (a(LatLng), a(String),
// a(BitmapDescriptor)). Not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** position */
    public MarkerOptions a(LatLng position) {
        return position(position);
    }

    /** title */
    public MarkerOptions a(String title) {
        return title(title);
    }

    /** icon */
    public MarkerOptions a(BitmapDescriptor icon) {
        return icon(icon);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
