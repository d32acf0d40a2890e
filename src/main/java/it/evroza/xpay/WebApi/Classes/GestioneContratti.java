/*
 * Wraps the contract-management endpoints under /contratti, one method per endpoint. Each method
 * names its request and callback classes, gets the URI from ApiUtils.getURIByAPI given this class,
 * its own method name and those classes, and then calls ApiRequestUtils.doRequest. To doRequest it
 * passes context, timeout and selectedEnvironment from BaseManagement, the request, the callback
 * and the expected response class. No method returns a value; results reach the caller only
 * through the ApiResponseCallback.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiAbilitaContrattoRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiCancellaContrattoRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiContrattoDaPOSFisicoRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiDettagliContrattoRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiDisabilitaContrattoRequest;
import it.evroza.xpay.Models.WebApi.Requests.GestioneContratti.ApiQueryContrattiRequest;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiAbilitaContrattoResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiCancellaContrattoResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiContrattoDaPOSFisicoResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiDettagliContrattiResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiDisabilitaContrattoResponse;
import it.evroza.xpay.Models.WebApi.Responses.GestioneContratti.ApiQueryContrattiResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Questa classe gestice le chiamate alle API per gestione dei contratti
 *
 */

public final class GestioneContratti extends BaseManagement {

    /**
     * Constructor
     *
     * @param context Context to be shared
     */
    public GestioneContratti(Context context) {
        super(context);
    }

    /**
     * The uriName holds this endpoint's path; the name string and classes passed below must match
     * this method's name and parameter types.
     */
    @URI(uriName = "/contratti/abilitaContratto")
    public void abilitaContratto(ApiAbilitaContrattoRequest request, ApiResponseCallback<ApiAbilitaContrattoResponse> callback) {

        // Raw Class values mirror the two parameter types, so the callback's generic argument
        // plays no part in finding the URI.
        Class requestJson = ApiAbilitaContrattoRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        // ApiAbilitaContrattoResponse.class must agree with the callback's type argument, since it
        // names the success type the callback expects.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "abilitaContratto", requestJson, callbackJson), request, callback, ApiAbilitaContrattoResponse.class);
    }

    @URI(uriName = "/contratti/cancellaContratto")
    public void cancellaContratto(ApiCancellaContrattoRequest request, ApiResponseCallback<ApiCancellaContrattoResponse> callback) {
        Class requestJson = ApiCancellaContrattoRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "cancellaContratto", requestJson, callbackJson), request, callback, ApiCancellaContrattoResponse.class);
    }

    /**
     * The string passed below is the Java method name creaContrattoDaPOSFisico, not the path
     * segment creazioneDaPosFisico, so renaming the method means updating that string too.
     */
    @URI(uriName = "/contratti/creazioneDaPosFisico")
    public void creaContrattoDaPOSFisico(ApiContrattoDaPOSFisicoRequest request, ApiResponseCallback<ApiContrattoDaPOSFisicoResponse> callback) {
        Class requestJson = ApiContrattoDaPOSFisicoRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "creaContrattoDaPOSFisico", requestJson, callbackJson), request, callback, ApiContrattoDaPOSFisicoResponse.class);
    }

    /**
     * The response class is the plural ApiDettagliContrattiResponse, matching the callback's type
     * argument rather than the request's name.
     */
    @URI(uriName = "/contratti/dettagliContratto")
    public void dettagliContratto(ApiDettagliContrattoRequest request, ApiResponseCallback<ApiDettagliContrattiResponse> callback) {
        Class requestJson = ApiDettagliContrattoRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "dettagliContratto", requestJson, callbackJson), request, callback, ApiDettagliContrattiResponse.class);
    }

    @URI(uriName = "/contratti/disabilitaContratto")
    public void disabilitaContratto(ApiDisabilitaContrattoRequest request, ApiResponseCallback<ApiDisabilitaContrattoResponse> callback) {
        Class requestJson = ApiDisabilitaContrattoRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "disabilitaContratto", requestJson, callbackJson), request, callback, ApiDisabilitaContrattoResponse.class);
    }

    /**
     * Adding an endpoint by copying a method means changing the annotation, the name string and
     * all three classes together.
     */
    @URI(uriName = "/contratti/queryContratti")
    public void queryContratti(ApiQueryContrattiRequest request, ApiResponseCallback<ApiQueryContrattiResponse> callback) {
        Class requestJson = ApiQueryContrattiRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(GestioneContratti.class, "queryContratti", requestJson, callbackJson), request, callback, ApiQueryContrattiResponse.class);
    }


}
