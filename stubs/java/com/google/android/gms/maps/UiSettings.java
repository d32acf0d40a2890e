// Stand-in for Google Maps' UiSettings: the map is drawn by Google Play services, which can't run
// here. The stand-in map pans by dragging and zooms by double tap where these allow it; it draws no
// toolbar and no my-location button.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scrollGestures = true, zoomGestures = true;

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
