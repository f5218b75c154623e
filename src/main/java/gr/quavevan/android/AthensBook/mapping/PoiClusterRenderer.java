/*
 * Draws the POI clusters: single items get their own title, snippet and optional icon, while
 * clusters get a "places count" title and, when they hold more than three items, a snippet made of
 * three titles plus a "more places" suffix.
 */
package gr.quavevan.android.AthensBook.mapping;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import gr.quavevan.android.AthensBook.R;

import java.util.Iterator;

public class PoiClusterRenderer extends DefaultClusterRenderer<PoiClusterItem> {
	Context context;

    public PoiClusterRenderer(Context context, GoogleMap map, ClusterManager<PoiClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(PoiClusterItem item, MarkerOptions markerOptions) {
    	super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.title(item.getTitle());
        markerOptions.snippet(item.getSnippet());
        // The icon is replaced only when the item carries one, otherwise the default marker stays.
        if (item.getIcon() != null) markerOptions.icon(item.getIcon());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<PoiClusterItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        
        int count = cluster.getSize();

        // The localized format string takes the cluster size, e.g. 7 places.
        markerOptions.title(String.format(this.context.getString(R.string.mapPlacesCount), count));

        Iterator<PoiClusterItem> items  = cluster.getItems().iterator();
        String titles = "";

        // The loop condition increments listed, so at most three titles are joined. For titles A,
        // B, C, D the result is "A, B, C".
        int listed = 0;

        // list the titles of up to three places
        while(items.hasNext() && listed++ < 3) {
            titles += items.next().getTitle();
            if(items.hasNext() && listed < 3) {
                titles += ", ";
            }
        }

        // Clusters of three or fewer get no snippet; larger ones show the first three titles
        // followed by the "more places" text.
        if(count > 3) {
            markerOptions.snippet(titles + " " + this.context.getString(R.string.mapMorePlaces));
        }
    }

    @Override
    protected void onClusterItemRendered(PoiClusterItem clusterItem, Marker marker) {
    	super.onClusterItemRendered(clusterItem, marker);
    }

    @Override
    protected void onClusterRendered(Cluster<PoiClusterItem> cluster, Marker marker) {
    	super.onClusterRendered(cluster, marker);
    }
}
