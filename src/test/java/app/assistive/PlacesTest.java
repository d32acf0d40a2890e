/*
 * Tests the screens reached from the drawer: the nearby map of stops, the route planner, the
 * ticket office list and the service status list. It also tests the screen opened from a push
 * notification. Expected values come from the semicolon-separated files under stubs/data read by
 * rows, so the assertions follow whatever those files hold. open starts MainActivity, selects a
 * drawer item and idles the main looper. shown then returns the fragment in the container, while
 * map and touch drive the map view with synthetic events. Preferences are reset before every test.
 */
package app.assistive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.amt.DataImporter;
import app.timetable.StopDetailFragment;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.SplashActivity;
import it.genova.amt.app.Waiting;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.ShadowVolley;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Before
    public void freshPrefs() throws Exception {
        // Resets preferences before each test, so values stored by one test do not reach the next.
        MainActivityTest.freshPrefs();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drops blank lines and lines starting with "#", then splits each on ";". String.split drops
     * trailing empty fields, so a row ending in ";" has fewer columns.
     */
    public static List<String[]> rows(String name) throws Exception {
        return Files.readAllLines(Paths.get("stubs/data", name)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split(";")).collect(Collectors.toList());
    }

    public static MainActivity open(int item) {
        // setup runs create, start and resume, so the drawer views exist before the item is
        // selected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        // Idling runs the fragment transaction the selection queued, so shown finds the new
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Idling runs the getMapAsync callback before returning; if the map has not been delivered by
     * then, the result is null.
     */
    private static GoogleMap map(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A finger on the map at the point, held for a long press or lifted at once. */
    private static void touch(View view, Point at, boolean hold) {
        // Both events share the down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
        // The second idle lets work posted after the up, such as a click or an info window, run
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nearbyMapHasAMarkerPerStopAndItsInfoWindowOpensTheStop() throws Exception {
        // Imports the stop data first, so the map has stops to mark.
        Waiting.run(() -> new DataImporter(app).checkAndImportData("old"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = open(R.id.nav_dintorni);
        MapView view = activity.findViewById(R.id.map);
        GoogleMap map = map(view);
        List<String[]> stops = rows("stops.csv");

        for (String[] stop : stops) {
            // Columns 3 and 4 are the stop's latitude and longitude, projected to the screen point
            // that is tapped; column 1 is the expected marker title.
            touch(view, map.getProjection().toScreenLocation(new LatLng(Double.parseDouble(stop[3]), Double.parseDouble(stop[4]))), false);
            assertEquals(stop[1], ((TextView) view.findViewById(R.id.markerTitle)).getText().toString());
        }
        boolean[] late = {false};
        view.getMapAsync(m -> late[0] = true);
        // The last child of the map view is the info window of the marker tapped last, and its
        // click opens that stop.
        view.getChildAt(view.getChildCount() - 1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // Column 0 of the last row is the id of the stop whose window was clicked.
        assertEquals(stops.get(stops.size() - 1)[0], ((StopDetailFragment) shown(activity)).requireArguments().getString("id"));
        assertFalse(late[0]); // the map of the view left behind is destroyed
    }

    @Test
    public void routePlannerNeedsBothEndsAndHandsThemToMaps() throws Exception {
        MainActivity activity = open(R.id.nav_percorsi);
        ((SearchView) activity.findViewById(R.id.searchPartenza)).setQuery("Via Balbi 5", false);
        // Cleared so the check below sees only activities started by this click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.buttonCalcola).performClick();
        assertEquals(activity.getString(R.string.percorsi_toast_vuoto), ShadowToast.getTextOfLatestToast());
        // With only the start filled, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A long press far from every stop finds no address; one near a stop gets the stop's.
        MapView view = activity.findViewById(R.id.map);
        GoogleMap map = map(view);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.3, 8.93), 16));
        touch(view, new Point(100, 200), true);
        assertEquals(activity.getString(R.string.percorsi_toast_loc), ShadowToast.getTextOfLatestToast());
        // Row 5 is the sixth stop in the file, and column 2 is what the destination should become.
        String[] stop = rows("stops.csv").get(5);
        LatLng near = new LatLng(Double.parseDouble(stop[3]), Double.parseDouble(stop[4]));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(near, 16));
        touch(view, map.getProjection().toScreenLocation(near), true);
        view.getChildAt(view.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info window opens a dialog whose destination button sets the route's end to the
        // stop.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDestinazione).performClick();

        // A maps activity answering VIEW on http is registered, so the planner's intent resolves
        // to an activity.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        activity.findViewById(R.id.buttonCalcola).performClick();

        Uri asked = shadowOf(activity).getNextStartedActivity().getData();
        // saddr carries the typed start and daddr the stop's column 2.
        assertEquals("Via Balbi 5", asked.getQueryParameter("saddr"));
        assertEquals(stop[2], asked.getQueryParameter("daddr"));
    }

    @Test
    public void ticketOfficesListTheServiceAndAskForDirections() throws Exception {
        MainActivity activity = open(R.id.nav_biglietterie);
        RecyclerView list = activity.findViewById(R.id.recyclerBiglietteria);
        Waiting.until(() -> list.getAdapter() != null);
        List<String[]> offices = rows("transit_offices.csv");
        // One row per data line, with comments and blank lines excluded.
        assertEquals(offices.size(), list.getAdapter().getItemCount());

        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        // Binding position 1 checks the second office, not only the first.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(offices.get(1)[0], ((TextView) row.itemView.findViewById(R.id.txtTitolo)).getText().toString());
        assertEquals(offices.get(1)[1], ((TextView) row.itemView.findViewById(R.id.txtOrario)).getText().toString());
        row.itemView.performClick();
        // The directions intent carries columns 2 and 3, joined by a comma, as its destination.
        assertEquals(offices.get(1)[2] + "," + offices.get(1)[3],
                shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("destination"));
        activity.findViewById(R.id.cardViewAltri).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serviceStatusShowsEventsOrTheNoServiceText() throws Exception {
        MainActivity activity = open(R.id.nav_stato_servizio);
        ListView list = activity.findViewById(R.id.listaStati);
        // The refresh listener is read from the layout's private mListener field and called twice
        // directly, without a swipe.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.findViewById(R.id.swiperefresh), "mListener");
        refresh.onRefresh();
        refresh.onRefresh();
        Waiting.until(() -> list.getAdapter() != null);
        Thread.sleep(1000); // every fetch's answer
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> titles = new HashSet<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.textView)).getText().toString());
        }
        assertEquals(Set.of("Linea 35 deviata", "Ascensore Castelletto Levante chiuso",
                "Funicolare Zecca-Righi: corse ridotte"), titles);
        // The set matches and the count equals its size, so the two refreshes left no duplicate
        // rows.
        assertEquals(titles.size(), adapter.getCount());

        HttpServer quiet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        quiet.createContext("/", exchange -> {
            // A status answer with an empty list, served to every path.
            byte[] body = "{\"stato\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        quiet.start();
        ShadowVolley.pointAt(quiet.getAddress().getPort());
        try {
            // A new activity is opened after Volley is pointed at this server, so its first load
            // reads the empty list.
            TextView none = open(R.id.nav_stato_servizio).findViewById(R.id.noNews);
            Waiting.until(() -> none.getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.nessunServizio), none.getText().toString());
        } finally {
            ShadowVolley.putBack();
            quiet.stop(0);
        }
    }

    @Test
    public void launchFromAPushShowsTheNotificationScreen() {
        // The intent carries a message id and the notification's title, text and news address as
        // extras.
        Intent push = new Intent(app, SplashActivity.class).putExtra("google.message_id", "0:1").putExtra("title", "Sciopero")
                .putExtra("message", "Servizio ridotto").putExtra("newsUrl", "https://www.transit.example/servizi/readnews.php?numnews=3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).create().get();
        // The intent SplashActivity started is replayed into MainActivity, which then shows
        // NotificationFragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        View screen = ((NotificationFragment) shown(activity)).requireView();
        assertEquals("Sciopero", ((TextView) screen.findViewById(R.id.txtTitoloNotifica)).getText().toString());
        assertEquals("Servizio ridotto", ((TextView) screen.findViewById(R.id.txtTestoNotifica)).getText().toString());
        // The web view loads the newsUrl extra unchanged.
        assertEquals(push.getStringExtra("newsUrl"), shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
