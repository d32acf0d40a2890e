/*
 * Adapts a MarkerOptions to the clustering library's ClusterItem. Position, title, snippet and
 * icon are copied once at construction, so later changes to the options do not reach the item. A
 * rank, zero until setRank is called, can be stored alongside for callers to read.
 */
package app.transit;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem {
    private final LatLng position;
    private String title, snippet;
    private int rank;
    private BitmapDescriptor icon;

    public MapClusterItem(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
