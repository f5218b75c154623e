/*
 * Cluster item with a fixed position and an optional title, snippet and icon, set through chained
 * setters that return the item itself; PoiClusterRenderer copies these fields onto each marker it
 * draws.
 */
package gr.quavevan.android.AthensBook.mapping;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PoiClusterItem implements ClusterItem {
    private final LatLng position;
    private String title;
    private String snippet;
    /**
     * Null unless setIcon is called, in which case the renderer keeps the default marker icon.
     */
    private BitmapDescriptor icon;

    public PoiClusterItem(double lat, double lng) {
        position = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
    
    public String getTitle() {
		return title;
	}
    
    public PoiClusterItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getSnippet() {
		return snippet;
	}
	
	public PoiClusterItem setSnippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
	
	public PoiClusterItem setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
