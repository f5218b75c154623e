// Stand-in for the Google Maps Android API's TileOverlayOptions: keeps the tile provider
// (a(f) = tileProvider) and the fade-in flag (a(boolean) = fadeIn). Not the real library.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private f tileProvider;
    private boolean fadeIn = true;

    /** tileProvider */
    public TileOverlayOptions a(f tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    /** fadeIn */
    public TileOverlayOptions a(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public f getTileProvider() {
        return tileProvider;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }
}
