/*
 * Sends the blacklist and cfpan requests, one public method per endpoint, in the same way as the
 * back-office group. Each call passes ApiRequestUtils.doRequest the inherited context, timeout and
 * environment, the path found by ApiUtils.getURIByAPI, the request object, the callback and the
 * response class. Endpoints fall under two path prefixes, /blacklist/ and /cfpan/, named in each
 * method's @URI annotation. Environment and timeout must be set on the instance before a call for
 * that call to use them.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiAggiungiBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaEsistenzaCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiReportAssociazioniCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiReportBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiRimuoviBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiRimuoviCFPanRequest;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiAggiungiBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaEsistenzaCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiReportAssociazioniCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiReportBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiRimuoviBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiRimuoviCFPanResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

public final class ControlliSicurezza extends BaseManagement {

    public ControlliSicurezza(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    @URI(uriName = "/blacklist/aggiungi")
    public void aggiungiBlackList(ApiAggiungiBlackListRequest apiAggiungiBlackListRequest,
                                  ApiResponseCallback<ApiAggiungiBlackListResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "aggiungiBlackList",
                                            new Class[]{ApiAggiungiBlackListRequest.class, ApiResponseCallback.class}),
                                    apiAggiungiBlackListRequest,
                                    apiResponseCallback,
                                    ApiAggiungiBlackListResponse.class );
    }

    /**
     * Resolved from /blacklist/controlla; ApiControllaBlackListResponse.class is the type
     * doRequest is asked to produce and has to agree with the callback's type argument.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/blacklist/controlla")
    public void controllaBlackList(ApiControllaBlackListRequest apiControllaBlackListRequest,
                                   ApiResponseCallback<ApiControllaBlackListResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "controllaBlackList",
                                            new Class[]{ApiControllaBlackListRequest.class, ApiResponseCallback.class}),
                                    apiControllaBlackListRequest,
                                    apiResponseCallback,
                                    ApiControllaBlackListResponse.class );
    }

    /**
     * First method under the /cfpan/ prefix; the Class array lists
     * ApiControllaEsistenzaCFPanRequest then the raw ApiResponseCallback, because generic
     * arguments are erased at run time.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/cfpan/controllaEsistenza")
    public void controllaEsistenzaCFPan(ApiControllaEsistenzaCFPanRequest apiControllaEsistenzaCFPanRequest,
                                        ApiResponseCallback<ApiControllaEsistenzaCFPanResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "controllaEsistenzaCFPan",
                                            new Class[]{ApiControllaEsistenzaCFPanRequest.class, ApiResponseCallback.class}),
                                    apiControllaEsistenzaCFPanRequest,
                                    apiResponseCallback,
                                    ApiControllaEsistenzaCFPanResponse.class );
    }

    /**
     * Lookup key (ControlliSicurezza.class, "reportAssociazioniCFPan",
     * [ApiReportAssociazioniCFPanRequest, ApiResponseCallback]) selects the method annotated with
     * /cfpan/reportAssociazioni.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/cfpan/reportAssociazioni")
    public void reportAssociazioniCFPan(ApiReportAssociazioniCFPanRequest apiReportAssociazioniCFPanRequest,
                                        ApiResponseCallback<ApiReportAssociazioniCFPanResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "reportAssociazioniCFPan",
                                            new Class[]{ApiReportAssociazioniCFPanRequest.class, ApiResponseCallback.class}),
                                    apiReportAssociazioniCFPanRequest,
                                    apiResponseCallback,
                                    ApiReportAssociazioniCFPanResponse.class );
    }

    /**
     * Its path is /blacklist/reportBlackList, the only one here whose last segment repeats the
     * prefix; the name string passed to the lookup is the Java method name, not the path.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/blacklist/reportBlackList")
    public void reportBlackList(ApiReportBlackListRequest apiReportBlackListRequest,
                                ApiResponseCallback<ApiReportBlackListResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "reportBlackList",
                                            new Class[]{ApiReportBlackListRequest.class, ApiResponseCallback.class}),
                                    apiReportBlackListRequest,
                                    apiResponseCallback,
                                    ApiReportBlackListResponse.class );
    }

    /**
     * Shares the last path segment rimuovi with rimuoviCFPan; the /blacklist/ prefix and the
     * distinct method name keep the two lookups apart.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/blacklist/rimuovi")
    public void rimuoviBlackList(ApiRimuoviBlackListRequest apiRimuoviBlackListRequest,
                                 ApiResponseCallback<ApiRimuoviBlackListResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "rimuoviBlackList",
                                            new Class[]{ApiRimuoviBlackListRequest.class, ApiResponseCallback.class}),
                                    apiRimuoviBlackListRequest,
                                    apiResponseCallback,
                                    ApiRimuoviBlackListResponse.class );
    }

    /**
     * Resolved to /cfpan/rimuovi; like the other methods here it returns nothing, and its outcome
     * is reported through apiResponseCallback rather than a return value.
     */
    @SuppressWarnings("unused")
    @URI(uriName = "/cfpan/rimuovi")
    public void rimuoviCFPan(ApiRimuoviCFPanRequest apiRimuoviCFPanRequest,
                             ApiResponseCallback<ApiRimuoviCFPanResponse> apiResponseCallback) {
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment,
                                    ApiUtils.getURIByAPI(ControlliSicurezza.class, "rimuoviCFPan",
                                            new Class[]{ApiRimuoviCFPanRequest.class, ApiResponseCallback.class}),
                                    apiRimuoviCFPanRequest,
                                    apiResponseCallback,
                                    ApiRimuoviCFPanResponse.class );
    }
}
