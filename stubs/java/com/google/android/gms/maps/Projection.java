// Stand-in for Google Maps' Projection: the map is drawn by Google Play services, which can't run
// here. Web Mercator, 256 dp for the whole world at zoom 0, as Google's maps use.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double scale, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        scale = 256 * density * Math.pow(2, camera.zoom);
        centreX = x(camera.target.longitude) * scale;
        centreY = y(camera.target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    /** World x in [0, 1] of a longitude. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y in [0, 1] (north to south) of a latitude. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * scale - centreX + width / 2.0),
                (int) Math.round(y(location.latitude) * scale - centreY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((centreX + point.x - width / 2.0) / scale, (centreY + point.y - height / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
