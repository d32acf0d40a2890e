/*
 * Supplies the content of a map marker's info window, showing only the marker's title.
 */
package app.transit;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import it.genova.amt.app.R;

public class PathInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater;

    public PathInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes the map call
        // getInfoContents for the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on every call, so nothing carries over between markers.
        View v = inflater.inflate(R.layout.info_windows_marker_percorsi, null);
        TextView tv = (TextView) v.findViewById(R.id.markerTitle);
        tv.setText(marker.getTitle());
        return v;
    }
}
