// Stand-in for Google Pay's IsReadyToPayRequest: Google Pay runs in Google Play services, which can't run here.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String isReadyToPayRequestJson) {
        return new IsReadyToPayRequest();
    }
}
