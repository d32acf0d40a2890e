/*
 * Downloads news from two endpoints through the shared Volley queue. fetchNewsPage hands the raw
 * response text to the callback's onMessage, and an empty message on failure. fetchNews parses a
 * semicolon-separated CSV into at most maxResults NewsItem objects and calls onListReceived. It
 * calls onError when the download or the parse fails.
 */
package app.amt;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.transit.NewsItem;
import app.urls.ServiceUrls;

public class NewsClient {
    private final Context context;

    public NewsClient(Context context) {
        this.context = context;
    }

    private static void onNewsSuccess(TransitCallback callback, String response) {
        callback.onMessage(response);
    }

    private static void onNewsError(TransitCallback callback, VolleyError error) {
        // The error detail is dropped; the empty string is what tells the caller the download
        // failed.
        callback.onMessage("");
    }

    private void parseNews(int maxResults, TransitCallback callback, String response) {
        // The raw cast fits the callback's list type. A CSV that fails to parse is an error.
        List<NewsItem> items = parseNewsCsv(response, maxResults);
        // A null result means the CSV failed to parse, and it gets the same error message as a
        // network failure.
        if (items == null) onNewsFailure(callback, null); else callback.onListReceived((List) items);
    }

    private static void onNewsFailure(TransitCallback callback, VolleyError error) {
        callback.onError("Impossibile scaricare dati");
    }

    //Parses the CSV object downloaded and extracts news
    private List<NewsItem> parseNewsCsv(String csv, int maxResults) {
        // Each row needs at least three columns. Column 0 is a dd/MM/yyyy HH:mm timestamp parsed
        // with the Italian locale, and columns 2 and 1 go to NewsItem in that order. A short row
        // or a bad date throws and discards every row read so far.
        InputStream in=new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8));
        CSVReader reader=new CSVReader(new InputStreamReader(in), ';');
        LinkedList<NewsItem> items=new LinkedList<>();

        try {
            String[] record=null;
            int i=0;

            // readNext runs before the count check, so with maxResults 3 a fourth row is read and
            // dropped; maxResults 0 returns an empty list.
            while ((record=reader.readNext())!=null && i<maxResults) {
                items.add(new NewsItem(record[2], record[1], new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(record[0])));
                ++i;
            }
        } catch (Exception ex) {
            Log.e("Error", "Error");
            return null;
        }

        return items;
    }

    public void fetchNewsPage(TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<String> listener = response -> onNewsSuccess(callback, response);
        Response.ErrorListener errorListener = error -> onNewsError(callback, error);

        Request<String> request = new StringRequest(Request.Method.GET, ServiceUrls.messagesUrl, listener, errorListener);

        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    public void fetchNews(int maxResults, TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<String> listener = response -> parseNews(maxResults, callback, response);
        Response.ErrorListener errorListener = error -> onNewsFailure(callback, error);

        Request<String> request = new StringRequest(Request.Method.GET, "https://www.transit.example/servizi/news.php", listener, errorListener);

        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }
}
