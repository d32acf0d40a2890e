/*
 * Robolectric tests of the main activity's navigation, plus static helpers that the other test
 * classes reuse. start clears the cached preferences, then runs the data import on a worker thread
 * while the main looper is idled, then builds the activity. reopen builds the activity again on
 * whatever data and preferences are already in place. The tests drive the navigation drawer and
 * the settings icon. After each step they check which fragment fills the container, how many
 * back-stack entries exist and which drawer item is checked.
 */
package it.genova.amt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.amt.AppPreferences;
import app.amt.DataImporter;
import app.assistive.AssistiveHomeFragment;
import app.assistive.FavoritesFragment;
import app.assistive.HomeFragment;
import app.assistive.InfoFragment;
import app.assistive.NearbyMapFragment;
import app.assistive.RoutePlannerFragment;
import app.assistive.ServiceStatusFragment;
import app.assistive.SettingsFragment;
import app.assistive.TicketOfficesFragment;
import app.fragments.NewsFragment;
import app.ila.TicketPurchaseFragment;
import app.timetable.TimetableMenuFragment;
import seldalix.SeldaLixMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * AppPreferences keeps its file in a static field, which would outlive the test's application
     * and carry one test's settings into the next: it is let go.
     */
    public static void freshPrefs() throws Exception {
        // Passing a null target to set reaches the static field, and clearing it drops the object
        // built for an earlier test's application.
        Field prefs = AppPreferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Imports the stand-in's network, as the splash does, and starts the main screen. */
    public static MainActivity start() throws Exception {
        freshPrefs();
        Application app = RuntimeEnvironment.getApplication();
        // The import blocks, so run gives it its own thread while this one keeps idling the main
        // looper; run returns only once the import has finished, and task.get() rethrows any
        // exception it raised.
        Waiting.run(() -> new DataImporter(app).checkAndImportData("old"));
        return reopen();
    }

    /** Starts the main screen again on the same data and preferences. */
    public static MainActivity reopen() {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // idle then runs what those steps posted to the main looper, such as fragment
        // transactions, before the activity is handed back.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Grants fine location and moves the device there (a request made before hears of it). */
    public static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted on the application's shadow, so the app's own permission
        // checks pass before the fix is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Idling first commits pending fragment transactions; without it findFragmentById could still
     * return the screen shown before the last navigation.
     */
    public static Fragment screen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The text of the view with that id in each row of a list, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A null adapter gives an empty list. Every row is created with view type 0, so this suits
        // lists whose rows share one layout, and each row is bound at its position as the
        // RecyclerView would bind it.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            // The view with that id must be a TextView in the row layout, or the cast or the
            // getText call throws.
            texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the index of the checked item, or -1 when none is checked; the assertion fails as
     * soon as a second checked item turns up, so a result also proves at most one item is checked.
     */
    private static int checkedItem(Menu menu) {
        int checked = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }

    @Test
    public void drawerOpensEachScreenAndChecksItsItem() throws Exception {
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        Class<?>[] screens = {HomeFragment.class, TimetableMenuFragment.class, RoutePlannerFragment.class,
                TicketOfficesFragment.class, TicketPurchaseFragment.class, FavoritesFragment.class,
                NearbyMapFragment.class, NewsFragment.class, ServiceStatusFragment.class,
                SeldaLixMenuFragment.class, AssistiveHomeFragment.class, InfoFragment.class, SettingsFragment.class};
        // The screens array must follow the drawer menu's item order, and this check catches an
        // item present in one but not the other.
        assertEquals(screens.length, menu.size());
        // Home last: from home alone there is nothing to pop.
        for (int i = 1; i <= screens.length; i++) {
            // With 13 screens, i runs from 1 to 13, so index visits 1 to 12 and then 13 % 13 = 0,
            // opening Home on the last pass.
            int index = i % screens.length;
            menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
            assertEquals(screens[index], screen(activity).getClass());
            // Home leaves one entry and any other screen two, so each drawer choice replaces the
            // previous screen rather than stacking: after eleven non-home choices the count is
            // still 2, not 12.
            assertEquals(index == 0 ? 1 : 2, activity.getSupportFragmentManager().getBackStackEntryCount());
            // The drawer's checked item must follow the screen just opened, at the same index.
            assertEquals(index, checkedItem(menu));
        }
    }

    @Test
    public void settingsIconThenBackPopsToHomeThenClosesUnlessLocked() throws Exception {
        MainActivity activity = start();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // A second tap on the settings icon while settings is shown still shows settings, and the
        // count check after the loop expects two entries.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.main_icona_impostazioni).performClick();
            assertTrue(screen(activity) instanceof SettingsFragment);
        }
        assertEquals(2, fragments.getBackStackEntryCount());
        // Turned, the activity gets back its own screens alone.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // A separately built, recreated activity holds a single entry, so the second settings
        // entry of the first activity is not shared with a new instance.
        assertEquals(1, turned.getSupportFragmentManager().getBackStackEntryCount());

        // While back navigation is locked, a back press leaves the settings screen in place.
        activity.setBackNavigationLocked(true);
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof SettingsFragment);

        activity.setBackNavigationLocked(false);
        // Once unlocked, one back press returns to Home, and drawer item 0 is checked again.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(0, checkedItem(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()));
        assertFalse(activity.isFinishing());
        // From Home there is nothing left to pop, so this back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
