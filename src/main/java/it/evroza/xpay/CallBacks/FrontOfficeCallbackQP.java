package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;

/**
 * Result of the payment page: onConfirm with the page's result (failed and with an error when its
 * MAC does not match), onCancel when the buyer leaves the page, onError otherwise.
 */
public interface FrontOfficeCallbackQP {
    void onConfirm(ApiFrontOfficeQPResponse response);

    void onCancel(ApiFrontOfficeQPResponse response);

    void onError(ApiErrorResponse error);
}
