// Stand-in for Google Maps' MapView: the map is drawn by Google Play services, which can't run here.
// This view draws a plain background with the markers' icons (and the my-location dot) where the
// camera puts them, shows the open info window above its marker, and handles taps (marker, info
// window), long presses, drags and double taps as the map does. getMapAsync answers on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt((int) e.getX(), (int) e.getY());
                if (marker != null)
                    map.onMarkerTap(marker);
                else
                    map.showInfoWindow(null);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (map.getUiSettings().scrollGestures)
                    map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(
                            new Point((int) (getWidth() / 2 + dx), (int) (getHeight() / 2 + dy)))));
                return true;
            }

            // Only a double tap zooms in this stub, always by one level about the current centre;
            // Google Maps also zooms with a pinch and zooms out with a two-finger tap.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map.getUiSettings().zoomGestures)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom + 1));
                return true;
            }
        });
    }

    /**
     * savedInstanceState is ignored, so the map always starts at its default camera; Google Maps'
     * MapView restores the map's saved state from this bundle.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops the callbacks not yet delivered. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    /** Before the first layout the screen's size stands for the view's. */
    Projection projection(CameraPosition camera) {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return new Projection(camera, width, height, getResources().getDisplayMetrics().density);
    }

    void showInfoWindow(View window) {
        if (infoWindow != null)
            removeView(infoWindow);
        infoWindow = window;
        if (window != null) {
            window.setOnClickListener(v -> map.onInfoWindowTap());
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Where the marker's icon is drawn: anchored at the middle of its bottom edge. */
    private Rect iconBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Drawable icon = marker.getIconDrawable(getContext());
        int side = (int) (24 * getResources().getDisplayMetrics().density);
        int width = icon == null || icon.getIntrinsicWidth() <= 0 ? side : icon.getIntrinsicWidth();
        int height = icon == null || icon.getIntrinsicHeight() <= 0 ? side : icon.getIntrinsicHeight();
        return new Rect(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
    }

    private List<Marker> markersByZIndex() {
        List<Marker> sorted = new ArrayList<>(map.markers);
        sorted.sort(Comparator.comparingDouble(Marker::getZIndex));
        return sorted;
    }

    private Marker markerAt(int x, int y) {
        Projection projection = map.getProjection();
        List<Marker> sorted = markersByZIndex();
        for (int i = sorted.size() - 1; i >= 0; i--)
            if (iconBounds(sorted.get(i), projection).contains(x, y))
                return sorted.get(i);
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = map.getInfoWindowMarker();
        if (infoWindow != null && marker != null) {
            Rect icon = iconBounds(marker, map.getProjection());
            int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
            infoWindow.layout(icon.centerX() - width / 2, icon.top - height, icon.centerX() - width / 2 + width, icon.top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4DA);
        Projection projection = map.getProjection();
        for (Marker marker : markersByZIndex()) {
            Rect bounds = iconBounds(marker, projection);
            Drawable icon = marker.getIconDrawable(getContext());
            if (icon != null) {
                icon.setBounds(bounds);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
            }
        }
        if (map.isMyLocationEnabled()) {
            Location location = lastKnownLocation();
            if (location != null) {
                Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                paint.setColor(0xFF4285F4);
                canvas.drawCircle(point.x, point.y, 8 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }
}
