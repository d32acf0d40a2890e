// Stand-in for Google Pay's PaymentsClient: Google Pay runs in Google Play services, which can't run
// here. Billing: the stand-in account holds no card, so it is not ready to pay and the payment sheet
// answers with an error, unless a test's own call gives it the PaymentData JSON it pays with.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static volatile String paymentDataJson;

    PaymentsClient() {
    }

    /** For a test's own call: the PaymentData JSON the payment sheet answers with; null (the start) for no card. */
    public static void setPaymentData(String json) {
        paymentDataJson = json;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(paymentDataJson != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        String json = paymentDataJson;
        if (json == null)
            return Tasks.forException(new ApiException(new Status(WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR, "no payment method")));
        return Tasks.forResult(PaymentData.fromJson(json));
    }
}
