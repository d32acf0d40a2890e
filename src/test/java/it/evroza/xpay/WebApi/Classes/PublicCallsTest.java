/*
 * Exercises the library's public call classes over ShadowVolley against the test gateway, each
 * built on the same activity. setUp constructs XPay with the activity and key before each test.
 * Asynchronous calls report to an Answer, whose await() blocks until a response or an error
 * arrives. Tests that need the gateway to accept first switch it with a request to its mode
 * endpoint, and the MAC test reads and changes the static XPay.macConfig directly.
 */
package it.evroza.xpay.WebApi.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Config.MacPair;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiReportOrdiniRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiAggiungiBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaEsistenzaCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiRimuoviCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiQueryContrattiRequest;
import it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni.ApiPagaMOTORequest;
import it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni.ApiPagaSSLRequest;
import it.evroza.xpay.Models.WebApi.Requests.Varie.ApiVerificaDCCRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiReportOrdiniResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiAggiungiBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaEsistenzaCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiRimuoviCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiQueryContrattiResponse;
import it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni.ApiPagaMOTOResponse;
import it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni.ApiPagaSSLResponse;
import it.evroza.xpay.Models.WebApi.Responses.Varie.ApiVerificaDCCResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.BackOffice.ReportOrdiniUtils;
import it.evroza.xpay.WebApi.Annotations.MacGroup;
import it.evroza.xpay.WebApi.Utils.ApiUtils;
import it.evroza.xpay.XPay;
import it.evroza.xpay.webviews.ActivityFrontOfficeQP;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

/** The library's public calls against the gateway stand-in, which checks each request's MAC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PublicCallsTest {
    private static final String ALIAS = "ALIAS_TEST";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit builds a new instance per test, so each test gets its own order code; the report query
     * filters on it, keeping other tests' orders out of its rows.
     */
    private final String codTrans = "ORD" + System.nanoTime();

    /**
     * Collects the outcome of one asynchronous call: onSuccess stores the response, onError the
     * error, and await() blocks via Waiting.until until either is set, then returns this so a test
     * can read a field in the same expression.
     */
    static class Answer<T> implements ApiResponseCallback<T> {
        T response;
        ApiErrorResponse error;

        public void onSuccess(T response) {
            this.response = response;
        }

        public void onError(ApiErrorResponse error) {
            this.error = error;
        }

        Answer<T> await() {
            Waiting.until(() -> response != null || error != null);
            return this;
        }
    }


    /** A call holding a group of MAC fields. */
    public static class Grouped {
        @MacGroup
        ApiPagaSSLRequest payment;

        public ApiPagaSSLRequest getPayment() {
            return payment;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The new XPay is not kept; the calls below rely on what its construction sets up.
        new XPay(activity, System.getenv().getOrDefault("XPAY_SECRET_KEY", "stand-in-secret"));
    }

    @Test
    public void paymentPageResultReachesTheCallbackWithItsMacChecked() throws Exception {
        // One-slot array so the anonymous callback can store the response it receives.
        ApiFrontOfficeQPResponse[] confirmed = new ApiFrontOfficeQPResponse[1];
        new FrontOffice(activity).paga(new ApiFrontOfficeQPRequest(ALIAS, codTrans, "EUR", 150), false, new FrontOfficeCallbackQP() {
            public void onConfirm(ApiFrontOfficeQPResponse response) {
                confirmed[0] = response;
            }

            public void onCancel(ApiFrontOfficeQPResponse response) {
            }

            public void onError(ApiErrorResponse error) {
            }
        });
        // paga starts ActivityFrontOfficeQP; building it from that started intent loads the
        // payment page into its WebView.
        ActivityFrontOfficeQP page = Robolectric.buildActivity(ActivityFrontOfficeQP.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is fetched again to check that the gateway's page offers a card number
        // field.
        assertTrue(ShadowVolley.call(url, null).contains("name=\"pan\""));
        // The buyer pays on the gateway's page, which declines and sends the browser back.
        Matcher back = Pattern.compile("url=([^\"]+)\"").matcher(
                ShadowVolley.call(url.substring(0, url.indexOf('?')), url.substring(url.indexOf('?') + 1) + "&pan=4111111111111111&scadenza=204012&cvv=123"));
        // The gateway answers with a page whose url= value, up to the next quote, is the return
        // address.
        assertTrue(back.find());
        // The return address is HTML-escaped in the page, so &amp; is turned back into & before
        // the page's WebViewClient sees it; handling it is what calls onConfirm and finishes the
        // activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back.group(1).replace("&amp;", "&"));
        // A declined payment still arrives through onConfirm, with result KO and no error object.
        assertEquals("KO", confirmed[0].getResult());
        assertNull(confirmed[0].getError());
        assertTrue(page.isFinishing());
    }

    @Test
    public void declinedPaymentReachesOnErrorAndAnAcceptedOneIsReported() throws Exception {
        PagamentiSincroni payments = new PagamentiSincroni(activity);
        Answer<ApiPagaSSLResponse> ssl = new Answer<>();
        // Before the mode is switched the gateway declines, so pagaSSL ends in onError with its
        // message.
        payments.pagaSSL(new ApiPagaSSLRequest(ALIAS, codTrans, "4111111111111111", "204012", "123", 978, 150), ssl);
        assertEquals("Pagamento rifiutato", ssl.await().error.getError().getMessage());

        // Switches the gateway to accept for the calls that follow.
        ShadowVolley.call("http://stand-in/_stub/gateway/mode?set=accept", null);
        Answer<ApiPagaMOTOResponse> moto = new Answer<>();
        payments.pagaMOTO(new ApiPagaMOTORequest(ALIAS, codTrans, "4111111111111111", "204012", "123", 978, 150), moto);
        // An accepted MOTO payment carries an authorization code of six characters.
        assertEquals(6, moto.await().response.getAuthCode().length());

        Answer<ApiReportOrdiniResponse> report = new Answer<>();
        // The report covers today and this test's order code, filtered to authorized orders; the
        // declined SSL attempt is not expected among them, so the first row is the MOTO payment.
        new BackOffice(activity).reportOrdini(new ApiReportOrdiniRequest(ALIAS, new Date(), new Date(), ReportOrdiniUtils.Channel.TUTTI,
                new ReportOrdiniUtils.Status[]{ReportOrdiniUtils.Status.AUTORIZZATO}, codTrans), report);
        assertEquals("MOTO", report.await().response.getReport().get(0).get("canale"));
    }

    @Test
    public void securityChecksKeepTheCardsAddedAndTheAssociationsMade() throws Exception {
        ControlliSicurezza checks = new ControlliSicurezza(activity);
        // A new number each run, so it cannot already be on the black list before the first check.
        String pan = "4" + System.nanoTime();
        Answer<ApiControllaBlackListResponse> before = new Answer<>();
        checks.controllaBlackList(new ApiControllaBlackListRequest(ALIAS, pan), before);
        assertFalse(before.await().response.isPresent());
        Answer<ApiAggiungiBlackListResponse> added = new Answer<>();
        checks.aggiungiBlackList(new ApiAggiungiBlackListRequest(ALIAS, pan), added);
        added.await();
        Answer<ApiControllaBlackListResponse> after = new Answer<>();
        checks.controllaBlackList(new ApiControllaBlackListRequest(ALIAS, pan), after);
        assertTrue(after.await().response.isPresent());

        // An accepted payment carrying a tax code and a card associates the two, until removed.
        ShadowVolley.call("http://stand-in/_stub/gateway/mode?set=accept", null);
        ApiPagaSSLRequest payment = new ApiPagaSSLRequest(ALIAS, codTrans, "4111111111111111", "204012", "123", 978, 150);
        // The tax code is sent as an extra key; the gateway ties it to the card when the payment
        // is accepted.
        payment.addExtraKey("codiceFiscale", "RSSMRA80A01D969X");
        Answer<ApiPagaSSLResponse> paid = new Answer<>();
        new PagamentiSincroni(activity).pagaSSL(payment, paid);
        assertNull(paid.await().error);
        Answer<ApiControllaEsistenzaCFPanResponse> associated = new Answer<>();
        checks.controllaEsistenzaCFPan(new ApiControllaEsistenzaCFPanRequest(ALIAS, "RSSMRA80A01D969X", "4111111111111111"), associated);
        assertTrue(associated.await().response.isPresent());
        Answer<ApiRimuoviCFPanResponse> removed = new Answer<>(), again = new Answer<>();
        checks.rimuoviCFPan(new ApiRimuoviCFPanRequest(ALIAS, "RSSMRA80A01D969X", "4111111111111111"), removed);
        assertNull(removed.await().error);
        // Removing the same pair a second time fails with Associazione non trovata, which shows
        // the first removal took effect.
        checks.rimuoviCFPan(new ApiRimuoviCFPanRequest(ALIAS, "RSSMRA80A01D969X", "4111111111111111"), again);
        assertEquals("Associazione non trovata", again.await().error.getError().getMessage());
    }

    @Test
    public void macOfAnUnsetGroupAndInBase64() throws Exception {
        // For a @MacGroup field that is null, every pair ApiUtils returns is expected to have an
        // empty value.
        for (MacPair pair : ApiUtils.getParametersByAPI(Grouped.class.getDeclaredFields(), new Grouped())) {
            assertEquals("", pair.getValue());
        }
        // Changes the shared static MAC config; with Base64 on, the MAC of a request must contain
        // no line break.
        XPay.macConfig.setBase64Encode(true);
        assertFalse(XPay.macConfig.getParametricMAC(new ApiControllaBlackListRequest(ALIAS, "4111")).contains("\n"));
    }

    @Test
    public void contractsAndDccAnswerFromTheGateway() {
        Answer<ApiQueryContrattiResponse> contracts = new Answer<>();
        new GestioneContratti(activity).queryContratti(new ApiQueryContrattiRequest(ALIAS, "RSSMRA80A01D969X"), contracts);
        // The gateway knows no contracts for this tax code and answers with an empty list rather
        // than an error.
        assertEquals(Collections.emptyList(), contracts.await().response.getContracts());

        Answer<ApiVerificaDCCResponse> dcc = new Answer<>();
        new Varie(activity).verificaDCC(new ApiVerificaDCCRequest(ALIAS, codTrans, "4000056655665556", 978, 1000), dcc);
        // The DCC answer for this card gives currency 840 and an amount above the 1000 requested.
        assertEquals(840, dcc.await().response.getDCCcurrency());
        assertTrue(dcc.response.getDCCamount() > 1000);
    }
}
