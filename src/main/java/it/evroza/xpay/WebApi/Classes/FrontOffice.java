/*
 * Starts front-office payments in two ways and reports their outcome to callbacks the caller
 * supplies. The paga overloads pack a QP or XP request into an Intent for an in-app payment
 * activity, keep the callback in a public field and hand this instance over as a Parcelable.
 * writeToParcel writes nothing and CREATOR returns the static frontOffice, so the activity gets
 * back the object last stored there. pagaChrome instead opens the payment page in a Custom Tab;
 * each time the tab is hidden it asks the paymentSdkResult endpoint for the outcome and passes it
 * to the Chrome callback. Context, timeout and selectedEnvironment come from BaseManagement.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackChrome;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackXP;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeBaseRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeXPRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiPaymentResultRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiPaymentResultResponse;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;
import it.evroza.xpay.webviews.ActivityFrontOfficeQP;
import it.evroza.xpay.webviews.ActivityFrontOfficeXP;

/**
 * Questa classe gestice le chiamate alle API di front office
 *
 */

public final class FrontOffice extends BaseManagement implements Parcelable {

    /**
     * Hand-off slot that paga fills before starting the activity and that CREATOR returns on
     * unparceling. It holds one instance, so a later paga call on another FrontOffice replaces it,
     * and it stays null until paga runs.
     */
    private static FrontOffice frontOffice;
    /**
     * Passed unchanged to the Custom Tabs builder and read only inside the service-connected
     * callback, so it should be set before pagaChrome. It is 0 if setToolbarColor is never called.
     */
    int toolbarColor;

    /**
     * Replaced on each QP paga call; being public and non-final, any holder of this instance can
     * read or swap it, and the XP field below works the same way.
     */
    public FrontOfficeCallbackQP frontOfficeQPCallback = null;
    public FrontOfficeCallbackXP frontOfficeXPCallback = null;
    /**
     * Client from the latest Custom Tabs connection, set to null again when the service
     * disconnects.
     */
    CustomTabsClient mClient;

    /**
     * Constructor
     *
     * @param context Context to be shared
     */
    public FrontOffice(Context context) {
        super(context);
    }

    /**
     * Binds to the Custom Tabs service of the package chosen by CustomTabsHelper. Warming up,
     * opening the session and launching the page all happen in the connection callback, so nothing
     * is shown if the service never connects. request is used afterwards only for its alias,
     * codTrans and concrete type.
     */
    private <REQUEST extends ApiFrontOfficeBaseRequest> void createChromeSession(final Context context, Uri uri, final REQUEST request, final FrontOfficeCallbackChrome chrome) {
        CustomTabsClient.bindCustomTabsService(context, CustomTabsHelper.getPackageNameToUse(context), new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
                // Asks the browser process to start before the launch; the flags value 0 requests
                // no options.
                mClient.warmup(0L);
                CustomTabsSession mCustomTabsSession = mClient.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        super.onNavigationEvent(navigationEvent, extras);

                        // TAB_HIDDEN fires whenever the tab stops being visible, so a result query
                        // is made on every such event, not just once, and the outcome comes from
                        // the server rather than from the page.
                        if (navigationEvent == TAB_HIDDEN) {
                            ApiPaymentResultRequest requestPaymentResult = new ApiPaymentResultRequest(request.getAlias(), request.getCodTrans());
                            paymentResult(requestPaymentResult, new ApiResponseCallback<ApiPaymentResultResponse>() {
                                @Override
                                public void onError(ApiErrorResponse reason) {
                                    chrome.onError(reason);
                                }

                                @Override
                                public void onSuccess(ApiPaymentResultResponse response) {
                                    // A QP request yields getPaymentQP; every other
                                    // ApiFrontOfficeBaseRequest subtype, an XP request included,
                                    // yields getPaymentXP.
                                    if (request instanceof ApiFrontOfficeQPRequest) {
                                        chrome.onConfirm(response.getPaymentQP());
                                    } else {
                                        chrome.onConfirm(response.getPaymentXP());
                                    }
                                }
                            });
                        }
                    }
                });

                // Hints the URL for preloading just before the real launch of the same address.
                mCustomTabsSession.mayLaunchUrl(uri, null, null);

                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession);

                builder.setToolbarColor(toolbarColor);
                final CustomTabsIntent customTabsIntent = builder.build();
                // The page is launched through the session built above, which is what routes its
                // navigation events to the callback.
                customTabsIntent.launchUrl(context, uri);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        });
    }

    /**
     * The annotation holds this endpoint's path. The name and parameter classes given to
     * getURIByAPI below mirror this method's signature, so they must change together with it.
     */
    @URI(uriName = "/sdkmobile/paymentSdkResult")
    final void paymentResult(ApiPaymentResultRequest request, ApiResponseCallback<ApiPaymentResultResponse> callback) {
        Class requestJson = ApiPaymentResultRequest.class;
        Class callbackJson = ApiResponseCallback.class;

        // ApiPaymentResultResponse.class is the type the callback's success result is declared
        // with.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, ApiUtils.getURIByAPI(FrontOffice.class, "paymentResult", requestJson, callbackJson), request, callback, ApiPaymentResultResponse.class);
    }


    /**
     * Consente di effettuare il pagamento
     *
     * @param request                ApiFrontOfficeQPRequest
     * @param sharing                boolean
     * @param frontOfficeQPCallback  FrontOfficeCallbackQP
     */
    public void paga(ApiFrontOfficeQPRequest request, boolean sharing, FrontOfficeCallbackQP frontOfficeQPCallback) {

        // Stored before the activity starts, so it is already in place when the activity receives
        // this instance.
        this.frontOfficeQPCallback = frontOfficeQPCallback;

        final Intent frontOfficeIntent = new Intent(context, ActivityFrontOfficeQP.class);
        // QP extras use lowercase keys, with divisa carrying getCurrency and importo carrying
        // getAmount, while the XP overload uses uppercase keys.
        frontOfficeIntent.putExtra("alias", request.getAlias());
        frontOfficeIntent.putExtra("codTrans", request.getCodTrans());
        frontOfficeIntent.putExtra("divisa", request.getCurrency());
        frontOfficeIntent.putExtra("importo", request.getAmount());
        frontOfficeIntent.putExtra("mac", request.getMac());

        frontOfficeIntent.putExtra("environment", selectedEnvironment);

        frontOfficeIntent.putExtra("extraKeys", request.getExtraKeys());

        // The sharing flag travels under the key navigation.
        frontOfficeIntent.putExtra("navigation", sharing);

        // Passo il this a ritroso per farmi interrogare
        frontOffice = this;
        // This extra carries no fields: CREATOR rebuilds it from the static frontOffice assigned
        // just above, so that assignment must stay before startActivity.
        frontOfficeIntent.putExtra("ActivityCaller", this);

        context.startActivity(frontOfficeIntent);
    }

    /**
     * Consente di effettuare il pagamento utilizzando Chrome
     *
     * @param request  REQUEST extends ApiFrontOfficeBaseRequest
     * @param chrome   FrontOfficeCallbackChrome
     */
    public <REQUEST extends ApiFrontOfficeBaseRequest> void pagaChrome(REQUEST request, FrontOfficeCallbackChrome chrome) {
        // The address is BASE_DOMAIN, then the dispatcher path with its question mark, then
        // getPostUrl, so the request's query string must not start with another question mark.
        createChromeSession(context, Uri.parse(APIUrls.BASE_DOMAIN + "/ecomm/ecomm/DispatcherServlet?" + request.getPostUrl()), request, chrome);
    }

    /**
     * Consente di impostare il colore della toolbar di Chrome
     *
     * @param colorRes int
     */
    public void setToolbarColor(int colorRes){
        // Takes effect on the next Custom Tab launch, since the value is read only when the
        // service connects.
        this.toolbarColor = colorRes;
    }

    /**
     * Consente di effettuare il pagamento
     *
     * @param request                ApiFrontOfficeXPRequest
     * @param sharing                boolean
     * @param frontOfficeXPCallback  FrontOfficeCallbackXP
     */
    public void paga(ApiFrontOfficeXPRequest request, boolean sharing, FrontOfficeCallbackXP frontOfficeXPCallback) {
        this.frontOfficeXPCallback = frontOfficeXPCallback;

        // Same flow as the QP overload, but with the XP activity and its own set of extra keys.
        final Intent frontOfficeIntent = new Intent(context, ActivityFrontOfficeXP.class);
        frontOfficeIntent.putExtra("TERMINAL_ID", request.getTerminalId());
        frontOfficeIntent.putExtra("TRANSACTION_ID", request.getTransId());
        frontOfficeIntent.putExtra("CURRENCY", request.getCurrency());
        frontOfficeIntent.putExtra("AMOUNT", request.getAmount());
        frontOfficeIntent.putExtra("ACTION_CODE", request.getActionCode());
        frontOfficeIntent.putExtra("LANGUAGE", request.getLanguage());
        frontOfficeIntent.putExtra("NOTIFICATION_URL", request.getNotificationUrl());
        frontOfficeIntent.putExtra("VERSION_CODE", request.getVersCode());
        frontOfficeIntent.putExtra("EMAIL", request.getEmail());
        frontOfficeIntent.putExtra("CO_PLATFORM", request.getCoPlatform());
        frontOfficeIntent.putExtra("ORDER_DESC", request.getOrderDesc());
        frontOfficeIntent.putExtra("MESSAGE_TYPE", request.getMsgType());
        frontOfficeIntent.putExtra("MAC", request.getMac());
        // environment, extraKeys and navigation use the same keys as in the QP overload.
        frontOfficeIntent.putExtra("environment", selectedEnvironment);

        frontOfficeIntent.putExtra("extraKeys", request.getExtraKeys());

        frontOfficeIntent.putExtra("navigation", sharing);
        // Passo il this a ritroso per farmi interrogare
        frontOffice = this;
        frontOfficeIntent.putExtra("ActivityCaller", this);

        context.startActivity(frontOfficeIntent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing: the instance reaches the receiver through the static frontOffice, not
     * through the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Parcelable.Creator<FrontOffice> CREATOR = new Parcelable.Creator<FrontOffice>() {

        @Override
        public FrontOffice createFromParcel(Parcel source) {

            // Reads nothing from source and returns the shared instance, which is null if paga has
            // not yet run in this process.
            return frontOffice;
        }

        @Override
        public FrontOffice[] newArray(int size) {
            return new FrontOffice[size];
        }
    };

}
