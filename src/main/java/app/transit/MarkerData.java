/*
 * Plain holder of a marker's title, snippet and position in public, freely writable fields.
 */
package app.transit;

import com.google.android.gms.maps.model.LatLng;

public class MarkerData {
    public String title, snippet;
    public LatLng position;

    public MarkerData(String title, String snippet, LatLng position) {
        this.title = title; this.snippet = snippet; this.position = position;
    }
}
