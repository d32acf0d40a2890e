// Stand-in for Google Play services' location SettingsClient: Google Play services can't run here.
// The settings are those of Android's LocationManager: a high-accuracy request needs the GPS
// provider on, any other request the GPS or the network provider. When they don't allow it the
// task fails with a ResolvableApiException that opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean any = gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean ok = true;
        for (LocationRequest locationRequest : request.requests)
            ok &= locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : any;
        if (ok)
            return Tasks.forResult(new LocationSettingsResponse());
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings are off", settings)));
    }
}
