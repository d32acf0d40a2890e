/*
 * Builds a map marker's info window contents from the marker's title and, when present, its
 * snippet as a description line. The map keeps its default frame because getInfoWindow returns
 * null.
 */
package app.transit;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import it.genova.amt.app.R;

public class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater;

    public StopInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = inflater.inflate(R.layout.info_window_marker, null);
        TextView tv = (TextView) v.findViewById(R.id.markerTitle);
        tv.setText(marker.getTitle());
        tv = (TextView) v.findViewById(R.id.markerDescription);
        // A null or empty snippet hides the description view entirely. Each call inflates a fresh
        // layout, so a hidden view never carries over to the next marker.
        if(marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setText(marker.getSnippet());
        }
        return v;
    }
}
