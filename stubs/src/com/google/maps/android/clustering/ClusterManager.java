// Stand-in for android-maps-utils' ClusterManager (com.google.maps.android.clustering): a simple
// grouping, not the real algorithm. Items at the same position form one cluster; each camera
// change of the map hands the clusters to the renderer, which puts them on the map. Not the real
// library.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener {
    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>());
        this.renderer = renderer;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        Map<LatLng, Group<T>> groups = new LinkedHashMap<LatLng, Group<T>>();
        for (T item : items) {
            Group<T> group = groups.get(item.getPosition());
            if (group == null) {
                group = new Group<T>(item.getPosition());
                groups.put(item.getPosition(), group);
            }
            group.items.add(item);
        }
        renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(groups.values()));
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<T>();

        Group(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
