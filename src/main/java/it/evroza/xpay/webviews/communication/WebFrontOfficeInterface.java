package it.evroza.xpay.webviews.communication;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge of the payment pages (window.XPaySdkAndroidInterface): a page that must not
 * be left mid-payment calls disableBack(), and from then on back presses are ignored.
 */
public class WebFrontOfficeInterface {

    private final Runnable onDisableBack;

    public WebFrontOfficeInterface(Runnable onDisableBack) {
        this.onDisableBack = onDisableBack;
    }

    @JavascriptInterface
    public void disableBack() {
        onDisableBack.run();
    }
}
