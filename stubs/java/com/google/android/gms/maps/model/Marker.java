// Stand-in for Google Maps' Marker: the map is drawn by Google Play services, which can't run here.
// A marker copies its options when added; the map it is on opens its info window and removes it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private final Consumer<Marker> showInfoWindow, remove;

    public Marker(String id, MarkerOptions options, Consumer<Marker> showInfoWindow, Consumer<Marker> remove) {
        this.id = id;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        zIndex = options.getZIndex();
        this.showInfoWindow = showInfoWindow;
        this.remove = remove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void showInfoWindow() {
        showInfoWindow.accept(this);
    }

    public void remove() {
        remove.accept(this);
    }

    /** The icon to draw, or null for the default pin; for the stand-in MapView. */
    public Drawable getIconDrawable(Context context) {
        return icon == null ? null : icon.toDrawable(context);
    }
}
