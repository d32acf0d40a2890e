/*
 * Downloads service disruption entries as JSON through the shared Volley queue and turns each
 * record into a ServiceStatus for a TransitCallback. Parsing runs in the success listener. A
 * download failure or malformed JSON becomes a single onError call, while records with an
 * unparsable date are dropped one at a time.
 */
package app.amt;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.genova.amt.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transit.ServiceStatus;

/**
 * Downloads the service status list and passes ServiceStatus entries to a TransitCallback.
 */
public class ServiceStatusClient {
    private final Context context;

    public ServiceStatusClient(Context context) {
        this.context = context;
    }

    private void parseServiceStatus(TransitCallback callback, JSONObject response) {
        List<Object> statuses = new LinkedList<>();

        try {
            JSONArray results = response.getJSONArray("stato");

            for (int i = 0; i < results.length(); i++) {
                JSONObject record = results.getJSONObject(i);
                try {
                    // "evento", "categoria", "messaggio" and "data" are required, so a missing one
                    // fails the whole response. "linee" and "causa" are optional and default to an
                    // empty string. The date is read as dd/MM/yyyy HH:mm in the Italian locale.
                    ServiceStatus status = new ServiceStatus(record.getString("evento"), record.getString("categoria"), (record.has("linee")? record.getString("linee"):""), (record.has("causa")? record.getString("causa"):""), record.getString("messaggio"), new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(record.getString("data")));
                    statuses.add(status);
                } catch (ParseException ex) {
                    // voci con data non valida vengono ignorate
                }
            }
        } catch (JSONException e) {
            callback.onError(context.getString(R.string.errore_seldalix_registration));
            return;
        }
        // Also reached when every record was skipped, giving an empty list instead of an error.
        callback.onListReceived(statuses);
    }

    private void onServiceStatusError(TransitCallback callback, VolleyError error) {
        callback.onError(context.getString(R.string.impossibile_scaricare_dati));
    }

    public void fetchServiceStatus(TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<JSONObject> listener = response -> parseServiceStatus(callback, response);
        Response.ErrorListener errorListener = error -> onServiceStatusError(callback, error);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, "https://www.transit.example/servizi/app/stato_servizio_v2.php", null, listener, errorListener);

        // 5000 ms per attempt, with Volley's default retries and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }
}
