/*
 * Requests real-time arrivals for one stop asynchronously with Volley and reports the outcome
 * through a TransitCallback. When a response arrives, parsePassages walks the XML with a pull
 * parser and calls parsePassage for each Previsione element. parsePassage fills one Arrival from
 * that element's children. An unparsable document and a network error reach the callback as the
 * same error message.
 */
package app.amt;

import android.content.Context;
import android.util.Xml;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.transit.Arrival;

/**
 * Fetches real-time arrival predictions for one stop as XML and maps each Previsione element to an
 * Arrival.
 */
public class PassagesFetcher {
    private final Context context;

    public PassagesFetcher(Context context) {
        this.context = context;
    }

    /**
     * Runs from Volley's success listener. A null list from parsing means the XML could not be
     * read and is reported as an error; otherwise the list is passed on as a raw List.
     */
    private void deliverPassages(TransitCallback callback, String xmlTree) {
        List<Arrival> res = parsePassages(xmlTree);
        if (res == null) {
            callback.onError("Impossibile scaricare dati");
        } else {
            callback.onListReceived((List) res);
        }
    }

    /**
     * The VolleyError detail is dropped, so callers get the same message as for unparsable XML.
     */
    private static void deliverError(TransitCallback callback, VolleyError error) {
        callback.onError("Impossibile scaricare dati");
    }

    /**
     * Expects the parser to be on a Previsione start tag and consumes events up to its matching
     * end tag. Each recognised child must be followed directly by text. An empty element such as
     * <Linea/> yields END_TAG instead, and the whole passage becomes null. Unrecognised children
     * are skipped.
     */
    private Arrival parsePassage(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        Arrival passage = new Arrival();
        while (true) {
            int event = xmlPullParser.next();
            if (event == XmlPullParser.END_TAG && xmlPullParser.getName().equals("Previsione"))
                break;
            if (event != XmlPullParser.START_TAG)
                continue;
            if (xmlPullParser.getName().equals("Linea")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setLine(xmlPullParser.getText());
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("Destinazione")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setDestination(xmlPullParser.getText());
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("Teorica")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    // Only the exact text "true" marks the arrival as scheduled; "TRUE" or "1"
                    // give false.
                    passage.setScheduled(xmlPullParser.getText().equals("true"));
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("OraArrivo")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setArrivalTime(xmlPullParser.getText());
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("PrevisioneArrivo")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setPrediction(xmlPullParser.getText());
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("ConteggioPasseggeri")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setPassengerCount(Integer.parseInt(xmlPullParser.getText()));
                } else {
                    return null;
                }
            } else if (xmlPullParser.getName().equals("AutobusPieno")) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    passage.setFull(xmlPullParser.getText().equals("true"));
                } else {
                    return null;
                }
            }

        }
        return passage;
    }

    /**
     * Returns null when the XML cannot be read, for example an empty body on which nextTag throws.
     * Otherwise it returns one entry per Previsione element, in document order.
     */
    private List<Arrival> parsePassages(String xmlTree) {
        ByteArrayInputStream xml = new ByteArrayInputStream(xmlTree.getBytes(StandardCharsets.UTF_8));
        XmlPullParser parser;
        List<Arrival> res = new LinkedList<>();
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml, null);
            // Moves to the root element, so the loop below starts inside it and finds Previsione
            // elements at any depth.
            parser.nextTag();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT)
                    break;
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                if (name.equals("Previsione")) {
                    Arrival passage = parsePassage(parser);
                    res.add(passage);
                }
            }
            return res;
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
    }

    public void fetchPassages(String stopCode, TransitCallback callback) {
        RequestQueue queue = AppUtils.getRequestQueue(context);
        // The stop code is inserted as given; for example, "1234" gives the query
        // CodiceFermata=1234.
        String url = "https://transit.example/servizi/passaggi_xml.php?" + String.format("CodiceFermata=%s", stopCode);
        Request<String> request = new StringRequest(
                Request.Method.GET,
                url,
                res -> deliverPassages(callback, res),
                error -> deliverError(callback, error));
        // Sets a 5000 ms initial timeout, one retry and a backoff multiplier of 1. Volley grows
        // the timeout by timeout times multiplier, so the retry waits up to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1
        ));
        // Returns immediately; the callback is invoked later by the success or the error listener.
        queue.add(request);
    }

}
