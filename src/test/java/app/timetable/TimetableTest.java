/*
 * Checks the timetable section reached from the drawer: metro predictions, bus lines and their
 * directions, stops, route maps and all-schedules pages. It also covers favourites, date choice,
 * search, filtering, other services, funiculars and lifts. The local time is set through the
 * default time zone, and service failures come from pointing requests at port 1. The tear-down
 * puts back the zone and the request address after each test. The activity is started once per
 * test and reused by the helpers, which find the views on the screen on top after each tap.
 */
package app.timetable;

import static it.genova.amt.app.MainActivityTest.rows;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.amt.DatabaseHelper;
import app.transit.Line;
import app.transit.Schedule;
import app.transit.Stop;
import app.ui.ExpandableLineAdapter;
import app.ui.TimetableAdapter;
import app.urls.ServiceUrls;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.R;
import it.genova.amt.app.Waiting;
import stops.ui.StopRecyclerAdapter;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
    /**
     * Read when the class loads, before any test changes the default, so the tear-down can always
     * put back the real zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private MainActivity activity;

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        ShadowVolley.putBack();
    }

    /** Opens the timetable menu from the drawer. */
    private Fragment menu() throws Exception {
        // Later calls reuse the started activity and only select the drawer item again.
        if (activity == null)
            activity = MainActivityTest.start();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_linee_orari));
        return screen(activity);
    }

    private Fragment open(int button) throws Exception {
        menu();
        return tap(button);
    }

    /** A row of a list, laid out as the screen shows it. */
    private static View row(RecyclerView list, int i) {
        // Rows exist only after layout. The 1000 × 2000 size decides which rows are created and
        // can then be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i);
    }

    private Fragment tap(int id) {
        screen(activity).requireView().findViewById(id).performClick();
        return screen(activity);
    }

    private String text(int id) {
        return ((TextView) screen(activity).requireView().findViewById(id)).getText().toString();
    }

    /** Puts the local clock at that time of day, through the default time zone. */
    private static void clockAt(int hour, int minute) {
        // now is minutes past midnight UTC, and offset is the minutes to add to reach the target
        // time, taken modulo a day. With now at 120 (02:00) and a target of 23:27 (1407), offset
        // is (1407 - 120 + 1440) % 1440 = 1287.
        long now = System.currentTimeMillis() / 60000 % 1440, offset = (hour * 60 + minute - now + 1440) % 1440;
        // An offset over 720 is taken the other way round the day, keeping the zone within ±12
        // hours. 1287 becomes -153 minutes, so 02:00 UTC reads as 23:27. Seconds are not adjusted.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 720 ? offset - 1440 : offset) * 60000), "clock"));
    }

    private ExpandableListView buses() throws Exception {
        return open(R.id.bus).requireView().findViewById(R.id.expandableListView);
    }

    /** Taps the line with that label in the bus list. */
    private Fragment click(ExpandableListView list, String label) {
        int i = 0;
        // Steps through the groups by name until the label matches. The label must be one of the
        // listed lines.
        while (!((Line) list.getExpandableListAdapter().getGroup(i)).getName().equals(label))
            i++;
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
        return screen(activity);
    }

    private Fragment line(String label) throws Exception {
        return click(buses(), label);
    }

    /** The departures of the direction timetable, once loaded. */
    private List<String> cells() {
        // The table is read only once the progress indicator has gone, so a timetable still
        // loading is never compared.
        Waiting.until(() -> screen(activity).requireView().findViewById(R.id.progress_circular).getVisibility() != View.VISIBLE);
        TableLayout table = screen(activity).requireView().findViewById(R.id.tableLayout);
        List<String> cells = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++)
            for (int c = 0; c < ((TableRow) table.getChildAt(r)).getChildCount(); c++)
                cells.add(((TextView) ((TableRow) table.getChildAt(r)).getChildAt(c)).getText().toString());
        return cells;
    }

    /** Picks the direction in the open picker dialog. */
    private Fragment pick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        return screen(activity);
    }

    @Test
    public void metroShowsTheNextTrainsAndTakesTheRestFromTheNextDayLateInTheEvening() throws Exception {
        activity = MainActivityTest.start();
        // The local clock is put at 23:27: of today's trains only the 23:30 one is left.
        clockAt(23, 27);
        // With the clock at 23:27, one train is left today, so each second prediction must come
        // from the next day's first trains.
        open(R.id.metro);
        Waiting.until(() -> !text(R.id.RBora2).isEmpty() && !text(R.id.BRora2).isEmpty());
        Calendar last = Calendar.getInstance();
        last.set(Calendar.HOUR_OF_DAY, 23);
        last.set(Calendar.MINUTE, 30);
        last.set(Calendar.SECOND, 0);
        // Integer division drops the seconds. Both left and left + 1 minutes are accepted, since
        // the screen may have computed the wait before a minute turned.
        long left = (last.getTimeInMillis() - System.currentTimeMillis()) / 60000; // a minute may have turned since the answer
        List<String> waits = List.of(activity.getString(R.string._minuti, String.valueOf(left)), activity.getString(R.string._minuti, String.valueOf(left + 1)));
        for (int[] row : new int[][]{{R.id.RBminuti, R.id.RBora1, R.id.RBora2}, {R.id.BRminuti, R.id.BRora1, R.id.BRora2}}) {
            assertTrue(waits.contains(text(row[0])));
            assertEquals("05:30", text(row[1]));
            assertTrue(text(row[2]).matches("05:(36|38|40)"));
        }
        tap(R.id.cardViewMetroFermate);
        ListView stations = pick(R.id.startEnd).requireView().findViewById(R.id.timeline_listView);
        ViewGroup brin = (ViewGroup) ((ViewGroup) stations.getAdapter().getView(0, null, stations)).getChildAt(1);
        assertEquals("Brin", ((TextView) brin.getChildAt(0)).getText().toString());
        // Brin lists only 23:30 today, with the slot after the tab left empty because no second
        // train runs tonight.
        assertEquals("\t23:30\t", ((TextView) brin.getChildAt(1)).getText().toString());

        // Load fails, then a refresh succeeds: the countdown and both times are shown again.
        ShadowVolley.pointAt(1);
        // With port 1 the load fails. The first time shows the error text and the countdown is
        // hidden.
        open(R.id.metro);
        Waiting.until(() -> text(R.id.RBora1).equals(activity.getString(R.string.onerror_timetable)));
        assertEquals(View.GONE, screen(activity).requireView().findViewById(R.id.RBminuti).getVisibility());
        ShadowVolley.putBack();
        SwipeRefreshLayout refresh = screen(activity).requireView().findViewById(R.id.swipeRefreshLayout);
        // The listener is taken by reflection from the swipe layout and called after the normal
        // address is back, as a pull to refresh would do.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Waiting.until(() -> text(R.id.RBora1).equals("05:30") && text(R.id.BRora1).equals("05:30"));
        for (int id : new int[]{R.id.RBminuti, R.id.RBora2, R.id.BRminuti, R.id.BRora2})
            assertEquals(View.VISIBLE, screen(activity).requireView().findViewById(id).getVisibility());

        // At 05:00, before the first train, the predictions show the first trains.
        clockAt(5, 0);
        open(R.id.metro);
        Waiting.until(() -> !text(R.id.RBora2).isEmpty());
        tap(R.id.cardViewMetroFermate);
        stations = pick(R.id.startEnd).requireView().findViewById(R.id.timeline_listView);
        brin = (ViewGroup) ((ViewGroup) stations.getAdapter().getView(0, null, stations)).getChildAt(1);
        // At 05:00 the first train of the day is 05:30, and another 05: time follows it in the
        // same row.
        assertTrue(((TextView) brin.getChildAt(1)).getText().toString().startsWith("\t05:30\t05:"));
    }

    @Test
    public void linePageOpensBothDirectionsItsStopsItsRouteAndAllSchedules() throws Exception {
        line("1");
        assertEquals("Linea 1", text(R.id.nome));
        tap(R.id.rowStartEnd);
        // The outbound table opens at the first departure, 04:30. The inbound table's title names
        // the same two ends the other way round.
        assertEquals("04:30", cells().get(0));
        assertEquals("Caricamento - Pegli", text(R.id.tableTitle));
        activity.onBackPressed();
        assertTrue(tap(R.id.rowEndStart) instanceof LineTimetableFragment);
        assertEquals("Pegli - Caricamento", text(R.id.tableTitle));
        activity.onBackPressed();

        tap(R.id.fermate);
        pick(R.id.endStart);
        assertEquals("Pegli - Caricamento", text(R.id.nome));
        RecyclerView stops = screen(activity).requireView().findViewById(R.id.recyclerView);
        // The inbound direction lists the stops in reverse order. Tapping row 1 opens stop 0104.
        assertEquals(List.of("0105", "0104", "0103", "0102", "0101"), rows(stops, R.id.stopID));
        row(stops, 1).performClick();
        assertEquals("0104", screen(activity).requireArguments().getString("id"));
        activity.onBackPressed();
        activity.onBackPressed();

        tap(R.id.percorso);
        MapView map = pick(R.id.startEnd).requireView().findViewById(R.id.map);
        GoogleMap[] ready = new GoogleMap[1];
        map.getMapAsync(m -> ready[0] = m);
        Waiting.until(() -> ready[0] != null);
        // The map gets one marker per stop of the direction, five here. They are read from the
        // map's markers field.
        assertEquals(5, ReflectionHelpers.<List<?>>getField(ready[0], "markers").size());
        activity.onBackPressed();

        RecyclerView all = tap(R.id.layoutTuttiOrari).requireView().findViewById(R.id.recyclerView);
        Waiting.until(() -> all.getAdapter() != null);
        assertEquals(List.of("1"), rows(all, R.id.txtNomeLinea));
        assertTrue(rows(all, R.id.txtOrariAsc).get(0).startsWith("04:30 04:"));
    }

    @Test
    public void linePageAndRouteMapOpenWhenTheirQueriesFail() throws Exception {
        DatabaseHelper db = new DatabaseHelper(menu().requireContext());
        // With the favourite-lines table gone, the line page still opens.
        db.getWritableDatabase().execSQL("DROP TABLE FAV_LINES");
        line("1");
        assertEquals("Linea 1", text(R.id.nome));
        // With the line-stops table gone, the map screen still opens and shows the route-map
        // dialog message.
        db.getWritableDatabase().execSQL("DROP TABLE LINES_STOPS");
        tap(R.id.percorso);
        assertTrue(pick(R.id.startEnd) instanceof TimetableMapFragment);
        assertEquals(activity.getString(R.string.dialog_orari_mappa),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aReusedRowShowsOnlyWhatItsOwnStopOrRouteHas() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        RecyclerView.Adapter stops = new StopRecyclerAdapter(context, List.of(new Stop("0101", "Caricamento", "Piazza Caricamento", null, null, true),
                new Stop("0199", "Senza indirizzo", "", null, null, true)), false);
        RecyclerView.ViewHolder row = stops.createViewHolder(parent, 0);
        stops.bindViewHolder(row, 0);
        stops.bindViewHolder(row, 1);
        // The second stop has an empty address, so its description is hidden even in a row last
        // bound to a stop that had one.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.descrizioneFermata).getVisibility());

        Schedule.Route.Trip trip = new Schedule.Route.Trip();
        trip.setTimes(new String[]{"04:30"});
        Schedule.Route route = new Schedule.Route();
        route.setOutbound(trip);
        route.setInbound(trip);
        Schedule schedule = new Schedule();
        // A null entry comes before a real route, so the same row is bound to a null schedule
        // entry first and then to a full one.
        schedule.setEntries(Arrays.asList(null, route));
        RecyclerView.Adapter routes = new TimetableAdapter(context, schedule);
        row = routes.createViewHolder(parent, 0);
        routes.bindViewHolder(row, 0);
        routes.bindViewHolder(row, 1);
        // After the full route, every field must be visible again, whatever the null entry hid.
        for (int id : new int[]{R.id.txtNomeLinea, R.id.txtDescrizioneAsc, R.id.txtOrariAsc, R.id.txtDescrizioneDesc, R.id.txtOrariDesc})
            assertEquals(View.VISIBLE, row.itemView.findViewById(id).getVisibility());
    }

    @Test
    public void starAddsAndRemovesTheLineAndAnUnknownLineLeavesFavourites() throws Exception {
        DatabaseHelper db = new DatabaseHelper(line("20").requireContext());
        tap(R.id.addPreferiti);
        assertEquals("20", db.getFavoriteLines().get(0).getCode());
        tap(R.id.addPreferiti);
        assertTrue(db.getFavoriteLines().isEmpty());

        tap(R.id.addPreferiti);
        ExpandableListView list = buses();
        db.getWritableDatabase().delete("LINES", "ID = ?", new String[]{"20"});
        click(list, "20");
        // Opening the missing line shows an alert. Confirming it returns to the bus list and drops
        // the line from favourites.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen(activity) instanceof BusTimetableFragment);
        assertTrue(db.getFavoriteLines().isEmpty());
    }

    @Test
    public void directionTimetableReloadsForThePickedDate() throws Exception {
        line("1");
        tap(R.id.rowStartEnd);
        cells();
        tap(R.id.calendario);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar sunday = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so adding 8 minus it always reaches a
        // Sunday in the next seven days. A Wednesday (4) adds 4, and a Sunday (1) adds 7, a week
        // later.
        sunday.add(Calendar.DAY_OF_YEAR, 8 - sunday.get(Calendar.DAY_OF_WEEK));
        CalendarView calendar = dialog.findViewById(R.id.calendarID);
        // The calendar's date listener is read by reflection from its delegate, so a date can be
        // chosen without touching the calendar widget.
        ReflectionHelpers.<CalendarView.OnDateChangeListener>getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener")
                .onSelectedDayChange(calendar, sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sundays: 04:30 to 00:30 every 20 minutes.
        Waiting.until(() -> cells().size() == 61);
        // 04:30 to 00:30 is 1200 minutes, giving 1200 / 20 + 1 = 61 departures. The day line names
        // the holiday schedule and the picked date.
        assertEquals(activity.getString(R.string.orario_del, "Festivo",
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(sunday.getTime())), text(R.id.tipogiorno));
    }

    @Test
    public void menuSearchesAndOpensTheAirportLinesAndTheProvincialPages() throws Exception {
        ((SearchView) menu().requireView().findViewById(R.id.search)).setQuery("Sarzano", true);
        // Submitting the search opens a results screen and passes the query as a list of words in
        // the arguments.
        assertEquals(List.of("Sarzano"), screen(activity).requireArguments().getStringArrayList("query"));
        open(R.id.aeroporto);
        tap(R.id.cardViewVolabus);
        assertEquals("Volabus", text(R.id.nome));
        open(R.id.provinciale);
        tap(R.id.cardViewAutostradali);
        // The highway warnings link is opened outside the app.
        assertEquals(ServiceUrls.highwayWarningsUrl, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherServicesOpenTheIntegrativeLinesTheOnDemandMapsAndTheShuttles() throws Exception {
        open(R.id.integrativi);
        RecyclerView lines = tap(R.id.cardViewIntegrativi).requireView().findViewById(R.id.busListView);
        // The integrative lines list shows two lines. Tapping the second one shows the on-demand
        // bus card.
        assertEquals(List.of("340", "371"), rows(lines, R.id.lineName));
        row(lines, 1).findViewById(R.id.layout_bus_line).performClick();
        assertEquals(View.VISIBLE, screen(activity).requireView().findViewById(R.id.cardViewTaxibus).getVisibility());
        activity.onBackPressed();
        activity.onBackPressed();
        tap(R.id.cardViewCercaFermate);
        // The on-demand map opens inside the app, with the picture's address passed in the
        // arguments.
        assertEquals("https://www.transit-operator.example/uploads/drinbus-pegli-map.jpg",
                tap(R.id.cardViewPegli).requireArguments().getString("url"));
        activity.onBackPressed();
        activity.onBackPressed();
        tap(R.id.cardViewScolastici);
        // The student shuttles timetable is a PDF opened outside the app.
        assertEquals("https://www.bus-operator.example/orari/navette_studenti.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void busListFilters() throws Exception {
        ExpandableListView list = open(R.id.bus).requireView().findViewById(R.id.expandableListView);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        ((SearchView) screen(activity).requireView().findViewById(R.id.search)).setQuery("foce", false);
        Waiting.until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("20", ((Line) list.getExpandableListAdapter().getGroup(0)).getName());
        // A later filtering run, not yet published, leaves the shown lines as they are.
        ReflectionHelpers.callInstanceMethod(((ExpandableLineAdapter) list.getExpandableListAdapter()).getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "nessuna"));
        // performFiltering only computes results and publishes nothing, so the shown group count
        // stays 1.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void funicularsAndLiftsShowTheServiceDataOrTheirErrorText() throws Exception {
        open(R.id.funicolari);
        Waiting.until(() -> !text(R.id.descZR).isEmpty());
        assertEquals("Funicolare da Largo Zecca a Piazzale Righi, 7 fermate intermedie", text(R.id.descZR));
        // The day name and the interval depend on the day the test runs, so only their form is
        // checked.
        assertTrue(text(R.id.orarioCG).matches("Oggi \\(\\w+\\): 06:00-23:00, ogni (20|30) minuti"));
        RecyclerView lifts = open(R.id.ascensori).requireView().findViewById(R.id.recyclerAscensore);
        Waiting.until(() -> lifts.getAdapter() != null);
        assertEquals(List.of("Castelletto Levante", "Castelletto Ponente", "Montegalletto", "Villa Scassi"), rows(lifts, R.id.txtTitolo));

        ShadowVolley.pointAt(1);
        // Both screens are opened while requests fail. The funicular text view is kept from the
        // first screen so it can be read after the lift screen is on top.
        TextView zeccaRighi = open(R.id.funicolari).requireView().findViewById(R.id.orarioZR);
        open(R.id.ascensori);
        Waiting.until(() -> screen(activity).requireView().findViewById(R.id.txtErroreAscensori).getVisibility() == View.VISIBLE);
        // A failed load shows the timetable-unavailable text in place of the funicular's hours.
        assertEquals(activity.getString(R.string.orario_non_disponibile), zeccaRighi.getText().toString());
    }
}
