// Stand-in for android-maps-utils' Cluster: the library draws on Google's map, which can't run
// here; the stand-in clusters on the stand-in map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
