/*
 * Opens the same payment page as the QP flow, with a request built from a fixed list of extras. It
 * turns the page's return URL into an ApiFrontOfficeBaseResponse for FrontOfficeCallbackXP. The
 * web view client is overridden so that castXPayProtocol goes to onReturn and not to the QP
 * handling.
 */
package it.evroza.xpay.webviews;

import android.net.Uri;
import android.os.Bundle;

import it.evroza.xpay.CallBacks.FrontOfficeCallbackXP;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeXPRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeBaseResponse;
import it.evroza.xpay.Models.WebViewClients.BaseWebViewClientQP;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.WebApi.Classes.FrontOffice;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;

import java.util.HashMap;

/**
 * Opens the terminal payment page for FrontOffice.paga; its return answers the caller's
 * FrontOfficeCallbackXP as the QP page's return answers FrontOfficeCallbackQP.
 */
public class ActivityFrontOfficeXP extends BaseWebViewActivity {

    @Override
    @SuppressWarnings("unchecked")
    void loadData() {
        Bundle extras = getIntent().getExtras();
        selectedEnvironment = (EnvironmentUtils.Environment) extras.getSerializable("environment");
        final FrontOffice caller = extras.getParcelable("ActivityCaller");
        mWebView.setWebViewClient(new BaseWebViewClientQP(caller, this) {
            @Override
            protected void castXPayProtocol(String url) throws MacException {
                onReturn(caller.frontOfficeXPCallback, Uri.parse(url));
            }
        });
        // Takes one slot per key, in POST_KEYS order, so postData gets values in its own key
        // order; a missing extra leaves null in its slot.
        Object[] values = new Object[ApiFrontOfficeXPRequest.POST_KEYS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = extras.get(ApiFrontOfficeXPRequest.POST_KEYS[i]);
        }
        mWebView.loadUrl(APIUrls.BASE_DOMAIN + ActivityFrontOfficeQP.PAYMENT_PAGE
                + ApiFrontOfficeXPRequest.postData(values, (HashMap<String, String>) extras.getSerializable("extraKeys")));
    }

    private void onReturn(FrontOfficeCallbackXP callback, Uri uri) throws MacException {
        // A missing importo becomes 0, while a present one must be a whole number for
        // Long.parseLong; the extra parameters start as an empty map.
        String amount = uri.getQueryParameter("importo");
        ApiFrontOfficeBaseResponse response = new ApiFrontOfficeBaseResponse(uri.getQueryParameter("codTrans"),
                uri.getQueryParameter("esito"), amount == null ? 0 : Long.parseLong(amount),
                uri.getQueryParameter("divisa"), uri.getQueryParameter("mac"), new HashMap<>());
        // A return to path "/" with a query is a confirmation. Its MAC is checked first, and a
        // mismatch sets a MAC_ERROR and invalidates the response, which still goes to onConfirm. A
        // return to "/annulment" with a query is a cancellation. Anything else, such as a return
        // without a query, is reported as a generic error with code "1".
        if (uri.getQuery() != null && "/".equals(uri.getPath())) {
            if (!ApiRequestUtils.isMacValidFrontOffice(response)) {
                response.setError(new Error("MAC_ERROR", "I codici MAC calcolati non corrispondono!"));
                response.invalidateResponse();
            }
            callback.onConfirm(response);
        } else if (uri.getQuery() != null && "/annulment".equals(uri.getPath())) {
            callback.onCancel(response);
        } else {
            callback.onError(new ApiErrorResponse(new Error("1", "Generic error")));
        }
        // Closes the activity after whichever callback ran.
        finish();
    }
}
