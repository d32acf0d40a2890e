/*
 * Shows a single news article in a WebView, built from the "id" fragment argument appended as a
 * query parameter to a fixed news page address. The progress bar is hidden once a page finishes
 * loading. Links whose URL does not contain the site's host name, or that contain ".pdf", are
 * handed to another app with an ACTION_VIEW intent instead of opening inside the view.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;

public class NewsDetailFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notizie_vewview, parent, false);

        WebView webView = v.findViewById(R.id.webView);
        ProgressBar progressBar = v.findViewById(R.id.progressBar);

        Bundle bundle = getArguments();
        String url = null;
        // The page is loaded only when arguments exist; without them the WebView stays blank and
        // no client is set.
        if (bundle != null) {
            String id = bundle.getString("id");
           url = "https://www.transit.example/servizi/readnews.php?numnews=" + id +"&nologo";
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after the first page and after every later page loaded in the view;
                    // nothing here shows the bar again.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the URL itself, while false
                    // lets it navigate in place. Both tests are substring checks on the whole URL
                    // text, so "report.pdf" on the same site still goes to an external app.
                    if (!url.contains("transit.example") || url.contains(".pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });

            webView.loadUrl(url);
        }
        return v;
    }
}
