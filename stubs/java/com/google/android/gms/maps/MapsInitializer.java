// Stand-in for Google Maps' MapsInitializer: the map is drawn by Google Play services, which can't
// run here; the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
