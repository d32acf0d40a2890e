/*
 * Three callbacks report the terminal payment page: a confirmation or a cancellation with the
 * page's response, or an ApiErrorResponse.
 */
package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeBaseResponse;

/**
 * Result of the terminal payment page, as FrontOfficeCallbackQP.
 */
public interface FrontOfficeCallbackXP {
    void onConfirm(ApiFrontOfficeBaseResponse response);

    void onCancel(ApiFrontOfficeBaseResponse response);

    void onError(ApiErrorResponse error);
}
