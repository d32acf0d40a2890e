/*
 * Fills a CardFormViewMultiline built in code, calls createNonce with it against the test gateway
 * and records the outcome. The shared callback stores a nonce or an error in fields that each test
 * checks after Waiting.until. Invalid card data is expected to throw out of createNonce itself,
 * while the other tests switch the gateway mode, follow the 3-D Secure page back to the form, or
 * sign with the wrong key.
 */
package it.evroza.xpay.nativeForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.webviews.Activity3DSecure;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

/** The card form's nonce, against the payment gateway stand-in (stubs/standin/gateway.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardFormViewMultilineTest {
    /**
     * Read from the environment when set, so the same tests run against a gateway configured with
     * another key.
     */
    private static final String KEY = System.getenv().getOrDefault("XPAY_SECRET_KEY", "stand-in-secret");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ApiCreaNonceResponse nonce;
    private ApiErrorResponse error;

    /**
     * Shared by every createNonce call in a test: onSuccess stores the nonce, onError the error,
     * and the tests wait on these fields.
     */
    private final ApiResponseCallback<ApiCreaNonceResponse> callback = new ApiResponseCallback<ApiCreaNonceResponse>() {
        @Override
        public void onSuccess(ApiCreaNonceResponse response) {
            nonce = response;
        }

        @Override
        public void onError(ApiErrorResponse response) {
            error = response;
        }
    };

    private CardFormViewMultiline form(String pan, String expiry, String cvv) {
        CardFormViewMultiline form = new CardFormViewMultiline(activity);
        // Called by hand because the view is made with new instead of being inflated, and Android
        // calls onFinishInflate only after inflation.
        form.onFinishInflate();
        activity.setContentView(form);
        ((EditText) form.findViewById(R.id.pan)).setText(pan);
        ((EditText) form.findViewById(R.id.expiry)).setText(expiry);
        ((EditText) form.findViewById(R.id.cvv)).setText(cvv);
        return form;
    }

    private void pay(CardFormViewMultiline form, String key) throws Exception {
        // A fresh order code per call, so a test paying twice sends two different orders.
        form.createNonce(activity, "ALIAS_TEST", key, 150, 978, "ORD" + System.nanoTime(), EnvironmentUtils.Environment.PROD, callback);
    }


    @Test
    public void cardsTheFormRejectsNeverReachTheGateway() {
        // Each case is expected to throw out of createNonce: a changed last digit of the number,
        // an expiry in the past, month 13, a two-digit code.
        assertThrows(InvalidPanException.class, () -> pay(form("4111111111111112", "12/40", "123"), KEY));
        assertThrows(InvalidExpiryDateException.class, () -> pay(form("4111111111111111", "01/20", "123"), KEY));
        assertThrows(InvalidExpiryDateException.class, () -> pay(form("4111111111111111", "13/40", "123"), KEY));
        assertThrows(InvalidCvvException.class, () -> pay(form("4111111111111111", "12/40", "12"), KEY));
    }

    @Test
    public void aCardPrintsNeitherItsNumberNorItsCode() {
        // Card's toString is checked to print neither the number nor the code it was given.
        String printed = new Card("4111111111111111", 12, 2040, "123").toString();
        assertFalse(printed.contains("4111111111111111") || printed.contains("123"));
    }

    @Test
    public void gatewayDeclinesUnlessTheTestAccepts() throws Exception {
        pay(form("4111111111111111", "12/40", "123"), KEY);
        Waiting.until(() -> error != null);
        assertEquals("Pagamento rifiutato", error.getError().getMessage());

        ShadowVolley.call("http://stand-in/_stub/gateway/mode?set=accept", null);
        // Cleared because the next wait also ends on an error; left set, it would end at once on
        // the first decline.
        error = null;
        pay(form("5555555555554444", "12/40", "123"), KEY);
        Waiting.until(() -> nonce != null || error != null);
        assertNotNull(nonce.getNonce());
    }

    @Test
    public void threeDSecureGivesTheNonceOnTheWayBack() throws Exception {
        // In 3ds mode the gateway asks for authentication, so createNonce starts Activity3DSecure,
        // which the next line waits for.
        ShadowVolley.call("http://stand-in/_stub/gateway/mode?set=3ds", null);
        pay(form("4111111111111111", "12/40", "123"), KEY);
        Waiting.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building the page from the started intent loads the gateway's form into its WebView as
        // data, from which the operation id is read.
        Activity3DSecure page = Robolectric.buildActivity(Activity3DSecure.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The cardholder confirms on the gateway's page, which sends the browser back.
        Matcher id = Pattern.compile("name=\"idOperazione\" value=\"(\\w+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(id.find());
        Matcher back = Pattern.compile("url=([^\"]+)\"").matcher(ShadowVolley.call("http://stand-in/ecomm/3ds/autenticazione", "idOperazione=" + id.group(1)));
        assertTrue(back.find());
        // Handing the unescaped return address to the page's WebViewClient delivers the nonce to
        // the callback and finishes the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back.group(1).replace("&amp;", "&"));
        assertNotNull(nonce.getNonce());
        assertTrue(page.isFinishing());
    }

    @Test
    public void answerWhoseMacDoesNotMatchIsRefused() throws Exception {
        // Signs with a key the gateway does not use; the test expects the answer to be refused
        // with MAC_ERROR rather than a nonce.
        pay(form("4111111111111111", "12/40", "123"), "not-the-key");
        Waiting.until(() -> error != null || nonce != null);
        assertEquals("MAC_ERROR", error.getError().getCode());
    }
}
