// Stand-in for android-maps-utils' DefaultClusterRenderer (clustering.view): puts a cluster of
// one item on the map as that item's marker and a larger cluster as one marker, through the
// onBefore...Rendered / on...Rendered hooks subclasses override. Not the real library.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<Marker>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Replaces the markers of the previous clusters with markers for these. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : markers) marker.remove();
        markers.clear();
        for (Cluster<T> cluster : clusters) {
            MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                markers.add(marker);
                onClusterItemRendered(item, marker);
            } else {
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                markers.add(marker);
                onClusterRendered(cluster, marker);
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
