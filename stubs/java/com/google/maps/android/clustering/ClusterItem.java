// Stand-in for android-maps-utils' ClusterItem: the library draws on Google's map, which can't run
// here; the stand-in clusters on the stand-in map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
