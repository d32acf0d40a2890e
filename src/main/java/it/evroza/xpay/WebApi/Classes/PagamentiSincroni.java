/*
 * Sends the three synchronous payment calls under /paga, each through the same getURIByAPI and
 * doRequest pattern, with the context, timeout and selectedEnvironment inherited from
 * BaseManagement. No method returns a value; each result or error goes to the supplied callback.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni.ApiPagaMOTORequest;
import it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni.ApiPagaMPIRequest;
import it.evroza.xpay.Models.WebApi.Requests.PagamentiSincroni.ApiPagaSSLRequest;
import it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni.ApiPagaMOTOResponse;
import it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni.ApiPagaMPIResponse;
import it.evroza.xpay.Models.WebApi.Responses.PagamentiSincroni.ApiPagaSSLResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Questa classe gestice le chiamate alle API per i pagamenti sincroni
 *
 */
public final class PagamentiSincroni extends BaseManagement {

    /**
     * Constructor
     *
     * @param context Context to be shared
     */
    public PagamentiSincroni(Context context) {
        super(context);
    }

    /**
     * Path of the MOTO call; "pagaMOTO" and the two classes below must keep matching this
     * signature.
     */
    @URI(uriName = "/paga/pagaMOTO")
    public void pagaMOTO(ApiPagaMOTORequest request, ApiResponseCallback<ApiPagaMOTOResponse> callback) {
        Class requestJson = ApiPagaMOTORequest.class;
        Class callbackJson = ApiResponseCallback.class;

        // ApiPagaMOTOResponse.class must agree with the callback's type argument.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(PagamentiSincroni.class, "pagaMOTO", requestJson, callbackJson), request, callback, ApiPagaMOTOResponse.class);
    }

    /**
     * Same pattern for the MPI call, with its own request, response and path.
     */
    @URI(uriName = "/paga/pagaMPI")
    public void pagaMPI(ApiPagaMPIRequest request, ApiResponseCallback<ApiPagaMPIResponse> callback) {
        Class requestJson = ApiPagaMPIRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(PagamentiSincroni.class, "pagaMPI", requestJson, callbackJson), request, callback, ApiPagaMPIResponse.class);
    }

    /**
     * Same pattern for the SSL call; the name string passed below is pagaSSL.
     */
    @URI(uriName = "/paga/pagaSSL")
    public void pagaSSL(ApiPagaSSLRequest request, ApiResponseCallback<ApiPagaSSLResponse> callback) {
        Class requestJson = ApiPagaSSLRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(PagamentiSincroni.class, "pagaSSL", requestJson, callbackJson), request, callback, ApiPagaSSLResponse.class);
    }


}
