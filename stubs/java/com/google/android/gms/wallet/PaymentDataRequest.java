// Stand-in for Google Pay's PaymentDataRequest: Google Pay runs in Google Play services, which can't run here.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    private PaymentDataRequest() {
    }

    public static PaymentDataRequest fromJson(String paymentDataRequestJson) {
        return new PaymentDataRequest();
    }
}
