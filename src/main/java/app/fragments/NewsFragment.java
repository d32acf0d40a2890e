/*
 * Lists up to ten news items fetched through NewsClient in a ListView, with swipe-to-refresh
 * fetching again. newsItems is kept on the fragment, so a recreated view reuses what was loaded.
 * The fetch callbacks fill newsItems and call showNews, which needs both a context and the views.
 * If the views are not built yet, showNews returns early, and onCreateView shows the items later.
 * On error, the list is hidden and a "no news" text is shown instead. The section title is also
 * set on the application object.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.like.LikeButton;

import it.genova.amt.app.R;
import app.amt.NewsClient;
import app.amt.TransitCallback;
import app.news.NewsArrayAdapter;
import app.transit.NewsItem;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NewsFragment extends Fragment {

    private ProgressBar progressBar;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private List<NewsItem> newsItems;

    private TextView noNewsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts before any view exists. If the answer comes first, showNews finds the
        // views null and stops, and onCreateView shows the filled list when it runs.
        loadNews();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_notizie, parent, false);

        // The section title is stored on the application object, cast to GlobalVars.
        // requireNonNull throws when there is no activity. The catch then returns the bare view,
        // with no widgets or fields set up.
        try {
            ((GlobalVars) Objects.requireNonNull(getActivity()).getApplication()).setSectionTitle(getString(R.string.menu_avvisi_e_notizie));
        } catch (NullPointerException e) {
            Log.e("Notizie",getString(R.string.nullPointerException));
            return v;
        }

        ImageView iconBar = v.findViewById(R.id.iconBar);
        iconBar.setImageResource(R.drawable.ic_notizie);

        TextView titolo = v.findViewById(R.id.nome);
        titolo.setText(getString(R.string.tutte_le_notizie));

        LikeButton addPreferiti = v.findViewById(R.id.addPreferiti);
        addPreferiti.setVisibility(View.INVISIBLE);

        progressBar = v.findViewById(R.id.progressBar);
        refreshLayout = v.findViewById(R.id.swiperefresh);
        listView = v.findViewById(R.id.listaNotizie);
        noNewsText = v.findViewById(R.id.noNews);

        // onCreate has already set newsItems, so this usually calls showNews. An empty list,
        // meaning the answer has not arrived yet, leaves the progress bar showing until
        // onListReceived calls showNews again.
        if (newsItems == null) {
            loadNews();
        }
        else {
            showNews();
        }

        refreshLayout.setOnRefreshListener(
                () -> {
                    loadNews();
                    // The refresh spinner stops as soon as the request is sent. Only the list or
                    // the error text shows when it completes.
                    refreshLayout.setRefreshing(false);
                }
        );

        return v;
    }

    /**
     * Needs a context to build the adapter. An empty list returns before anything changes, so the
     * progress bar stays visible. The null checks on the views cover answers that arrive before
     * onCreateView assigns them.
     */
    private void showNews() {
        if (getContext() == null) {
            return;
        }
        if (newsItems.isEmpty()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (noNewsText != null) {
            noNewsText.setVisibility(View.GONE);
        }

        if (listView == null) {
            return;
        }
        listView.setVisibility(View.VISIBLE);
        // A new adapter is built on each call, over the same newsItems list object.
        NewsArrayAdapter adapter = new NewsArrayAdapter(newsItems, getContext());
        listView.setAdapter(adapter);
    }

    private void loadNews() {
        // A new list replaces the old one, and each answer replaces the list's items, so a refresh
        // discards earlier items instead of appending to them.
        newsItems = new ArrayList<>();
        newsItems.clear();
        // Used both as the count asked of fetchNews and as the cap on the copy below. For example,
        // with 25 entries received, items 0 to 9 are kept; with 4 received, all 4 are kept.
        final int maxNewsToShow = 10;

        NewsClient client = new NewsClient(getContext());
        client.fetchNews(maxNewsToShow, new TransitCallback() {
            @Override
            public void onError(String error) {
                // The callback can arrive after the fragment is detached, or before its view is
                // made. getContext is then null and getString could not be called, or the views
                // are not there yet.
                if (getContext() == null || progressBar == null) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
                // noNewsText, listView and refreshLayout are assigned together with progressBar in
                // onCreateView, so a non-null progressBar means they are set too.
                noNewsText.setVisibility(View.VISIBLE);
                noNewsText.setText(getString(R.string.noNews));
                listView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onListReceived(List<Object> objects) {
                // A null list is dropped silently: the progress bar stays and no error text is
                // shown.
                if (getContext() == null || objects == null) {
                    return;
                }
                // Clears the list object in place, so showNews and the adapter keep working on
                // that same object.
                newsItems.clear();
                // Copies at most maxNewsToShow entries.
                for (int i = 0; i < maxNewsToShow && i < objects.size(); i++) {
                    // Each entry is cast to NewsItem; an entry of any other type throws
                    // ClassCastException.
                    newsItems.add((NewsItem) objects.get(i));
                }
                showNews();
            }
        });
    }
}
