package it.evroza.xpay.Models.WebViewClients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import it.evroza.xpay.webviews.IPopupDelegate;

/**
 * WebChromeClient da utilizzare per le WebViews usate durante l'esecuzione
 * delle pagine di pagamento xpay da sdk.
 */
public class BaseChromeClient extends WebChromeClient {
    private final Context context;
    private final IPopupDelegate delegate;

    /**
     * Costruttore della classe.
     * @param context il contesto necessario per la creazione della popup.
     * @param delegate Il delegate a cui viene passata la webView della popup creata.
     */
    public BaseChromeClient(Context context, IPopupDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }


    /**
     * Metodo che viene chiamato ogni volta che la webView che utilizza questo chromeClient
     * prova ad aprire una popup.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // CookieManager is a process-wide singleton. This enables cookies for every WebView in the
        // app, not only the popup.
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);

        //Creo una nuova webView dove apparire la popup
        WebView childView = new WebView(context);

        childView.setVerticalScrollBarEnabled(false);
        childView.setHorizontalScrollBarEnabled(false);
        // A plain WebViewClient keeps the popup's navigations inside childView instead of handing
        // them to another app.
        childView.setWebViewClient(new WebViewClient());

        //Abilito nella nuova webView JavaScript, cache, popup multiple e DOM storage
        WebSettings settings = childView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        childView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The popup is added as a full-size child of the opener, so it is drawn over the opener's
        // content.
        view.addView(childView);

        //Assegno la nuova webView creata a quella precedente tramite WebViewTransport
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();

        //Ritorno il child view al delegate
        delegate.onPopupCreated(childView);

        // Returning true tells the WebView that a window was created, which matches the transport
        // having been sent above.
        return true;
    }
}
