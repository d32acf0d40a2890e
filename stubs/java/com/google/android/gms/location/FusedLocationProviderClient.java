// Stand-in for Google Play services' FusedLocationProviderClient: Google Play services can't run
// here. Locations come from Android's LocationManager (which a run or test sets): the last one is
// the newest of the enabled providers' last known; updates come from every enabled provider but the
// passive one (the fused provider mixes its sources), with the request's interval and smallest
// displacement, until removed or until the request expires.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : manager.getProviders(true))
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
                    manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, target);
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        if (request.expirationDuration != Long.MAX_VALUE)
            new Handler(target).postAtTime(() -> {
                if (listeners.get(callback) == listener)
                    removeLocationUpdates(callback);
            }, SystemClock.uptimeMillis() + request.expirationDuration);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
