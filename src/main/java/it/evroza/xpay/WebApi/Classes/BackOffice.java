/*
 * Sends the back-office requests, one public method per operation, each handing its request object
 * and callback to ApiRequestUtils.doRequest along with the response class to produce. The endpoint
 * path comes from ApiUtils.getURIByAPI, which is given this class, the method's name and its
 * parameter types; together these identify the method carrying the matching @URI path. Context,
 * timeout and environment come from the inherited BaseManagement fields, so setEnvironment and
 * setTimeout must be called before a request for that request to use them.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiContabilizzaRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiPayMailRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiReportOrdiniRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiReportPaymailRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiStornaRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiContabilizzaResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiPayMailResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiReportOrdiniResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiReportPaymailResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiStornaResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

public final class BackOffice extends BaseManagement {

    public BackOffice(Context context) {
        super(context);
    }

    /**
     * The name string and the Class array must match this declaration exactly. Generics are
     * erased, so the callback appears as the raw ApiResponseCallback.class, and renaming the
     * method without updating the string breaks the lookup.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/contabilizza")
    public void contabilizza(ApiContabilizzaRequest apiContabilizzaRequest,
                             ApiResponseCallback<ApiContabilizzaResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "contabilizza",
                                            new Class[]{ApiContabilizzaRequest.class, ApiResponseCallback.class}),
                                    apiContabilizzaRequest,
                                    apiResponseCallback,
                                    ApiContabilizzaResponse.class );
    }

    /**
     * Path /bo/reportOrdini; the lookup key here is ("reportOrdini", ApiReportOrdiniRequest,
     * ApiResponseCallback), and ApiReportOrdiniResponse.class tells doRequest which type to build
     * for the callback.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/reportOrdini")
    public void reportOrdini(ApiReportOrdiniRequest apiReportOrdiniRequest,
                             ApiResponseCallback<ApiReportOrdiniResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "reportOrdini",
                                            new Class[]{ApiReportOrdiniRequest.class, ApiResponseCallback.class}),
                                    apiReportOrdiniRequest,
                                    apiResponseCallback,
                                    ApiReportOrdiniResponse.class );
    }

    /**
     * The annotation's path begins with an upper-case R while the method name does not; the lookup
     * key is the Java name "reportPaymail", never the path itself.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/ReportPayMail")
    public void reportPaymail(ApiReportPaymailRequest apiReportPaymailRequest,
                              ApiResponseCallback<ApiReportPaymailResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "reportPaymail",
                                            new Class[]{ApiReportPaymailRequest.class, ApiResponseCallback.class}),
                                    apiReportPaymailRequest,
                                    apiResponseCallback,
                                    ApiReportPaymailResponse.class );
    }

    /**
     * The method name and the request/response type names differ in wording here (richiestaPayMail
     * against ApiPayMailRequest), so keep the Class array tied to the parameter types, not to the
     * method name.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/richiestaPayMail")
    public void richiestaPayMail(ApiPayMailRequest apiPayMailRequest,
                                 ApiResponseCallback<ApiPayMailResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "richiestaPayMail",
                                            new Class[]{ApiPayMailRequest.class, ApiResponseCallback.class}),
                                    apiPayMailRequest,
                                    apiResponseCallback,
                                    ApiPayMailResponse.class );
    }

    /**
     * The Class array must list ApiSituazioneOrdineRequest first and the callback second, in the
     * declared parameter order, or the lookup will not match this method.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/situazioneOrdine")
    public void situazioneOrdine(ApiSituazioneOrdineRequest apiSituazioneOrdineRequest,
                                 ApiResponseCallback<ApiSituazioneOrdineResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "situazioneOrdine",
                                            new Class[]{ApiSituazioneOrdineRequest.class, ApiResponseCallback.class}),
                                    apiSituazioneOrdineRequest,
                                    apiResponseCallback,
                                    ApiSituazioneOrdineResponse.class );
    }

    /**
     * Resolves to /bo/storna using the key (BackOffice.class, "storna", [ApiStornaRequest,
     * ApiResponseCallback]), with ApiStornaResponse.class as the type doRequest is told to
     * produce.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/bo/storna")
    public void storna(ApiStornaRequest apiStornaRequest,
                       ApiResponseCallback<ApiStornaResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(BackOffice.class, "storna",
                                            new Class[]{ApiStornaRequest.class, ApiResponseCallback.class}),
                                    apiStornaRequest,
                                    apiResponseCallback,
                                    ApiStornaResponse.class );
    }
}
