/*
 * Downloads line timetables as XML over HTTP GET and parses them into Schedule or Journey objects
 * for a TransitCallback. fetchTimetable requests a whole line for one day, and parseTimetable
 * walks each route through parseLine and parseTrip. fetchVariantTimetable requests one direction,
 * and parseJourney reads just its departure list through parseDepartures. Each reply gets one
 * forward-only pull parser that the helpers share, so each helper leaves it where the next one
 * resumes. A null from parsing is still passed to the success callback; only network failures
 * reach onError.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.transit.Journey;
import app.transit.Schedule;

public class TimetableClient {
  private final Context context;

  public TimetableClient(Context context) {
    this.context = context;
  }

  /**
   * A null schedule is forwarded as is, so onTimetableReceived must accept null.
   */
  private void onTimetableResponse(String lineName, TransitCallback callback, String response) {
    Schedule timetable = parseTimetable(response);

    if (timetable != null) {
      timetable.setLineName(lineName);
    }

    callback.onTimetableReceived(timetable);
  }

  /**
   * The Volley error is dropped; every download failure gives the same fixed message.
   */
  private static void onTimetableError(TransitCallback callback, VolleyError ignoredError) {
    callback.onError("Impossibile scaricare dati");
  }

  /**
   * Line and direction come from the request, not from the reply.
   */
  private void onVariantResponse(String lineName, Journey.Direction direction,
                                 TransitCallback callback, String response) {
    Journey journey = parseJourney(response);

    if (journey != null) {
      journey.setLineName(lineName);
      journey.setDirection(direction);
    }

    callback.onVariantTimetableReceived(journey);
  }

  private static void onVariantError(TransitCallback callback, VolleyError ignoredError) {
    callback.onError("Impossibile scaricare dati");
  }

  /**
   * giorno, periodo and tipogiorno set header fields, and each linea start tag goes to parseLine,
   * which advances the shared parser through that route. Reaching the document end returns the
   * schedule, with an empty route list if no linea appeared.
   */
  private Schedule parseTimetable(String xmlString) {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));

    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser detect it from the document; nextTag then moves to the
      // root element, whose name is not checked.
      parser.setInput(inputStream, null);
      parser.nextTag();

      Schedule schedule = new Schedule();
      List<Schedule.Route> entries = new LinkedList<>();

      while (true) {
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
          break;
        }

        if (type == XmlPullParser.START_TAG) {
          if (parser.getName().equals("giorno")) {
            // next() must land on TEXT right after the start tag. An empty element such as
            // <giorno/> gives END_TAG, and the whole schedule becomes null.
            if (parser.next() == XmlPullParser.TEXT) {
              // Parsed as yyyy-MM-dd in the default time zone, giving local midnight. Text in any
              // other form throws ParseException, and the method returns null.
              schedule.setDate(new SimpleDateFormat("yyyy-MM-dd",
                  Locale.getDefault()).parse(parser.getText()));
            } else {
              return null;
            }
          } else if (parser.getName().equals("periodo")) {
            if (parser.next() == XmlPullParser.TEXT) {
              schedule.setPeriod(parser.getText());
            } else {
              return null;
            }
          } else if (parser.getName().equals("tipogiorno")) {
            if (parser.next() == XmlPullParser.TEXT) {
              schedule.setDayType(parser.getText());
            } else {
              return null;
            }
          } else if (parser.getName().equals("linea")) {
            entries.add(parseLine(parser));
          }
        }
      }
      schedule.setEntries(entries);
      return schedule;
    } catch (XmlPullParserException | ParseException | IOException e) {
      return null;
    }
  }

  /**
   * targa gives the name, trattaasc the outbound trip, and trattadisc ends the scan before the
   * inbound trip is read. Returns null if the document ends first or an expected text event is
   * missing.
   */
  private Schedule.Route parseLine(XmlPullParser parser) throws IOException, XmlPullParserException {
    Schedule.Route route = new Schedule.Route();

    while (true) {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        return null;
      }

      if (type == XmlPullParser.START_TAG) {
        if (parser.getName().equals("targa")) {
          if (parser.next() == XmlPullParser.TEXT) {
            route.setName(parser.getText());
          } else {
            return null;
          }
        } else if (parser.getName().equals("trattaasc")) {
          // This TEXT is the whitespace between <trattaasc> and its first child, which next()
          // reports. Without whitespace there, the event is START_TAG and parseLine returns null;
          // the same holds after trattadisc.
          if (parser.next() == XmlPullParser.TEXT) {
            route.setOutbound(parseTrip(parser));
          } else {
            return null;
          }
        } else if (parser.getName().equals("trattadisc")) {
          break;
        }
      }
    }

    if (parser.next() == XmlPullParser.TEXT) {
      Schedule.Route.Trip inbound = parseTrip(parser);
      route.setInbound(inbound);
    } else {
      return null;
    }

    return route;
  }

  /**
   * Skips to the first partenze element and splits its text. Returns null if the document ends
   * first or the element holds no text.
   */
  private String[] parseDepartures(XmlPullParser parser)
      throws IOException, XmlPullParserException {
    int type;

    while (true) {
      type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        return null;
      }

      if (type == XmlPullParser.START_TAG) {
        if (parser.getName().equals("partenze")) {
          break;
        }
      }
    }

    if (parser.next() == XmlPullParser.TEXT) {
      // Splits on single spaces: "06:10 06:40 07:10" gives three entries, while a double space
      // would add an empty string.
      return parser.getText().split(" ");
    } else {
      return null;
    }
  }

  /**
   * Takes descrizione as the headsign only if it comes before partenze, then splits the partenze
   * text the same way as parseDepartures. It returns with the parser on that text, so parseLine
   * resumes from inside the trip.
   */
  private Schedule.Route.Trip parseTrip(XmlPullParser parser)
      throws IOException, XmlPullParserException {
    Schedule.Route.Trip trip = new Schedule.Route.Trip();

    while (true) {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        return null;
      }

      if (type == XmlPullParser.START_TAG) {
        if (parser.getName().equals("descrizione")) {
          if (parser.next() == XmlPullParser.TEXT) {
            trip.setHeadsign(parser.getText());
          } else {
            return null;
          }
        } else if (parser.getName().equals("partenze")) {
          break;
        }
      }
    }

    if (parser.next() == XmlPullParser.TEXT) {
      trip.setTimes(parser.getText().split(" "));
    } else {
      return null;
    }

    return trip;
  }

  /**
   * Reads the same three header fields as parseTimetable, but stops at the first linea and keeps
   * only its departure times. Unlike parseTimetable, reaching the end without a linea returns
   * null.
   */
  private Journey parseJourney(String xmlString) {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));

    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(inputStream, null);
      parser.nextTag();

      Journey journey = new Journey();

      while (true) {
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
          return null;
        }

        if (type == XmlPullParser.START_TAG) {
          if (parser.getName().equals("giorno")) {
            if (parser.next() == XmlPullParser.TEXT) {
              journey.setDate(new SimpleDateFormat("yyyy-MM-dd",
                  Locale.getDefault()).parse(parser.getText()));
            } else {
              return null;
            }
          } else if (parser.getName().equals("periodo")) {
            if (parser.next() == XmlPullParser.TEXT) {
              journey.setPeriod(parser.getText());
            } else {
              return null;
            }
          } else if (parser.getName().equals("tipogiorno")) {
            if (parser.next() == XmlPullParser.TEXT) {
              journey.setDayType(parser.getText());
            } else {
              return null;
            }
          } else if (parser.getName().equals("linea")) {
            // If parseDepartures finds no text, times is null, but the journey is still returned.
            journey.setTimes(parseDepartures(parser));
            break;
          }
        }
      }
      return journey;
    } catch (XmlPullParserException | ParseException | IOException e) {
      return null;
    }
  }

  /* Ask for a complete line schedule for a specific day */
  public void fetchTimetable(String lineName, Date day, TransitCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(day);

    // Calendar.MONTH counts from 0, hence the +1. Day and month are not zero-padded, and lineName
    // is inserted without URL encoding, so it must already be URL-safe.
    String scheduleUrl = "https://www.transit-operator.example/servizi/orari_xml.php?" + String.format("linea=%s&gg=%s&mm=%s&aa=%s",
        lineName,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.YEAR));

    Request<String> scheduleRequest = new StringRequest(
        Request.Method.GET,
        scheduleUrl,
        (String response) -> onTimetableResponse(lineName, callback, response),
        (VolleyError error) -> onTimetableError(callback, error)
    );

    // 5 s timeout with Volley's default retry count; Volley grows the timeout by timeout ×
    // multiplier, so with 1.0 the retry waits 10 s.
    scheduleRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        1.0F));

    queue.add(scheduleRequest);
  }

  /* Ask for a single route's scheduled times for a specific day */
  public void fetchVariantTimetable(String lineName, Journey.Direction direction, Date day,
                                    TransitCallback callback) {
    RequestQueue queue = AppUtils.getRequestQueue(context);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(day);

    // The variant key is the line name with the direction's code appended directly, with no
    // separator; the date parameters match fetchTimetable.
    String scheduleUrl = "https://www.transit-operator.example/servizi/orari_xml.php?" + String.format("variante=%s&gg=%s&mm=%s&aa=%s",
        lineName + direction.getCode(),
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.YEAR));

    Request<String> scheduleRequest = new StringRequest(
        Request.Method.GET,
        scheduleUrl,
        (String response) -> onVariantResponse(lineName, direction, callback, response),
        (VolleyError error) -> onVariantError(callback, error)
    );

    // Same retry policy as fetchTimetable.
    scheduleRequest.setRetryPolicy(new DefaultRetryPolicy(
        5000,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        1.0F));

    queue.add(scheduleRequest);
  }
}
