// Stand-in for android-maps-utils' ClusterManager: the library draws on Google's map, which can't
// run here. It groups the items lying within 100 dp of one another at the camera's zoom (as the
// library's default algorithm does), has the renderer draw them, groups again when the zoom
// changes, and passes marker and info-window taps on to the cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = Float.NaN;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
    }

    /** The stand-in draws each change at once, without animation. */
    public void setAnimation(boolean animate) {
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /**
     * Runs at once on the calling thread and redraws before returning, where the library clusters
     * on a background task and renders later.
     */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double span = 100 / (256 * Math.pow(2, clusteredZoom));
        Set<Cluster<T>> clusters = new HashSet<>();
        Set<T> done = new HashSet<>();
        // Each unassigned item, in insertion order, takes every unassigned item within its square;
        // unlike the library's default algorithm, an item never moves to a later, closer cluster.
        for (T item : items) {
            if (done.contains(item))
                continue;
            List<T> near = new ArrayList<>();
            for (T other : items)
                if (!done.contains(other) && Math.abs(x(other) - x(item)) <= span / 2 && Math.abs(y(other) - y(item)) <= span / 2)
                    near.add(other);
            done.addAll(near);
            clusters.add(new Group<>(item.getPosition(), near));
        }
        renderer.onClustersChanged(clusters);
    }

    private static double x(ClusterItem item) {
        return (item.getPosition().longitude + 180) / 360;
    }

    private static double y(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(item.getPosition().latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom)
            cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null && itemInfoWindowClickListener != null)
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items;

        Group(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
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
