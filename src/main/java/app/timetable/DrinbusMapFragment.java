/*
 * Shows one map image inside a WebView. It reads the "url" argument and wraps it in a small HTML
 * page holding a single img tag. It then loads that page with loadData and hides the progress bar
 * once loading finishes. With no arguments nothing is loaded and the bar stays visible.
 */
package app.timetable;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;

public class DrinbusMapFragment extends Fragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drinbus_mappa, container, false);
        ProgressBar progress = view.findViewById(R.id.progressBar);
        WebView mappa = view.findViewById(R.id.mappa);
        Bundle args = getArguments();
        if (args != null) {
            // Single-column layout plus built-in zoom controls let the user pinch and zoom the
            // large map image.
            mappa.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            mappa.getSettings().setJavaScriptEnabled(true);
            mappa.getSettings().setBuiltInZoomControls(true);
            mappa.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // This runs when the generated page has finished loading, which is when the
                    // spinner is removed.
                    progress.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the requested address in this same WebView and returning true keeps
                    // any navigation inside the fragment instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            String url = args.getString("url");
            // the map image is rotated by 90 degrees and scaled to fit the page
            String data = "<html><body><img style=\"" +
                    "-webkit-transform: translateY(-100%) rotate(90deg) scale(1.5); " +
                    "transform: translateY(-100%) rotate(90deg) scale(1.5); " +
                    "-webkit-transform-origin: left bottom; " +
                    "transform-origin: left bottom; width:100%;" +
                    "\" " + "src=\"" + url + "\" /></body></html>";
            // The null encoding argument leaves the data treated as non-base64 text, and the map
            // itself is fetched over the network by the img tag.
            mappa.loadData(data, "text/html", null);
        }
        return view;
    }
}
