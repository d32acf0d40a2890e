package it.evroza.xpay.webviews;

import android.webkit.WebView;

/**
 * Receives the web view of a popup window that a payment page opened.
 */
public interface IPopupDelegate {
    void onPopupCreated(WebView view);
}
