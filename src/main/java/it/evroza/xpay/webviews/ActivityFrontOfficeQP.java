/*
 * Builds the payment page URL from Intent extras and opens it in the web view. A client bound to
 * the FrontOffice object from the "ActivityCaller" extra reports the outcome.
 */
package it.evroza.xpay.webviews;

import android.content.Intent;

import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebViewClients.BaseWebViewClientQP;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.WebApi.Classes.FrontOffice;

import java.util.HashMap;

/**
 * Opens the gateway's payment page for FrontOffice.paga; BaseWebViewClientQP catches the page's
 * return and answers the caller's FrontOfficeCallbackQP.
 */
public class ActivityFrontOfficeQP extends BaseWebViewActivity {

    /**
     * Appended to BASE_DOMAIN and reused by ActivityFrontOfficeXP; its trailing "?" starts the
     * query that postData supplies.
     */
    static final String PAYMENT_PAGE = "/ecomm/ecomm/DispatcherServlet?";

    @Override
    @SuppressWarnings("unchecked")
    void loadData() {
        Intent intent = getIntent();
        selectedEnvironment = (EnvironmentUtils.Environment) intent.getSerializableExtra("environment");
        FrontOffice frontOffice = intent.getParcelableExtra("ActivityCaller");
        mWebView.setWebViewClient(new BaseWebViewClientQP(frontOffice, this));
        // A missing "importo" extra is read as 0; the extra keys map is cast unchecked, hence the
        // warning suppression on the method.
        mWebView.loadUrl(APIUrls.BASE_DOMAIN + PAYMENT_PAGE + ApiFrontOfficeQPRequest.postData(
                intent.getStringExtra("alias"), intent.getStringExtra("codTrans"), intent.getStringExtra("divisa"),
                intent.getLongExtra("importo", 0), intent.getStringExtra("mac"),
                (HashMap<String, String>) intent.getSerializableExtra("extraKeys")));
    }
}
