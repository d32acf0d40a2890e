/*
 * Hosts a WebView and leaves loading the content to loadData in subclasses. onCreate runs a fixed
 * order: layout, intent extras, view lookup, WebView setup, then loadData, so scripts, DOM storage
 * and the JavaScript interface are in place before anything loads. The chrome client hands any
 * popup WebView to popupView. The JavaScript interface gets a callback that sets isBackDisabled,
 * and onBackPressed reads both.
 */
package it.evroza.xpay.webviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import it.evroza.xpay.Models.WebViewClients.BaseChromeClient;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.webviews.communication.WebFrontOfficeInterface;

public abstract class BaseWebViewActivity extends Activity {

    public static final String NAVIGATION_ENABLED = "navigation";

    public static final String XPAY_WEB_INTERFACE = "XPaySdkAndroidInterface";

    protected EnvironmentUtils.Environment selectedEnvironment;

    protected boolean isBackDisabled;

    protected WebView mWebView;

    protected WebView popupView;

    private boolean navigationEnabled;

    private void initializeObjects() {
        mWebView = findViewById(R.id.web_view);
    }

    void getExtras() {
        // Navigation defaults to on when the extra is absent.
        navigationEnabled = getIntent().getBooleanExtra(NAVIGATION_ENABLED, true);
    }

    @Override
    public void onBackPressed() {
        // Once isBackDisabled is set, back presses are ignored.
        if (!isBackDisabled) {
            if (!navigationEnabled) {
                super.onBackPressed();
            } else {
                // With navigation on, back first closes an open popup, then steps back in page
                // history, and only after that leaves the activity.
                if (popupView != null) {
                    mWebView.removeAllViews();
                    popupView.destroy();
                    popupView = null;
                } else if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_front_office);
        getExtras();
        initializeObjects();
        setUpWebView();
        loadData();
    }


    @SuppressLint("SetJavaScriptEnabled")
    void setUpWebView() {
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setWebChromeClient(new BaseChromeClient(this, view -> popupView = view));
        mWebView.addJavascriptInterface(
                new WebFrontOfficeInterface(() -> isBackDisabled = true), XPAY_WEB_INTERFACE
        );
    }

    abstract void loadData();

}
