package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;

/**
 * Result of a Web API call: onSuccess with a response whose MAC was checked, onError otherwise.
 */
public interface ApiResponseCallback<T> {
    void onSuccess(T response);

    void onError(ApiErrorResponse error);
}
