/*
 * Checks the stop page that a tap on the favourite-stops widget opens. It compares the arrivals
 * shown at a monitored stop with those the transit service gives for it, and checks the text for a
 * stop that is not monitored. It also checks that the page opens with the favourites table gone,
 * that the star adds and removes the stop, and that each line chip opens that line. One test binds
 * the arrival adapter directly to check that a reused row is cleared.
 */
package app.timetable;

import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.amt.DatabaseHelper;
import app.transit.Arrival;
import app.ui.TransitAdapter;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class StopDetailFragmentTest {
    private MainActivity activity;

    /** Opens the stop as a tap on the favourite-stops widget does. */
    private View open(String stop) throws Exception {
        // The first start prepares the app. The activity under test is then built from the same
        // extras the widget sends, so it opens straight on the stop page.
        MainActivityTest.start();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("widget", true)
                .putExtra("stop", true).putExtra("stopID", stop)).setup().get();
        return screen(activity).requireView();
    }

    /** The stand-in's arrivals at a stop: line, time and crowded flag. */
    private static List<String> arrivals(String stop) throws Exception {
        String xml = ShadowVolley.call("https://transit.example/servizi/passaggi_xml.php?CodiceFermata=" + stop, null);
        List<String> arrivals = new ArrayList<>();
        // DOTALL lets a match span lines, and the lazy groups take the nearest following tag. Each
        // match is one arrival, read as line, time and the crowded flag.
        Matcher m = Pattern.compile("<Linea>(.*?)</Linea>.*?<OraArrivo>(.*?)</OraArrivo>.*?<AutobusPieno>(.*?)</AutobusPieno>",
                Pattern.DOTALL).matcher(xml);
        while (m.find())
            arrivals.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
        return arrivals;
    }

    @Test
    public void monitoredStopListsTheComputedArrivalsInOrderWithTheCrowdedFlag() throws Exception {
        // Fixing the service clock at 10:00 makes arrivals exist at any real time of day. The last
        // line of the test clears it again.
        ShadowVolley.call("https://transit.example/_stub/transit/clock?at=10:00", null); // buses run then
        List<String> before = arrivals("0102"), shown = new ArrayList<>();
        View view = open("0102");
        assertEquals("0102 - Principe", ((TextView) view.findViewById(R.id.nome)).getText().toString());
        RecyclerView list = view.findViewById(R.id.recyclerView);
        Waiting.until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are created and bound one position at a time, so every arrival is read even if
            // it would be off screen.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            shown.add(((TextView) row.itemView.findViewById(R.id.linea)).getText() + " "
                    + ((TextView) row.itemView.findViewById(R.id.orario)).getText() + " "
                    + (row.itemView.findViewById(R.id.crowdedIcon).getVisibility() == View.VISIBLE));
        }
        // With more than one arrival, the comparison also checks the order of the rows, not only
        // their content.
        assertTrue(before.size() > 1);
        // the arrivals move with the clock: the app's answer is the one of before or of after
        assertTrue(shown.equals(before) || shown.equals(arrivals("0102")));
        ShadowVolley.call("https://transit.example/_stub/transit/clock", null);
    }

    @Test
    public void unmonitoredStopSaysSo() throws Exception {
        View view = open("0109");
        assertEquals(activity.getString(R.string.fermata_non_monitorata), ((TextView) view.findViewById(R.id.noNews)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void stopOpensWhenTheFavouritesQueryFails() throws Exception {
        // Dropping the table makes the favourites query throw. The page must still show the stop's
        // name.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DROP TABLE FAV_STOPS");
        assertEquals("0102 - Principe", ((TextView) open("0102").findViewById(R.id.nome)).getText().toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowReusedForAnEmptyEntryKeepsNothingOfTheLastArrival() {
        Context context = RuntimeEnvironment.getApplication();
        Arrival arrival = new Arrival();
        arrival.setFull(true);
        RecyclerView.Adapter adapter = new TransitAdapter(context, Arrays.asList(arrival, null));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(row, 0);
        // The same row is bound first to a crowded arrival and then to a null entry. Every field
        // must be cleared, not kept from the first binding.
        adapter.bindViewHolder(row, 1);
        for (int id : new int[]{R.id.destinazione, R.id.orario, R.id.attesa})
            assertEquals("", ((TextView) row.itemView.findViewById(id)).getText().toString());
        // INVISIBLE, not GONE, so the icon keeps its space in the row layout.
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.crowdedIcon).getVisibility());
    }

    @Test
    public void starAddsAndRemovesTheStop() throws Exception {
        View star = open("0102").findViewById(R.id.addPreferiti);
        DatabaseHelper db = new DatabaseHelper(activity);
        star.performClick();
        assertEquals("0102", db.getFavoriteStops().get(0).getCode());
        star.performClick();
        assertTrue(db.getFavoriteStops().isEmpty());
    }

    @Test
    public void lineChipOpensThatLineWithItsCategoryPictures() throws Exception {
        ViewGroup chips = open("0102").findViewById(R.id.linearLayoutTVLinee);
        List<String> names = new ArrayList<>();
        View volabus = null;
        for (int r = 0; r < chips.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) chips.getChildAt(r)).getChildCount(); c++) {
                TextView chip = (TextView) ((ViewGroup) chips.getChildAt(r)).getChildAt(c);
                names.add(chip.getText().toString());
                if (chip.getText().toString().equals("Volabus"))
                    volabus = chip;
            }
        // A null comparator sorts by natural order, so the empty cells come first and the chip
        // layout's order does not matter.
        names.sort(null);
        // Four to a row: the lines that serve the stop and three empty cells.
        assertEquals(List.of("", "", "", "1", "AirLink", "Metropolitana", "Principe-Granarolo", "Volabus"), names);
        volabus.performClick();
        // The chip opens the line by its id and passes the header picture of its category in the
        // arguments.
        assertEquals("VLB-00", screen(activity).requireArguments().getString("id"));
        assertEquals(R.drawable.iv_orari_volabus_trim, screen(activity).requireArguments().getInt("header"));
    }
}
