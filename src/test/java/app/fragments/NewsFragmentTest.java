package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.assistive.PlacesTest;
import app.transit.NewsItem;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    @Test
    public void newsListsTheServiceAndTheDetailLoadsTheItemsPage() throws Exception {
        List<String[]> news = PlacesTest.rows("transit_news.csv");
        MainActivity activity = PlacesTest.open(R.id.nav_avvisi_notizie);
        ListView list = activity.findViewById(R.id.listaNotizie);
        Waiting.until(() -> list.getAdapter() != null);
        assertEquals(Math.min(10, news.size()), list.getCount());

        NewsItem first = (NewsItem) list.getAdapter().getItem(0);
        String[] row = news.stream().filter(r -> r[0].equals(first.getId())).findFirst().get();
        assertEquals(row[2], first.getTitle());
        list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = PlacesTest.shown(activity).requireView().findViewById(R.id.webView);
        assertEquals("https://www.transit.example/servizi/readnews.php?numnews=" + row[0] + "&nologo", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.transit.example/allegato.pdf");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.transit.example/allegato.pdf", outside.getDataString());
    }
}
