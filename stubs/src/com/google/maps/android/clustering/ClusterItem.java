// Stand-in for android-maps-utils' ClusterItem (com.google.maps.android.clustering). Not the real
// library.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
