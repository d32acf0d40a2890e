/*
 * Runs the app's network clients against the responses served through ShadowVolley and checks the
 * models, messages and errors each hands back through a callback. call builds a Got, gives it to a
 * client, blocks with Waiting until the first answer arrives and returns that answer, so each
 * assertion sees one result per request. The first test reads news, service status and places, and
 * the second reads timetables and arrivals. The third covers the error paths: unknown ids, a local
 * server that answers every request with an empty JSON object, and a port with no server. The
 * third test puts ShadowVolley back in a finally block, so later requests reach the normal
 * responses again.
 */
package app.amt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import app.transit.Arrival;
import app.transit.ElevatorInfo;
import app.transit.FunicularInfo;
import app.transit.Journey;
import app.transit.MarkerData;
import app.transit.NewsItem;
import app.transit.Schedule;
import app.transit.ServiceStatus;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class TransitClientsTest {
    /**
     * The Robolectric application context, shared by every client the tests construct.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a client hands back: a list, a timetable, a journey, a message or "!" and an error. */
    static class Got extends TransitCallback {
        /**
         * Every callback appends here in arrival order; call reads only index 0, so any later
         * answer is ignored.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * The "!" prefix lets an assertion tell an error from a message with the same text, as the
         * error test does with noData.
         */
        @Override public void onError(String message) { got.add("!" + message); }
        @Override public void onMessage(String message) { got.add(message); }
        @Override public void onListReceived(List<Object> list) { got.add(list); }
        /**
         * A null schedule is still appended, so the wait in call ends and call returns null, which
         * the error test asserts for a timetable read from an empty body.
         */
        @Override public void onTimetableReceived(Schedule schedule) { got.add(schedule); }
        @Override public void onVariantTimetableReceived(Journey journey) { got.add(journey); }
    }

    /**
     * The cast to T is unchecked: a wrong expected type fails only as a ClassCastException where
     * the caller uses the result. Waiting.until polls the list because the client may answer
     * asynchronously.
     */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<TransitCallback> client) {
        Got callback = new Got();
        client.accept(callback);
        Waiting.until(() -> !callback.got.isEmpty());
        return (T) callback.got.get(0);
    }

    /**
     * For clients that answer with a list: returns its first element, and throws if the list is
     * empty or the answer was an error string instead of a list.
     */
    static Object first(Consumer<TransitCallback> client) {
        return TransitClientsTest.<List<Object>>call(client).get(0);
    }

    /**
     * Takes a 1-based month and shifts it to Calendar's 0-based one, so day(2026, 12, 25) calls
     * c.set(2026, 11, 25). Hour, minute and second stay those of the moment the Calendar was
     * created.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, dayOfMonth);
        return c.getTime();
    }

    @Test
    public void newsStatusAndPlacesAreParsedIntoTheirModels() {
        // Taken before the first request, so the check at the end measures only threads these
        // requests started.
        int threads = Thread.activeCount();
        List<Object> news = call(cb -> new NewsClient(context).fetchNews(2, cb));
        NewsItem latest = (NewsItem) news.get(0);
        assertEquals(2, news.size());
        assertEquals("107", latest.getId());
        assertEquals("Funicolare Zecca-Righi", latest.getTitle());
        assertEquals("15/10/2025 11:00", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(latest.getDate()));
        // Only onError and onMessage produce strings, and onError adds "!", so a string starting
        // with the page text came through onMessage.
        assertTrue(((String) call(cb -> new NewsClient(context).fetchNewsPage(cb))).startsWith("Acquista i biglietti"));

        List<Object> status = call(cb -> new ServiceStatusClient(context).fetchServiceStatus(cb));
        assertEquals(Arrays.asList("SG", "ASC", "IMP"), status.stream().map(s -> ((ServiceStatus) s).getCode()).toList());
        assertEquals("Linea 35 deviata", ((ServiceStatus) status.get(0)).getName());

        MarkerData office = (MarkerData) first(cb -> new TicketOfficeClient(context).fetchTicketOffices(cb));
        assertEquals("Biglietteria Brignole", office.title);
        // The 1e-9 tolerance means the longitude must come through parsing exact to nine decimals.
        assertEquals(8.9466, office.position.longitude, 1e-9);
        ElevatorInfo lift = (ElevatorInfo) first(cb -> new ElevatorClient(context).fetchElevators(cb));
        assertEquals("Castelletto Levante", lift.name);
        FunicularInfo funicular = (FunicularInfo) first(cb -> new ElevatorClient(context).fetchFuniculars(cb));
        assertEquals("FRI-00", funicular.id);
        assertTrue(funicular.schedule.endsWith("ogni 15 minuti") || funicular.schedule.endsWith("ogni 20 minuti"));
        // the six calls share one queue: its five dispatcher threads at most are new
        assertTrue(Thread.activeCount() <= threads + 5);
    }

    @Test
    public void timetablesAndArrivalsFollowTheNetworkData() throws Exception {
        // 25 December 2026 is a Friday, yet the asserted day type is "Festivo".
        Schedule schedule = call(cb -> new TimetableClient(context).fetchTimetable("1", day(2026, 12, 25), cb));
        Schedule.Route line = schedule.getEntries().get(0);
        assertEquals("1", line.getName());
        assertEquals("Festivo", schedule.getDayType());
        assertEquals("Caricamento - Pegli", line.getOutbound().getHeadsign());
        assertEquals("Pegli - Caricamento", line.getInbound().getHeadsign());
        // Index 1 is the second inbound departure.
        assertEquals("04:50", line.getInbound().getTimes()[1]);

        // 19 December 2026 is a Saturday, which matches the asserted "Sabato".
        Journey metro = call(cb -> new TimetableClient(context).fetchVariantTimetable("MM-00", Journey.Direction.BACKWARD, day(2026, 12, 19), cb));
        assertEquals("Sabato", metro.getDayType());
        assertEquals("05:38", metro.getTimes()[1]);

        ShadowVolley.call("https://transit.example/_stub/transit/clock?at=10:00", null); // buses run then
        List<Object> arrivals = call(cb -> new PassagesFetcher(context).fetchPassages("0101", cb));
        // Runs only after call has returned the arrivals, so the fixed clock covers this one fetch
        // and is cleared for what follows.
        ShadowVolley.call("https://transit.example/_stub/transit/clock", null);
        Arrival next = (Arrival) arrivals.get(0);
        // The first arrival may be for any of three lines, so only membership and the time and
        // prediction formats are checked.
        assertTrue(Arrays.asList("1", "18", "Navebus").contains(next.getLine()));
        assertTrue(next.getArrivalTime().matches("\\d\\d:\\d\\d"));
        assertTrue(next.getPrediction().matches("In arrivo|\\d+ min"));
    }

    @Test
    public void errorStatusesBadBodiesAndNoServer() throws Exception {
        String noData = "!Impossibile scaricare dati";
        // Stop "9999" and variant "XX" are ids the data does not have, and both give the generic
        // download error.
        assertEquals(noData, call(cb -> new PassagesFetcher(context).fetchPassages("9999", cb)));
        assertEquals(noData, call(cb -> new TimetableClient(context).fetchVariantTimetable("XX", Journey.Direction.FORWARD, new Date(), cb)));

        // Port 0 lets the system pick a free port, which is read back through getAddress once the
        // server is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Content length 2 matches the two bytes of "{}", giving a 200 response with an empty
            // JSON object to every path.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        server.start();
        // From here Volley requests go to this server until putBack runs in the finally block.
        ShadowVolley.pointAt(server.getAddress().getPort());
        try {
            String badAnswer = "!" + context.getString(R.string.errore_seldalix_registration);
            assertEquals(badAnswer, call(cb -> new ServiceStatusClient(context).fetchServiceStatus(cb)));
            assertEquals(badAnswer, call(cb -> new TicketOfficeClient(context).fetchTicketOffices(cb)));
            assertEquals(badAnswer, call(cb -> new ElevatorClient(context).fetchFuniculars(cb)));
            assertEquals(noData, call(cb -> new NewsClient(context).fetchNews(5, cb)));
            // A timetable with no usable data comes back as a null schedule, not as an error.
            assertNull(call(cb -> new TimetableClient(context).fetchTimetable("1", new Date(), cb)));
            assertEquals(noData, call(cb -> new PassagesFetcher(context).fetchPassages("0101", cb)));

            // Pointing at port 1, where these assertions expect no server, exercises connection
            // failures.
            ShadowVolley.pointAt(1);
            assertEquals(noData, call(cb -> new NewsClient(context).fetchNews(5, cb)));
            // fetchNewsPage reports the failed connection as an empty message, not through
            // onError.
            assertEquals("", call(cb -> new NewsClient(context).fetchNewsPage(cb)));
            assertEquals("!" + context.getString(R.string.impossibile_scaricare_dati), call(cb -> new ServiceStatusClient(context).fetchServiceStatus(cb)));
            assertEquals("!" + context.getString(R.string.errore_download_biglietterie), call(cb -> new TicketOfficeClient(context).fetchTicketOffices(cb)));
            assertEquals("!" + context.getString(R.string.no_ascensori), call(cb -> new ElevatorClient(context).fetchElevators(cb)));
        } finally {
            // Restored before the server stops, and in finally, so later tests reach the normal
            // responses even if an assertion failed.
            ShadowVolley.putBack();
            server.stop(0);
        }
    }
}
