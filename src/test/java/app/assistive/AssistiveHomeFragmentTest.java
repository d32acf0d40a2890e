/*
 * Exercises the assistive home screen. It lists the stops near a fixed location, and its timetable
 * button asks for consent before opening the timetable menu. Its search box either opens results
 * or passes a stop query on. Accepting the consent dialog makes this screen the one shown when the
 * app is reopened. The second test reaches the stop list through a location grant answered at the
 * permission prompt.
 */
package app.assistive;

import static it.genova.amt.app.MainActivityTest.reopen;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.timetable.TimetableMenuFragment;
import app.transit.Stop;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class AssistiveHomeFragmentTest {

    @Test
    public void listsNearbyStopsAndConsentMakesItTheStartScreen() throws Exception {
        MainActivityTest.locate(44.4173, 8.9209);
        MainActivity activity = MainActivityTest.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_funzioni_assistive, 0);
        View home = screen(activity).requireView();
        MainActivityTest.locate(44.4173, 8.9209);
        ListView stops = home.findViewById(R.id.listViewFermate);
        // The wait ends once the list has an adapter, which the test takes as the nearby stops
        // having loaded.
        Waiting.until(() -> stops.getAdapter() != null);
        assertEquals(1, stops.getAdapter().getCount());
        assertEquals("Principe", ((Stop) stops.getAdapter().getItem(0)).getName());
        assertEquals(activity.getString(R.string.fermate_vicine), ((TextView) home.findViewById(R.id.txtFermateVicine)).getText().toString());

        home.findViewById(R.id.orari).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen(activity) instanceof TimetableMenuFragment);
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof AssistiveHomeFragment);
        ((SearchView) screen(activity).requireView().findViewById(R.id.search)).setQuery("Linea 35", true);
        assertTrue(screen(activity) instanceof SearchResultsFragment);
        activity.onBackPressed();
        ((SearchView) screen(activity).requireView().findViewById(R.id.search)).setQuery("fermata corvetto", true);
        // A stop query is forwarded as a one-element "query" list in the arguments of the screen
        // that opens.
        assertEquals(List.of("fermata corvetto"), screen(activity).requireArguments().getStringArrayList("query"));
        assertTrue(screen(reopen()) instanceof AssistiveHomeFragment);
    }

    @Test
    public void locationGrantedAtThePromptListsNearbyStops() throws Exception {
        MainActivity activity = MainActivityTest.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_funzioni_assistive, 0);
        screen(activity);
        MainActivityTest.locate(44.4173, 8.9209);
        // Request code 1 with a granted result simulates the user accepting the location prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView stops = screen(activity).requireView().findViewById(R.id.listViewFermate);
        MainActivityTest.locate(44.4173, 8.9209);
        Waiting.until(() -> stops.getAdapter() != null);
        assertEquals("Principe", ((Stop) stops.getAdapter().getItem(0)).getName());
    }
}
