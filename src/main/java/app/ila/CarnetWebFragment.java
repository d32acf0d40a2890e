/*
 * Loads a fixed web page into a WebView with JavaScript and cookies enabled and keeps link
 * navigation inside that view. A progress bar is hidden once a page finishes loading. If the
 * layout fails to inflate, the fragment shows an alert, pops the back stack and returns no view.
 */
package app.ila;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.amt.AppUtils;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.Objects;

public class CarnetWebFragment extends Fragment {


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Inflation is guarded because this layout holds a WebView; a failure ends the
            // fragment instead of propagating.
            view = inflater.inflate(R.layout.fragment_carnet_web, container, false);
        } catch (Exception e) {
            AppUtils.showAlert(getContext(), "", getString(R.string.carnet_web_load_error));
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                // The back stack is popped to leave this screen, and the transaction committed
                // after it carries no operations.
                fm.popBackStack();
                fm.beginTransaction().commitAllowingStateLoss();
            }
            return null;
        }
        ((GlobalVars) Objects.requireNonNull(getActivity()).getApplication()).setSectionTitle(getString(R.string.menu_titoli_di_viaggio));

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // setAcceptThirdPartyCookies exists only from API 21; older versions get just the global
        // accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden after the first finished page and never shown again for later
                // navigations.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // keep navigation inside this WebView
                view.loadUrl(url);

                // Returning true after loading the URL here means the system does not handle it
                // too, so tapped links do not open another app.
                return true;
            }
        });

        webView.loadUrl("https://tickets.example/braintree/tickets.php?notitle");

        return view;
    }


}
