/*
 * Drives GooglePayPresenter through a test activity: pay() starts a Google Pay payment and waits
 * until the presenter reports an error, then the tests read that error. The payment data that
 * PaymentsClient hands back is set per test through its static setter and cleared after each test.
 * What the payment sheet returns decides whether the flow stops early or goes on to the gateway,
 * which declines.
 */
package it.evroza.xpay.GooglePay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.evroza.xpay.CallBacks.GooglePayCallback;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.GooglePay.ApiGooglePayResponse;
import it.genova.amt.app.Waiting;

/** A Google Pay payment: the payment sheet's token goes to the gateway stand-in, which declines it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GooglePayPresenterTest {

    /**
     * Forwards every activity result to its presenter, which is how the payment sheet's outcome
     * reaches GooglePayPresenter.
     */
    public static class PayActivity extends Activity implements IGooglePayContract.View {
        final GooglePayPresenter presenter = new GooglePayPresenter(this);

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ApiErrorResponse error;

    private void pay() {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Reset because one test calls pay() twice; left set, the second wait would end at once on
        // the first call's error.
        error = null;
        // The nanoTime suffix gives each call its own order code.
        activity.presenter.payWithGoogle(activity, new GooglePayRequest("ALIAS_TEST", System.getenv().getOrDefault("XPAY_SECRET_KEY", "stand-in-secret"),
                "TERM1", "GP" + System.nanoTime(), "IT", 250, "Negozio", "978"), new GooglePayCallback() {
            public void onCancel() {
            }

            public void onSuccess(ApiGooglePayResponse response) {
            }

            public void onError(ApiErrorResponse response) {
                error = response;
            }
        });
        // Only onError sets the field, so pay() returns just for flows that end in onError.
        Waiting.until(() -> error != null);
    }

    @After
    public void tearDown() {
        // Clears the payment data a test set, since it is static and would otherwise carry into
        // the next test.
        PaymentsClient.setPaymentData(null);
    }

    @Test
    public void paymentSheetAsksTheRequestsCurrency() throws Exception {
        assertEquals("USD", PaymentsUtil.getPaymentDataRequest("2.50", "840", "Negozio", "TERM1", null, null)
                .getJSONObject("transactionInfo").getString("currencyCode"));
    }

    @Test
    public void paymentSheetErrorAndGatewayDeclineReachOnError() {
        pay();
        assertEquals("409", error.getError().getCode());

        // With payment data carrying token tok, the flow reaches the gateway, whose decline
        // message is checked next.
        PaymentsClient.setPaymentData("{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"tok\"}}}");
        pay();
        assertEquals("Pagamento rifiutato", error.getError().getMessage());
    }
}
