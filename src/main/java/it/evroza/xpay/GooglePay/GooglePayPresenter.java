/*
 * Drives one Google Pay checkout for a screen whose view must be an Activity.
 * checkGooglePayAvailability asks Google Pay whether it is ready, then payWithGoogle stores the
 * request, callback and context and opens the Google Pay sheet. The sheet's result reaches
 * onActivityResult through the host Activity. On success the returned payment data is wrapped with
 * the stored request and posted to the payment server. The request, callback and payments client
 * are shared fields, so payWithGoogle must run before a result arrives, and a second payment
 * replaces the first one's state.
 */
package it.evroza.xpay.GooglePay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;

import it.evroza.xpay.CallBacks.GooglePayCallback;
import it.evroza.xpay.Models.WebApi.Config.MacConfig;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.GooglePay.ApiGooglePayRequest;
import it.evroza.xpay.Models.WebApi.Responses.GooglePay.ApiGooglePayResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;
import it.evroza.xpay.XPay;

import org.json.JSONObject;

public class GooglePayPresenter implements IGooglePayContract.Presenter {
    /**
     * Tags the sheet launched by requestPayment so onActivityResult can tell its result from other
     * activity results.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;
    private GooglePayRequest apiGooglePayRequest;
    private GooglePayCallback googlePayCallback;
    private Context mContext;
    private PaymentsClient mPaymentsClient;
    private IGooglePayContract.View mView;

    GooglePayPresenter(IGooglePayContract.View view) {
        this.mView = view;
    }

    /**
     * Reports a failed sheet as an error whose code is the status code as text and whose message
     * is the status message.
     */
    private void handleError(Status status) {
        this.googlePayCallback.onError(new ApiErrorResponse(new it.evroza.xpay.Models.Error(String.valueOf(status.getStatusCode()), status.getStatusMessage())));
    }

    private void handlePaymentSuccess(PaymentData paymentData) {
        payByGoogle(this.apiGooglePayRequest, this.googlePayCallback, paymentData);
    }

    /**
     * The annotation carries the path this call posts to. getURIByAPI is given this method's name
     * and paramsType, which copies the parameter list below, so renaming the method or changing
     * its parameters means updating both.
     */
    @URI(uriName = "/paga/googlePay")
    private void payByGoogle(GooglePayRequest apiGooglePayRequest, GooglePayCallback googlePayCallback, PaymentData paymentData) {
        Class<?>[] paramsType = {GooglePayRequest.class, GooglePayCallback.class, PaymentData.class};
        ApiGooglePayRequest request = new ApiGooglePayRequest(apiGooglePayRequest);
        // The server request copies the caller's request, adds the Google Pay payload, and is sent
        // with that request's own timeout and environment.
        request.setGooglePayPayload(paymentData);
        ApiRequestUtils.doRequest(this.mContext, apiGooglePayRequest.getTimeout(), apiGooglePayRequest.getSelectedEnvironment(), ApiUtils.getURIByAPI(GooglePayPresenter.class, "payByGoogle", paramsType), request, googlePayCallback, ApiGooglePayResponse.class);
    }

    private void requestPayment(GooglePayRequest apiGooglePayRequest) {
        // The amount in cents becomes a decimal string, for example 1999 becomes "19.99". Billing
        // or shipping parameters left null mean that address is not required.
        JSONObject paymentDataRequestJson = PaymentsUtil.getPaymentDataRequest(PaymentsUtil.centsToString(apiGooglePayRequest.getAmount()), apiGooglePayRequest.getCurrency(), apiGooglePayRequest.getMerchantName(), apiGooglePayRequest.getTerminalId(), apiGooglePayRequest.getBillingParameters(), apiGooglePayRequest.getShippingParameters());
        // A null JSON means building it hit a JSONException; the method then returns without
        // opening the sheet or calling the callback.
        if (paymentDataRequestJson == null) {
            return;
        }
        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        if (request != null) {
            // resolveTask launches the sheet for result on the view's Activity, so its outcome
            // arrives in that Activity's onActivityResult with request code 991, which must
            // forward here.
            AutoResolveHelper.resolveTask(this.mPaymentsClient.loadPaymentData(request), (Activity) this.mView, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
    }

    @Override
    public void checkGooglePayAvailability(EnvironmentUtils.Environment environment, final JSONObject billingParameters, final IGooglePayListener googlePayListener) {
        JSONObject isReadyToPayJson = PaymentsUtil.getIsReadyToPayRequest(billingParameters);
        // The listener hears false whenever the readiness request cannot be built, parsed or
        // answered, so callers get exactly one answer in each case.
        if (isReadyToPayJson == null) {
            googlePayListener.onGooglePayAvailable(false);
            return;
        }
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if (request == null) {
            googlePayListener.onGooglePayAvailable(false);
        } else {
            // The client stored here is replaced in payWithGoogle by one built from the request's
            // environment, so the environment passed here only affects the readiness check.
            this.mPaymentsClient = PaymentsUtil.createPaymentsClient((Activity) this.mView, environment);
            this.mPaymentsClient.isReadyToPay(request).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult rethrows the ApiException of a failed task, which the catch
                        // turns into false.
                        googlePayListener.onGooglePayAvailable(task.getResult(ApiException.class).booleanValue());
                    } catch (ApiException e) {
                        googlePayListener.onGooglePayAvailable(false);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                // All three branches use googlePayCallback, so payWithGoogle must have run first.
                case Activity.RESULT_OK:
                    // The payment data from the intent is sent by payByGoogle along with the
                    // request and callback stored by payWithGoogle.
                    handlePaymentSuccess(PaymentData.getFromIntent(data));
                    return;
                case Activity.RESULT_CANCELED:
                    this.googlePayCallback.onCancel();
                    return;
                case AutoResolveHelper.RESULT_ERROR:
                    handleError(AutoResolveHelper.getStatusFromIntent(data));
                    return;
                // Any other result code is ignored without calling the callback.
                default:
                    return;
            }
        }
    }

    @Override
    public void payWithGoogle(Context context, GooglePayRequest apiGooglePayRequest, GooglePayCallback googlePayCallback) {
        this.mContext = context;
        // The client is rebuilt here so the sheet uses the request's environment, even if
        // checkGooglePayAvailability used another one.
        this.mPaymentsClient = PaymentsUtil.createPaymentsClient((Activity) this.mView, apiGooglePayRequest.getSelectedEnvironment());
        this.apiGooglePayRequest = apiGooglePayRequest;
        this.googlePayCallback = googlePayCallback;
        // The secret key goes into a static field on XPay before the request is sent, so
        // everything reading XPay.macConfig shares it and a later payWithGoogle overwrites it.
        XPay.macConfig = new MacConfig(apiGooglePayRequest.getSecretKey());
        requestPayment(apiGooglePayRequest);
    }
}
