// Stand-in for the Google Maps Android API's TileProvider (ProGuard name model.f): a(x, y, zoom)
// = getTile, b = NO_TILE. Not the real library.
package com.google.android.gms.maps.model;

public interface f {
    /** NO_TILE */
    Tile b = new Tile(-1, -1, null);

    /** getTile */
    Tile a(int x, int y, int zoom);
}
