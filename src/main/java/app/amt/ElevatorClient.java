/*
 * Fetches the elevator and funicular lists from two service URLs through the app's shared Volley
 * queue and passes them to a TransitCallback. Each fetch method queues a GET with a 5-second
 * timeout. Its success listener parses the JSON array into ElevatorInfo or FunicularInfo objects.
 * A network failure and a parse failure each become a single onError call with a localized
 * message.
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

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transit.ElevatorInfo;
import app.transit.FunicularInfo;
import app.urls.ServiceUrls;

/**
 * Downloads the elevator and funicular lists as JSON and hands them to a TransitCallback.
 */
public class ElevatorClient {
    private Context context;

    public ElevatorClient(Context context) {
        this.context = context;
    }

    private void parseElevators(TransitCallback callback, JSONObject response) {
        // A record missing any required string key raises JSONException. That drops the whole
        // list, including records already parsed, and reports an error instead.
        List<Object> ascensori = new LinkedList<>();

        try {
            JSONArray results = response.getJSONArray("ascensori");

            for (int i = 0; i < results.length(); i++) {
                JSONObject record = results.getJSONObject(i);
                ascensori.add(new ElevatorInfo(record.getString("nome"), record.getString("descrizione"), record.getString("orario")));
            }
        } catch (JSONException e) {
            callback.onError(context.getString(R.string.errore_seldalix_registration));
            return;
        }
        // Reached only when every record parsed; an empty "ascensori" array yields an empty list,
        // not an error.
        callback.onListReceived(ascensori);
    }

    private void onElevatorsError(TransitCallback callback, VolleyError error) {
        callback.onError(context.getString(R.string.no_ascensori));
    }

    public void fetchElevators(TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<JSONObject> listener = response -> parseElevators(callback, response);
        Response.ErrorListener errorListener = error -> onElevatorsError(callback, error);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, ServiceUrls.liftsUrl, null, listener, errorListener);

        // 5000 ms per attempt instead of Volley's default timeout, with the default retry count
        // and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    private void parseFuniculars(TransitCallback callback, JSONObject response) {
        List<Object> funicolari = new LinkedList<>();

        try {
            JSONArray results = response.getJSONArray("funicolari");

            for (int i = 0; i < results.length(); i++) {
                JSONObject record = results.getJSONObject(i);
                // Funicular records also need an "id", which elevator records do not.
                funicolari.add(new FunicularInfo(record.getString("nome"), record.getString("descrizione"), record.getString("orario"), record.getString("id")));
            }
        } catch (JSONException e) {
            callback.onError(context.getString(R.string.errore_seldalix_registration));
            return;
        }
        callback.onListReceived(funicolari);
    }

    private void onFunicularsError(TransitCallback callback, VolleyError error) {
        // A download failure has its own message, separate from the parse-failure one.
        callback.onError(context.getString(R.string.no_funicolari));
    }

    public void fetchFuniculars(TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);

        Response.Listener<JSONObject> listener = response -> parseFuniculars(callback, response);
        Response.ErrorListener errorListener = error -> onFunicularsError(callback, error);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, ServiceUrls.funicularsUrl, null, listener, errorListener);

        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }
}
