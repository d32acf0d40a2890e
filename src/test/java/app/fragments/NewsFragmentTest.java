/*
 * Checks the news screen and the news detail page. The expected items come from a CSV file whose
 * first column is the item id and whose third is the title. A refresh loads the list, and tapping
 * the first row opens a web page for that id. Links inside that page open outside the app. A last
 * step adds a news screen that never builds its view while its fetch fails.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.assistive.PlacesTest;
import app.transit.NewsItem;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    @Test
    public void newsListsTheServiceAndTheDetailLoadsTheItemsPage() throws Exception {
        List<String[]> news = PlacesTest.rows("transit_news.csv");
        MainActivity activity = PlacesTest.open(R.id.nav_avvisi_notizie);
        ListView list = activity.findViewById(R.id.listaNotizie);
        // The refresh listener is read by reflection from the swipe layout's field, so that a
        // refresh runs without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.findViewById(R.id.swiperefresh), "mListener");
        refresh.onRefresh();
        // Two refreshes in a row put two fetches in flight. The list must still end with one set
        // of items.
        refresh.onRefresh();
        Waiting.until(() -> list.getAdapter() != null);
        Thread.sleep(1000); // every fetch's answer
        shadowOf(Looper.getMainLooper()).idle();
        // The list shows at most ten items. With a CSV of 25 rows it shows 10, and with 4 rows it
        // shows 4.
        assertEquals(Math.min(10, news.size()), list.getCount());

        NewsItem first = (NewsItem) list.getAdapter().getItem(0);
        // The row is matched by id, not by position, so the test holds whatever order the app
        // sorts the news in.
        String[] row = news.stream().filter(r -> r[0].equals(first.getId())).findFirst().get();
        assertEquals(row[2], first.getTitle());
        list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = PlacesTest.shown(activity).requireView().findViewById(R.id.webView);
        assertEquals("https://www.transit.example/servizi/readnews.php?numnews=" + row[0] + "&nologo", shadowOf(page).getLastLoadedUrl());
        // A link to a PDF is handed to another app. The next started activity carries that URL as
        // its data.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.transit.example/allegato.pdf");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.transit.example/allegato.pdf", outside.getDataString());

        // A fetch that fails before the screen has made its view.
        ShadowVolley.pointAt(1);
        try {
            NewsFragment early = new NewsFragment();
            // Capping the lifecycle at CREATED means the view is never made. The step passes as
            // long as handling the failed answer throws nothing.
            activity.getSupportFragmentManager().beginTransaction().add(early, null).setMaxLifecycle(early, Lifecycle.State.CREATED).commitNow();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowVolley.putBack();
        }
    }
}
