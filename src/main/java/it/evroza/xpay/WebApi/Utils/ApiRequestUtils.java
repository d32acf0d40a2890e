/*
 * Sends signed JSON POST requests to the XPay API through Volley and checks the MAC of each reply
 * before the caller sees it. doRequest signs the request, serializes it, and wraps it in a
 * BaseRequest with fixed headers and no retries. It adds that request to one lazily created
 * RequestQueue, which all calls share. On a reply, isMacValid runs first. Then the code either
 * reports the server's error, opens Activity3DSecure with HTML returned for a 3D Secure step, or
 * calls onSuccess. Transport failures are mapped to an HTTP-like code and message before reaching
 * ApiResponseCallback.onError.
 */
package it.evroza.xpay.WebApi.Utils;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeBaseResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNonceVerificaCartaResponse;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiCreaNoncePagamentoRicorrente3DSResponse;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.Utils.Exceptions.ResponseException;
import it.evroza.xpay.Utils.HostedPayments.ParcelUtils;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.WebApi.Classes.HostedPayments;
import it.evroza.xpay.WebApi.Classes.PrimiPagamentiRecurring;
import it.evroza.xpay.WebApi.Classes.Ricorrenze;
import it.evroza.xpay.WebApi.Communication.BaseRequest;
import it.evroza.xpay.XPay;
import it.evroza.xpay.webviews.Activity3DSecure;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state; the shared request queue is its only mutable static state.
 */
public final class ApiRequestUtils {

    private static final String TAG = "ApiRequestUtils";

    /**
     * MAX RETRY per la request
     */
    private static final int XPAY_MAX_RETRY = 0;

    /**
     * Coda delle request, una sola per tutte le chiamate
     */
    private static RequestQueue requestQueue;

    /**
     * Con questa funzione aggiungiamo il MAC alla requests
     */
    private static <REQUEST extends ApiBaseRequest> boolean addMACToRequest(REQUEST request) throws MacException {
        // Computes the MAC over the request's parameters with the global XPay.macConfig and stores
        // it on the request. It returns true once the MAC is set and false if encoding fails.
        try {
            String mac = XPay.macConfig.getParametricMAC(request);
            request.setMac(mac);
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
            return false;
        } catch (NullPointerException e) {
            // The NullPointerException is used to diagnose setup. A missing macConfig, or a null
            // or empty secret key, becomes a MacException with a setup hint. Any other cause only
            // yields false.
            if (XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if (XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }
            return false;
        }

        return true;
    }

    /**
     * Questa funzione esegue la request
     */
    public static <RESPONSE extends ApiBaseResponse, REQUEST extends ApiBaseRequest> void doRequest(final Context context,
                                                                                                    final int timeout,
                                                                                                    final EnvironmentUtils.Environment selectedEnvironment,
                                                                                                    final String endPoint,
                                                                                                    final REQUEST request,
                                                                                                    final ApiResponseCallback<RESPONSE> apiResponseCallback,
                                                                                                    final Class<RESPONSE> cls) {

        // endPoint is appended verbatim to this base, so it must begin with the path separator it
        // needs to form a valid URL.
        final String finalBaseUrl = APIUrls.BASE_DOMAIN + "/ecomm/api";

        // The anonymous Runnable is run directly with run(), not on a new thread, so signing,
        // serializing and queueing all happen synchronously on the caller's thread.
        new Runnable() {

            @Override
            public void run() {
                try {
                    // Signing must come before getJsonRequest so the MAC is already on the request
                    // when it is serialized. A MacException here skips sending and goes to the
                    // catch at the end with code MAC_ERROR.
                    addMACToRequest(request);
                    XPayLogger.logInfo("Request MAC String: " + request.getMac());

                    String jsonRequest = getJsonRequest(request);

                    // The anonymous BaseRequest subclass gets POST, the full URL, the JSON body,
                    // both listeners and cls for decoding. It also overrides getHeaders, which
                    // both Volley and logRequest read.
                    BaseRequest<RESPONSE> stringRequest = new BaseRequest<RESPONSE>(
                            Request.Method.POST, finalBaseUrl + endPoint, jsonRequest,
                            new com.android.volley.Response.Listener<RESPONSE>() {
                                @Override
                                public void onResponse(RESPONSE response) {
                                    try {
                                        // The order of checks matters. The MAC is verified first,
                                        // then the server's success flag, then each 3D Secure
                                        // response type in turn. onSuccess is reached only if all
                                        // of these pass through.
                                        if (isMacValid(response)) {
                                            // The MAC matched, but the server reports a failure,
                                            // so the server's own error object is forwarded
                                            // unchanged.
                                            if (!response.isSuccess()) {
                                                apiResponseCallback.onError(new ApiErrorResponse(
                                                                response.getResult(),
                                                                response.getOperationId(),
                                                                response.getTimeStamp(),
                                                                response.getMac(),
                                                                response.getError()
                                                        )
                                                );
                                            } else if (response instanceof ApiCreaNonceResponse && ((ApiCreaNonceResponse) response).getHtmlFromApi() != null && !((ApiCreaNonceResponse) response).getHtmlFromApi().equals("")) {
                                                // Start 3D WebView Activity
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                // Non-empty HTML on a hosted-payments nonce reply
                                                // means a 3D Secure page must be shown. This branch
                                                // opens Activity3DSecure and invokes no callback
                                                // here.
                                                startActivity3DSHP(
                                                        context,
                                                        ((ApiCreaNonceResponse) response).getHtmlFromApi(),
                                                        selectedEnvironment,
                                                        ParcelUtils.HPCaller.API_CREA_NONCE
                                                );
                                            } else if (response instanceof ApiCreaNonceVerificaCartaResponse && ((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi() != null && !((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi().equals("")) {
                                                // Start 3D WebView Activity
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                // A card-verification nonce uses the first-payments
                                                // launcher. The first 3DS payment below uses the
                                                // same launcher with a different caller tag.
                                                startActivity3DSPrimiPagamenti(
                                                        context,
                                                        ((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi(),
                                                        selectedEnvironment,
                                                        ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_VERIFICA_CARTA
                                                );
                                            } else if (response instanceof ApiCreaNoncePagamentoRicorrente3DSResponse && ((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi() != null && !((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi().equals("")) {
                                                // Start 3D WebView Activity
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                // A recurring 3DS payment nonce opens the 3D Secure
                                                // page with the recurring-payments data attached.
                                                startActivity3DSRicorrenze(
                                                        context,
                                                        ((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi(),
                                                        selectedEnvironment,
                                                        ParcelUtils.RicorrenzeCaller.API_CREA_NONCE_PAGA_RICO_3DS
                                                );
                                            } else if (response instanceof ApiCreaNoncePrimoPagamento3DSResponse && ((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi() != null && !((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi().equals("")) {
                                                // Start 3D WebView Activity
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                startActivity3DSPrimiPagamenti(
                                                        context,
                                                        ((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi(),
                                                        selectedEnvironment,
                                                        ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_PRIMO_PAGAMENTO_3DS
                                                );
                                            } else {
                                                // Reached only for a reply whose MAC is valid, that
                                                // is successful, and that has no 3D Secure HTML
                                                // pending.
                                                apiResponseCallback.onSuccess(response);
                                            }
                                        } else {
                                            // A MAC that is present but differs from the computed
                                            // one is reported as MAC_ERROR. The result, operation
                                            // id, timestamp and MAC from the reply are kept.
                                            apiResponseCallback.onError(new ApiErrorResponse(
                                                    response.getResult(),
                                                    response.getOperationId(),
                                                    response.getTimeStamp(),
                                                    response.getMac(),
                                                    new Error("MAC_ERROR", "Mac non valido!")
                                            ));
                                        }
                                    } catch (MacException e) {
                                        // Thrown by isMacValid when XPay has no MAC config or no
                                        // secret key.
                                        XPayLogger.logError("Error on MAC: " + e.getMessage());
                                        apiResponseCallback.onError(new ApiErrorResponse(
                                                response.getResult(),
                                                response.getOperationId(),
                                                response.getTimeStamp(),
                                                response.getMac(),
                                                new Error("MAC_ERROR", e.getMessage())
                                        ));
                                    } catch (ResponseException e) {
                                        // Carries the server's own error code when the reply has
                                        // no usable MAC. For example, error code "99" reaches
                                        // onError as Error("99", server message).
                                        XPayLogger.logError("Error on response: " + e.getMessage());
                                        apiResponseCallback.onError(new ApiErrorResponse(
                                                response.getResult(),
                                                response.getOperationId(),
                                                response.getTimeStamp(),
                                                response.getMac(),
                                                new Error(e.getCode(), e.getMessage())
                                        ));
                                    }
                                }
                            }
                            , new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Maps a failed call to a code and message. For example, status 404
                            // gives ("404", "Not found") and status 403 gives ("403", "Generic
                            // error!"). A failure with no network response keeps code 0 unless it
                            // is a timeout.
                            String message;
                            int code = 0;
                            if (volleyError.networkResponse != null) {
                                code = volleyError.networkResponse.statusCode;
                                switch (code) {
                                    case 400:
                                        message = "Bad request";
                                        break;
                                    case 404:
                                        message = "Not found";
                                        break;
                                    case 401:
                                        message = "Unauthorized";
                                        break;
                                    case 500:
                                        message = "Server error!";
                                        break;
                                    default:
                                        message = "Generic error!";
                                        break;
                                }
                            } else {
                                // The class must match TimeoutError exactly, so subclasses of
                                // TimeoutError fall into the generic branch with code 0.
                                if (volleyError.getClass().equals(TimeoutError.class)) {
                                    code = 504;
                                    message = "Gateway timeout!";
                                } else {
                                    message = "Generic error!";
                                }
                            }

                            XPayLogger.logError("Error on response from: " + volleyError.getMessage());
                            // No reply body was parsed, so this error carries only the code as a
                            // string and the message, with no result, operation id, timestamp or
                            // MAC.
                            apiResponseCallback.onError(new ApiErrorResponse(new Error(
                                    String.valueOf(code),
                                    message
                            )));
                        }
                    }, cls) {
                        // A new map is built on each call. Volley reads it when sending, and
                        // logRequest reads it before queueing.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            // The value is taken from the platform's http.agent system property.
                            headers.put("User-agent", System.getProperty("http.agent"));
                            return headers;
                        }
                    };

                    // Volley treats timeout as milliseconds for the single attempt. XPAY_MAX_RETRY
                    // is 0, so no retry is made and the backoff multiplier never applies.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            timeout,
                            XPAY_MAX_RETRY,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    ));

                    // logRequest reads getHeaders, which is declared to throw AuthFailureError.
                    // That is why AuthFailureError is caught together with MacException below.
                    logRequest(stringRequest, finalBaseUrl + endPoint);

                    // The class lock keeps concurrent callers from each creating a queue. The
                    // queue is built from the application context, not the passed context.
                    synchronized (ApiRequestUtils.class) {
                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                        }
                    }
                    // Volley sends the request on its own threads, so doRequest returns before any
                    // listener runs.
                    requestQueue.add(stringRequest);

                } catch (MacException | AuthFailureError e) {
                    // Both signing failures and header failures are reported as MAC_ERROR, without
                    // any reply fields.
                    XPayLogger.logError("Error on MAC: " + e.getMessage());
                    apiResponseCallback.onError(new ApiErrorResponse(new Error(
                            "MAC_ERROR",
                            e.getMessage()
                    )));
                }
            }
        }.run();
    }

    /**
     * Converts a request to JSON
     *
     * @param request: request
     * @param <REQUEST>: request type
     * @return json string conversion of a request
     */
    private static <REQUEST extends ApiBaseRequest> String getJsonRequest(REQUEST request) {
        // A default Gson leaves out null fields, so unset request fields do not appear in the JSON
        // body.
        Gson gson = (new GsonBuilder()).create();
        return gson.toJson(request);
    }

    /**
     * With this function, we check incoming response MAC
     *
     * @param response: <RESPONSE extends ApiBaseResponse>, response
     * @return true or false depends of check is valid
     */
    public static <RESPONSE extends ApiBaseResponse> boolean isMacValid(RESPONSE response) throws MacException, ResponseException {
        // Returns true only when the reply carries a MAC equal to the one computed locally. A
        // missing MAC with error code "50" or "99" throws ResponseException, and every other case
        // returns false.
        try {
            if (XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if (XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }

            // The expected MAC is computed from the reply's own fields with the same secret key
            // that signed the request.
            String originalMAC = XPay.macConfig.getParametricMAC(response);

            // A MAC that is null or a single space counts as absent. In that case the reply's
            // error code decides the outcome.
            if (response.getMac() != null && !response.getMac().equals(" ")) {
                if (response.getMac().equals(originalMAC)) {
                    return true;
                } else {
                    XPayLogger.logError("Invalid MAC.\n" +
                            "Received MAC:" + response.getMac() + "\n" +
                            "Calculated MAC: " + originalMAC
                    );

                    // The mismatch has already been logged with both values, and false makes the
                    // listener report MAC_ERROR.
                    return false;
                }
            } else if (response.getError().getCode().equals("50")) {
                // Code "50" is raised as ResponseException so the listener reports the server's
                // code and message instead of a MAC error.
                throw new ResponseException(response.getError().getCode(), response.getError().getMessage());
            } else {
                // Code "99" is handled the same way as "50"; any other code with no MAC just
                // returns false.
                if (response.getError().getCode().equals("99")) {
                    throw new ResponseException(response.getError().getCode(), response.getError().getMessage());
                }

                return false;
            }
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
            // If the MAC cannot be computed, the check fails instead of throwing.
            return false;
        }
    }

    /**
     * With this function, we check incoming response MAC for Front Office APIs
     *
     * @param response: <RESPONSE extends ApiFrontOfficeBaseResponse>, response
     * @return true or false depends of check is valid
     */
    public static<RESPONSE extends ApiFrontOfficeBaseResponse> boolean isMacValidFrontOffice(RESPONSE response) throws MacException {
        // Same config checks and comparison as isMacValid. Here a missing MAC, or one that does
        // not match, simply returns false, and no error code is inspected.
        try {
            if (XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if (XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }

            String originalMAC = XPay.macConfig.getParametricMAC(response);

            // Checking
            if (response.getMac() != null) {
                if (response.getMac().equals(originalMAC)) {
                    return true;
                } else {
                    XPayLogger.logError("Invalid MAC.\n" +
                            "Received MAC:" + response.getMac() + "\n" +
                            "Calculated MAC: " + originalMAC
                    );
                }
            }
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
        }
        // Reached on a mismatch, a null MAC, or an encoding failure.
        return false;
    }

    /**
     * This is tool for logging the sent request for debug purpose
     */
    private static void logRequest(BaseRequest stringRequest, String finalBaseUrl) throws AuthFailureError {

        // Joins each header entry, with a tab before each one, into one log line together with the
        // target URL.
        StringBuilder builder = new StringBuilder();
        for (Object o : stringRequest.getHeaders().entrySet()) {
            builder.append("\t").append(o);
        }
        XPayLogger.logInfo("Start sending request to " + finalBaseUrl + "\n" +
                "HEADERS: " + builder);
    }

    /**
     * Opens Activity3DSecure with the 3D Secure HTML, the environment, the caller tag and the
     * static hosted-payments object as intent extras.
     */
    private static void startActivity3DSHP(Context ctx, String html, EnvironmentUtils.Environment environment, ParcelUtils.HPCaller caller) {
        Intent intent = new Intent(ctx, Activity3DSecure.class);
        intent.putExtra("html", html);
        intent.putExtra("SELECTED_ENVIRONMENT", environment);
        // The key HP_CALLER is shared by all three launchers, although each one puts a different
        // caller enum type under it.
        intent.putExtra("HP_CALLER", caller);
        // HostedPayments.hostedPayments is the static hosted-payments object and is put into the
        // intent as an extra.
        intent.putExtra("ActivityHP", HostedPayments.hostedPayments);
        ctx.startActivity(intent);
    }

    /**
     * Same intent as startActivity3DSHP, but it carries the first-payments caller tag and the
     * static PrimiPagamentiRecurring object under ActivityPrimiPagamenti.
     */
    private static void startActivity3DSPrimiPagamenti(Context ctx, String html, EnvironmentUtils.Environment environment, ParcelUtils.PrimiPagamentiCaller caller) {
        Intent intent = new Intent(ctx, Activity3DSecure.class);
        intent.putExtra("html", html);
        intent.putExtra("SELECTED_ENVIRONMENT", environment);
        intent.putExtra("HP_CALLER", caller);
        intent.putExtra("ActivityPrimiPagamenti", PrimiPagamentiRecurring.primiPagamentiRecurring);
        ctx.startActivity(intent);
    }

    /**
     * Same intent as startActivity3DSHP, but it carries the recurring-payments caller tag and the
     * static Ricorrenze object under ActivityRicorrenze.
     */
    private static void startActivity3DSRicorrenze(Context ctx, String html, EnvironmentUtils.Environment environment, ParcelUtils.RicorrenzeCaller caller) {
        Intent intent = new Intent(ctx, Activity3DSecure.class);
        intent.putExtra("html", html);
        intent.putExtra("SELECTED_ENVIRONMENT", environment);
        intent.putExtra("HP_CALLER", caller);
        intent.putExtra("ActivityRicorrenze", Ricorrenze.ricorrenze);
        ctx.startActivity(intent);
    }
}
