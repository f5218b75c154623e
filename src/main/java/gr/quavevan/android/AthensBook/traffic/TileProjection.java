/*
 * Converts between latitude/longitude and pixel positions inside one map tile, using spherical
 * Mercator math. Points are first placed in a zoom-0 world that is tileSize pixels square, then
 * scaled by 2^zoom and shifted by the tile's origin. getBounds runs the same path in reverse for
 * the tile's corners.
 */
package gr.quavevan.android.AthensBook.traffic;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileProjection {

    private int tileSize;
    private int tileX;
    private int tileY;
    private int zoom;

    private WorldPoint worldCenter;
    private double pixelsPerDegree;
    private double pixelsPerRadian;

    TileProjection(int tileSize, int tx, int ty, int zoom) {
        this.tileSize = tileSize;
        this.tileX = tx;
        this.tileY = ty;
        this.zoom = zoom;

        // For a 256-pixel tile the world center is (128, 128), which is longitude 0, latitude 0,
        // and one degree of longitude spans 256/360 ≈ 0.711 pixels.
        this.worldCenter = new WorldPoint(this.tileSize / 2, this.tileSize / 2);
        this.pixelsPerDegree = this.tileSize / 360.0;
        this.pixelsPerRadian = this.tileSize / (2 * Math.PI);
    }

    public LatLngBounds getBounds() {
        // Pixel y grows southward, so the southwest corner is the left edge at the bottom (ty + 1)
        // and the northeast corner is the right edge at the top (ty).
        LatLng southwest = worldToLatLng(normalize(new WorldPoint(tileX * tileSize, (tileY + 1) * tileSize)));

        LatLng northeast = worldToLatLng(normalize(new WorldPoint((tileX + 1) * tileSize, tileY * tileSize)));

        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Writes into the caller's point, so one object can serve a whole loop. Example at zoom 1:
     * latitude 0, longitude 0 gives world (128, 128), which scales to (256, 256); tile (1, 1) then
     * subtracts (256, 256), giving (0, 0).
     */
    public void toTilePixel(LatLng location, WorldPoint reuse) {
        latLngToWorld(location, reuse);
        denormalize(reuse, reuse);
        reuse.xCoord -= tileX * tileSize;
        reuse.yCoord -= tileY * tileSize;
    }

    private WorldPoint normalize(WorldPoint pixelCoord) {
        int numTiles = 1 << zoom;
        return new WorldPoint(pixelCoord.xCoord / numTiles, pixelCoord.yCoord / numTiles);
    }

    private void denormalize(WorldPoint normalizedPoint, WorldPoint output) {
        int scale = 1 << zoom;
        output.xCoord = normalizedPoint.xCoord * scale;
        output.yCoord = normalizedPoint.yCoord * scale;
    }

    private LatLng worldToLatLng(WorldPoint location) {
        double lng = (location.xCoord - worldCenter.xCoord) / pixelsPerDegree;
        double latRadians = (location.yCoord - worldCenter.yCoord) / -pixelsPerRadian;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(latRadians)) - Math.PI / 2.0);
        return new LatLng(lat, lng);
    }

    private void latLngToWorld(LatLng location, WorldPoint output) {
        output.xCoord = worldCenter.xCoord + location.longitude * pixelsPerDegree;
        // Clamping the sine keeps the log finite, because a latitude of ±90 would make the
        // fraction zero or divide by zero.
        double siny = clamp(Math.sin(Math.toRadians(location.latitude)), -.9999, .9999);
        output.yCoord = worldCenter.yCoord + (.5 * Math.log((1 + siny) / (1 - siny))) * -pixelsPerRadian;
    }

    private double clamp(double value, double lowerBound, double upperBound) {
        return Math.min(Math.max(value, lowerBound), upperBound);
    }

    public static class WorldPoint {
        double xCoord;
        double yCoord;

        public WorldPoint(double xCoord, double yCoord) {
            this.xCoord = xCoord;
            this.yCoord = yCoord;
        }
    }
}
