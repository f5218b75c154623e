// Stand-in for the Google Maps Android API's GoogleMap: not a renderer. The map keeps what the
// code gives it (markers, tile overlays, camera position, my-location flag, camera listener) so
// it can be read back. Not the real library.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<TileOverlayOptions>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag is stored here, with no permission check. The library throws
        // SecurityException when the app lacks a location permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = update.zoom;
        LatLng target = update.target;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2);
            zoom = zoomToFit(b, update.padding);
        }
        camera = new CameraPosition(target, zoom);
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    /** This stand-in moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The largest zoom (2..21) at which the bounds fit the view; the current zoom while the view has no size. */
    private float zoomToFit(LatLngBounds b, int padding) {
        // The library throws IllegalStateException for a bounds update before the map has a size.
        // This stub keeps the current zoom and only recentres on the bounds' midpoint.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return camera.zoom;
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2 * padding) / density;
        double height = (view.getHeight() - 2 * padding) / density;
        double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
        if (lngFraction < 0) lngFraction += 1;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double zoomX = Math.log(width / 256 / lngFraction) / Math.log(2);
        double zoomY = Math.log(height / 256 / latFraction) / Math.log(2);
        double zoom = Math.min(zoomX, zoomY);
        if (Double.isNaN(zoom)) zoom = 2;
        return (float) Math.max(2, Math.min(21, zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return tileOverlays;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
