/*
 * Runs the last step of a 3-D Secure check in a web view and hands its result to the callback of
 * the call that started it. loadData reads the environment, the caller enum and the matching
 * Parcelable owner from the Intent, then installs a ResultClient and loads the page. When the page
 * returns, castXPayProtocol reshapes the query as the API's JSON answer. deliver then parses it,
 * checks the MAC and success flag, and answers exactly one callback method before the activity
 * closes.
 */
package it.evroza.xpay.webviews;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNonceVerificaCartaResponse;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiCreaNoncePagamentoRicorrente3DSResponse;
import it.evroza.xpay.Models.WebViewClients.BaseWebViewClientQP;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.Utils.Exceptions.ResponseException;
import it.evroza.xpay.Utils.HostedPayments.ParcelUtils;
import it.evroza.xpay.WebApi.Classes.HostedPayments;
import it.evroza.xpay.WebApi.Classes.PrimiPagamentiRecurring;
import it.evroza.xpay.WebApi.Classes.Ricorrenze;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;

/**
 * Shows the gateway's 3-D Secure page ("html", from ApiRequestUtils). The page sends the browser
 * back to APIUrls.SDK_RESPONSE_URL with the outcome in the query; that answer, its MAC checked,
 * goes to the callback of the call that asked for the nonce ("HP_CALLER").
 */
public class Activity3DSecure extends BaseWebViewActivity {

    @Override
    void loadData() {
        selectedEnvironment = (EnvironmentUtils.Environment) getIntent().getSerializableExtra("SELECTED_ENVIRONMENT");
        Object caller = getIntent().getSerializableExtra("HP_CALLER");
        ResultClient client;
        // The caller's enum type decides which extra to read. Any caller that is neither an
        // HPCaller nor a PrimiPagamentiCaller, null included, falls to the Ricorrenze extra.
        if (caller instanceof ParcelUtils.HPCaller) {
            client = new ResultClient(getIntent().<HostedPayments>getParcelableExtra("ActivityHP"), this);
        } else if (caller instanceof ParcelUtils.PrimiPagamentiCaller) {
            client = new ResultClient(getIntent().<PrimiPagamentiRecurring>getParcelableExtra("ActivityPrimiPagamenti"), this);
        } else {
            client = new ResultClient(getIntent().<Ricorrenze>getParcelableExtra("ActivityRicorrenze"), this);
        }
        // Set after construction because the constructors take only the owner and the activity;
        // castXPayProtocol branches on this value.
        client.caller = caller;
        mWebView.setWebViewClient(client);
        // Using BASE_DOMAIN as the base URL makes the page's relative links and scripts resolve
        // against the selected gateway domain.
        mWebView.loadDataWithBaseURL(APIUrls.BASE_DOMAIN, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }

    static class ResultClient extends BaseWebViewClientQP {
        private Object caller;

        ResultClient(HostedPayments hostedPayments, Activity activity) {
            super(hostedPayments, activity);
        }

        ResultClient(PrimiPagamentiRecurring primiPagamentiRecurring, Activity activity) {
            super(primiPagamentiRecurring, activity);
        }

        ResultClient(Ricorrenze ricorrenze, Activity activity) {
            super(ricorrenze, activity);
        }

        @Override
        protected void castXPayProtocol(String url) {
            // The outcome comes as esito, idOperazione, xpayNonce, timeStamp, mac, and codice and
            // messaggio when it failed: read with the names of the API's JSON answer.
            Uri uri = Uri.parse(url);
            JsonObject json = new JsonObject();
            // Each distinct parameter name becomes a string property. For a repeated name, only
            // its first value is kept, as Uri.getQueryParameter returns.
            for (String name : uri.getQueryParameterNames()) {
                json.addProperty(name, uri.getQueryParameter(name));
            }
            // The answer model keeps error details under "errore", so they are moved into a nested
            // object. For example, ?esito=KO&codice=X&messaggio=Y becomes {esito:"KO",
            // errore:{codice:"X", messaggio:"Y"}}. A missing messaggio becomes JSON null.
            if (json.has("codice")) {
                JsonObject error = new JsonObject();
                error.add("codice", json.remove("codice"));
                error.add("messaggio", json.remove("messaggio"));
                json.add("errore", error);
            }
            // Constants are compared by identity. HPCaller has one constant, so the first branch
            // covers it. Any value not listed here, including a null caller, takes the Ricorrenze
            // branch.
            if (caller == ParcelUtils.HPCaller.API_CREA_NONCE) {
                deliver(json, ApiCreaNonceResponse.class, hostedPayments.creaNonceCallback);
            } else if (caller == ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_VERIFICA_CARTA) {
                deliver(json, ApiCreaNonceVerificaCartaResponse.class, primiPagamentiRecurring.creaNonceVerificaCartaCallback);
            } else if (caller == ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_PRIMO_PAGAMENTO_3DS) {
                deliver(json, ApiCreaNoncePrimoPagamento3DSResponse.class, primiPagamentiRecurring.creaNoncePrimoPagamento3DSCallback);
            } else {
                deliver(json, ApiCreaNoncePagamentoRicorrente3DSResponse.class, ricorrenze.creaNoncePagamentoRicorrente3DSCallback);
            }
            // Closes the activity after the chosen callback has returned, whatever the outcome.
            activity.finish();
        }

        /**
         * Parses the JSON into cls, then checks the MAC before the success flag; onSuccess runs
         * only when both pass. On any failure, including a thrown exception, onError gets the
         * parsed response's result, operation id, time stamp and MAC, plus the error found.
         */
        private static <R extends ApiBaseResponse> void deliver(JsonObject json, Class<R> cls, ApiResponseCallback<R> callback) {
            R response = new Gson().fromJson(json, cls);
            Error error = null;
            try {
                // The MAC is checked first so that a forged or altered answer is never read as a
                // success. MacException and ResponseException are turned into an Error with their
                // message, and ResponseException keeps its code.
                if (!ApiRequestUtils.isMacValid(response)) {
                    error = new Error("MAC_ERROR", "Mac non valido!");
                } else if (!response.isSuccess()) {
                    error = response.getError();
                }
            } catch (MacException e) {
                error = new Error("MAC_ERROR", e.getMessage());
            } catch (ResponseException e) {
                error = new Error(e.getCode(), e.getMessage());
            }
            if (error == null) {
                callback.onSuccess(response);
            } else {
                callback.onError(new ApiErrorResponse(response.getResult(), response.getOperationId(),
                        response.getTimeStamp(), response.getMac(), error));
            }
        }
    }
}
