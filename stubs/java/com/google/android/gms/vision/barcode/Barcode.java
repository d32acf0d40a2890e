// Stand-in for Mobile Vision's Barcode: Mobile Vision runs in Google Play services, which can't run here.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public final String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
