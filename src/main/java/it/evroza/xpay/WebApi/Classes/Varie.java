/*
 * Wraps the two /etc endpoints, pagaDCC and verificaDCC, with the same getURIByAPI and doRequest
 * pattern as the other BaseManagement subclasses. Each result or error goes to the supplied
 * callback.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.Varie.ApiPagaDCCRequest;
import it.evroza.xpay.Models.WebApi.Requests.Varie.ApiVerificaDCCRequest;
import it.evroza.xpay.Models.WebApi.Responses.Varie.ApiPagaDCCResponse;
import it.evroza.xpay.Models.WebApi.Responses.Varie.ApiVerificaDCCResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Questa classe gestice le chiamate alle altre API
 *
 */

public final class Varie extends BaseManagement {

    /**
     * Constructor
     *
     * @param context Context to be shared
     */
    public Varie(Context context) {
        super(context);
    }

    /**
     * The name string and the classes below must stay in step with this method's name and
     * parameter types.
     */
    @URI(uriName = "/etc/pagaDCC")
    public void pagaDCC(ApiPagaDCCRequest request, ApiResponseCallback<ApiPagaDCCResponse> callback) {
        Class requestJson = ApiPagaDCCRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(Varie.class, "pagaDCC", requestJson, callbackJson), request, callback, ApiPagaDCCResponse.class);
    }

    /**
     * Same pattern for verificaDCC, with its own request and response types.
     */
    @URI(uriName = "/etc/verificaDCC")
    public void verificaDCC(ApiVerificaDCCRequest request, ApiResponseCallback<ApiVerificaDCCResponse> callback) {
        Class requestJson = ApiVerificaDCCRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        // ApiVerificaDCCResponse.class must agree with the callback's type argument.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(Varie.class, "verificaDCC", requestJson, callbackJson), request, callback, ApiVerificaDCCResponse.class);
    }

}
