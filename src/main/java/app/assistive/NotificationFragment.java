/*
 * Shows a notification handed over in the arguments: a title, an optional message and an optional
 * news page loaded in a WebView. With no arguments, the bare layout is returned. The message view
 * is hidden when the message is null or empty. The progress bar is shown only while the news page
 * loads.
 */
package app.assistive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;

public class NotificationFragment extends Fragment
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        WebView webView = view.findViewById(R.id.webView);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView txtTitolo = view.findViewById(R.id.txtTitoloNotifica);
        TextView txtMessaggio = view.findViewById(R.id.txtTestoNotifica);

        Bundle arguments = getArguments();

        if(arguments != null)
        {
            String titolo = arguments.getString("title");
            String message = arguments.getString("message");
            String newsURL = arguments.getString("newsUrl");

            txtTitolo.setText(titolo);
            // A null or empty message removes its view entirely with GONE, so it takes no space.
            if(message == null || message.isEmpty())
            {
                txtMessaggio.setVisibility(View.GONE);
            }
            else
            {
                txtMessaggio.setText(message);
            }

            if(newsURL != null && ! newsURL.isEmpty())
            {
                progressBar.setVisibility(View.VISIBLE);
                // The client hides the progress bar when a page finishes. shouldOverrideUrlLoading
                // loads each tapped link in the same WebView and returns true, so the link stays
                // inside this screen instead of going to another app.
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });

                webView.loadUrl(newsURL);
            }
        }

        return view;
    }
}
