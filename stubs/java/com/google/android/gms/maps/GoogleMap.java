// Stand-in for Google Maps' GoogleMap: the map is drawn by Google Play services, which can't run
// here. It keeps markers, camera, info window and listeners; its MapView draws the markers, shows
// the info window and turns taps and long presses into the listeners' calls.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub does not check the calling thread, unlike Google Maps, which throws when its map is
 * used off the main thread.
 */
public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MAX_ZOOM = 21;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private boolean idlePending, myLocationEnabled;
    private int nextMarkerId;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position");
        Marker marker = new Marker("m" + nextMarkerId++, options, this::showInfoWindow, this::removeMarker);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker)
            showInfoWindow(null);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        showInfoWindow(null);
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return view.projection(camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (camera.zoom < zoom)
            moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, zoom));
    }

    /** Moves at once; the idle listener is called once the moves of this turn of the main loop are done. */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            double west = Projection.x(update.bounds.southwest.longitude), east = Projection.x(update.bounds.northeast.longitude);
            double north = Projection.y(update.bounds.northeast.latitude), south = Projection.y(update.bounds.southwest.latitude);
            double fit = Math.min((update.width - 2 * update.padding) / (east - west), (update.height - 2 * update.padding) / (south - north));
            zoom = (float) (Math.log(fit / (256 * view.getResources().getDisplayMetrics().density)) / Math.log(2));
            target = Projection.latLng((west + east) / 2, (north + south) / 2);
        }
        camera = CameraPosition.fromLatLngZoom(target, Math.max(minZoom, Math.min(MAX_ZOOM, zoom)));
        view.invalidate();
        view.requestLayout();
        if (!idlePending) {
            idlePending = true;
            view.handler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null)
                    cameraIdleListener.onCameraIdle();
            });
        }
    }

    /** The stand-in moves at once, then reports the move finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            view.handler.post(callback::onFinish);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
        view.invalidate();
    }

    boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, centre on the marker and open its info window. */
    void onMarkerTap(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    void onInfoWindowTap() {
        if (infoWindowClickListener != null && infoWindowMarker != null)
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    void onLongPress(LatLng point) {
        if (mapLongClickListener != null)
            mapLongClickListener.onMapLongClick(point);
    }

    /** Opens the marker's info window (null closes it): the adapter's window, else its contents in a frame, else title and snippet. */
    void showInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && markers.contains(marker)) {
            window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
                if (contents == null && marker.getTitle() != null) {
                    TextView text = new TextView(view.getContext());
                    text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                    contents = text;
                }
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(view.getContext());
                    frame.setBackgroundColor(Color.WHITE);
                    int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
                    frame.setPadding(pad, pad, pad, pad);
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        infoWindowMarker = window == null ? null : marker;
        // The stub adds the window as a live child view, so views inside it get their own clicks;
        // Google Maps instead draws the info window as an image of the view and reports only a
        // click on the whole window.
        view.showInfoWindow(window);
    }
}
