package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeBaseResponse;

/**
 * Result of a payment page opened in a Custom Tab, asked of the gateway when the tab is hidden.
 */
public interface FrontOfficeCallbackChrome {
    void onConfirm(ApiFrontOfficeBaseResponse response);

    void onError(ApiErrorResponse error);
}
