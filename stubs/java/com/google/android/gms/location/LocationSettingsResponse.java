// Stand-in for Google Play services' LocationSettingsResponse: Google Play services can't run here;
// the stand-in settings client answers it when the device's location settings allow the requests.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
