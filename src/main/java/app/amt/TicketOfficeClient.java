/*
 * Fetches ticket office locations as JSON through the shared Volley queue and passes them to a
 * TransitCallback as MarkerData entries. Each entry holds the name, the "orario" text and a
 * LatLng. A download failure and malformed JSON each produce one onError call, with different
 * messages.
 */
package app.amt;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import it.genova.amt.app.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transit.MarkerData;
import app.urls.ServiceUrls;

public class TicketOfficeClient {
    private Context context;

    public TicketOfficeClient(Context context) {
        this.context = context;
    }

    private void parseTicketOffices(TransitCallback callback, JSONObject response) {
        List<Object> ticketOffices = new LinkedList<>();

        try {
            JSONArray results = response.getJSONArray("biglietterie");

            for (int i = 0; i < results.length(); i++) {
                JSONObject record = results.getJSONObject(i);
                // "lat" and "lon" must be numbers or numeric strings; a missing or non-numeric
                // value raises JSONException and discards the whole list.
                ticketOffices.add(new MarkerData(record.getString("nome"), record.getString("orario"), new LatLng(record.getDouble("lat"), record.getDouble("lon"))));
            }
        } catch (JSONException e) {
            callback.onError(context.getString(R.string.errore_seldalix_registration));
            return;
        }
        // An empty "biglietterie" array also reaches here and yields an empty list.
        callback.onListReceived(ticketOffices);
    }

    private void onTicketOfficesError(TransitCallback callback, VolleyError error) {
        callback.onError(context.getString(R.string.errore_download_biglietterie));
    }

    public void fetchTicketOffices(TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<JSONObject> listener = response -> parseTicketOffices(callback, response);
        Response.ErrorListener errorListener = error -> onTicketOfficesError(callback, error);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, ServiceUrls.ticketOfficesUrl, null, listener, errorListener);

        // 5000 ms timeout per attempt, with Volley's default retries and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }
}
