/*
 * Sends the nonce request to the gateway and keeps the state the 3-D Secure page needs afterwards.
 * Before sending, creaNonce stores the callback and registers this object in a static field. A
 * later un-parcel can then find the object, because the parcel itself carries nothing.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.HostedPayments.ApiCreaNonceRequest;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Hosted payments: a card becomes a one-time nonce. When the gateway asks for 3-D Secure,
 * Activity3DSecure gets this instance back (as with FrontOffice, the parcel carries nothing) and
 * answers creaNonceCallback once the page redirects back.
 */
public final class HostedPayments extends BaseManagement implements Parcelable {

    /**
     * The last instance that called creaNonce. It stays null until then, so CREATOR yields null
     * before any call.
     */
    public static HostedPayments hostedPayments;

    public ApiResponseCallback<ApiCreaNonceResponse> creaNonceCallback;

    public HostedPayments(Context context) {
        super(context);
    }

    @URI(uriName = "/hostedPayments/creaNonce")
    public void creaNonce(ApiCreaNonceRequest request, ApiResponseCallback<ApiCreaNonceResponse> callback) {
        creaNonceCallback = callback;
        // Must be set before the request goes out, because Activity3DSecure reaches
        // creaNonceCallback only through this static field.
        hostedPayments = this;
        // The name and parameter classes passed here must match this method's signature, whose
        // @URI annotation supplies the path.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(HostedPayments.class, "creaNonce", ApiCreaNonceRequest.class, ApiResponseCallback.class), request, callback, ApiCreaNonceResponse.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<HostedPayments> CREATOR = new Parcelable.Creator<HostedPayments>() {

        @Override
        public HostedPayments createFromParcel(Parcel source) {
            return hostedPayments;
        }

        @Override
        public HostedPayments[] newArray(int size) {
            return new HostedPayments[size];
        }
    };
}
