// Stand-in for Google Pay's PaymentData: Google Pay runs in Google Play services, which can't run
// here. The payment's JSON, carried in an activity result's Intent.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String paymentDataJson) {
        return new PaymentData(paymentDataJson);
    }

    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    void putIntoIntent(Intent data) {
        data.putExtra(EXTRA, json);
    }

    public String toJson() {
        return json;
    }
}
