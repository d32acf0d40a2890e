/*
 * Checks the home screen: latest news, service status, the general notice and nearby stops on the
 * map. It also covers the fallback when the fix is outside the province, and the first-run tour
 * and denied-location banner. markers reads the markers the map object holds through reflection,
 * message reads a dialog's text, and tours counts tour overlays on the window. Location is set
 * with MainActivityTest.locate both before and after start, and loads are awaited with Waiting
 * before asserting.
 */
package app.assistive;

import static it.genova.amt.app.MainActivityTest.reopen;
import static it.genova.amt.app.MainActivityTest.rows;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.timetable.StopDetailFragment;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;
import it.genova.amt.app.Waiting;
import it.genova.amt.app.vars.GlobalVars;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** The markers on the map stand-in, as it keeps them. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(View home) throws Exception {
        // A one-slot array lets the lambda store the map, and Waiting then blocks until
        // getMapAsync has delivered it.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        Waiting.until(() -> map[0] != null);
        // Reads GoogleMap's private markers field and returns the list object that field holds,
        // which the caller keeps polling.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(map[0]);
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the TextView an AlertDialog uses for its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static long tours(MainActivity activity) {
        // Tour overlays are counted as direct children of the window's decor view, so a tour shown
        // twice counts 2.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        long count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i) instanceof TapTargetView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void homeShowsLatestNewsStatusNoticeAndTheStopsNearby() throws Exception {
        MainActivityTest.locate(44.4173, 8.9209);
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.locate(44.4173, 8.9209);
        View home = screen(activity).requireView();
        RecyclerView news = home.findViewById(R.id.recyclerViewNews);
        RecyclerView status = home.findViewById(R.id.recyclerViewStatus);
        // Waits for both lists to have adapters and for the notice layout to become visible before
        // reading any of them.
        Waiting.until(() -> news.getAdapter() != null && status.getAdapter() != null
                && home.findViewById(R.id.layoutAvvisoGenerico).getVisibility() == View.VISIBLE);

        assertEquals(List.of("Funicolare Zecca-Righi", "Abbonamenti studenti", "Navebus: servizio estivo",
                "Festa della Liberazione", "Lavori in Via Cantore"), rows(news, R.id.textView));
        news.getAdapter().createViewHolder(news, 0).itemView.performClick(); // a row out of the list
        assertEquals(List.of("Linea 35 deviata", "Ascensore Castelletto Levante chiuso",
                "Funicolare Zecca-Righi: corse ridotte"), rows(status, R.id.textView));
        assertEquals("Acquista i biglietti dall'app: niente code alle biglietterie.",
                ((TextView) home.findViewById(R.id.txtAvvisoGenerico)).getText().toString());
        List<Marker> markers = markers(home);
        // The list came from the map's own field, so this wait sees markers added after it was
        // read.
        Waiting.until(() -> markers.size() > 1);
        // The first marker has no title and the second is the nearby stop, in that order.
        assertEquals(Arrays.asList(null, "Principe"), markers.stream().map(Marker::getTitle).collect(Collectors.toList()));

        home.findViewById(R.id.map_fermate).performClick();
        AlertDialog nearby = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, nearby.getListView().getAdapter().getCount());
        // Set by a map callback registered just before leaving the screen; it stays false only if
        // that map never delivers again.
        boolean[] late = {false};
        ((MapView) home.findViewById(R.id.map)).getMapAsync(m -> late[0] = true);
        nearby.getListView().performItemClick(null, 0, 0);
        // Applies the pending fragment transaction at once, so the new screen can be read.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(StopDetailFragment.class, screen(activity).getClass());
        assertFalse(late[0]); // the map of the view left behind is destroyed
        // The dialog's first row is the stop with id "0102".
        assertEquals("0102", screen(activity).requireArguments().getString("id"));
    }

    @Test
    public void aFixOutsideTheProvinceGivesTheDefaultPosition() throws Exception {
        // A fix outside the province, given before start and again after.
        MainActivityTest.locate(45.4642, 9.19);
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.locate(45.4642, 9.19);
        Waiting.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.posizione_fuori_provincia), ShadowToast.getTextOfLatestToast());
        Location position = ((GlobalVars) activity.getApplication()).getLastLocation();
        // The stored position is replaced by a default whose latitude is 44.40718911.
        assertEquals(44.40718911, position.getLatitude(), 1e-9);
        activity.findViewById(R.id.map_fermate).performClick();
        // Even with that default stored, the nearby-stops button reports the position as unknown.
        assertEquals(activity.getString(R.string.posizione_non_nota), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void firstRunShowsTheTourAndARefusalTheBanner() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // Exactly one tour overlay on first run, with the location banner hidden.
        assertEquals(1, tours(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAttivaLocalizzazione).getVisibility());

        // Request code 1 with a denied result shows the banner and an explanatory dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAttivaLocalizzazione).getVisibility());
        assertEquals(activity.getString(R.string.posizione_negata), message(ShadowDialog.getLatestDialog()));

        MainActivity again = reopen();
        // The tour is not shown on the second launch while the banner stays, so both outcomes
        // outlive the activity.
        assertEquals(0, tours(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutAttivaLocalizzazione).getVisibility());
    }
}
