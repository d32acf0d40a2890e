/*
 * Robolectric tests of the splash screen. On a normal first run it imports the data set, stores
 * its version and moves on to the main activity. With the server unreachable, it shows an error
 * dialog and closes. Preferences are cleared before each test, so no earlier import or setting
 * carries over.
 */
package it.genova.amt.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.amt.DataImporterTest;
import app.amt.DatabaseHelper;
import app.transit.Stop;
import it.genova.amt.app.vars.GlobalVars;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void freshPrefs() throws Exception {
        MainActivityTest.freshPrefs();
    }

    @Test
    public void importFillsTheDatabaseStoresTheVersionAndOpensMainActivity() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The import's answers arrive on the main looper, so the wait idles it until the splash
        // starts its next activity.
        Waiting.until(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored version must equal the first row of version.txt, and each table's row count
        // must equal the rows of its source file.
        assertEquals(DataImporterTest.rows("version.txt").get(0), ((GlobalVars) splash.getApplication()).getDataStore().getDataVersion());
        assertEquals(DataImporterTest.rows("lines.csv").size(), DataImporterTest.count(splash, "LINES"));
        assertEquals(DataImporterTest.rows("stops.csv").size(), DataImporterTest.count(splash, "STOPS"));
        assertEquals(DataImporterTest.rows("lines_stops.csv").size(), DataImporterTest.count(splash, "LINES_STOPS"));
        // Stop "0102" is read back from the database to check that names and coordinates were
        // parsed, to nine decimal places.
        Stop principe = new DatabaseHelper(splash).getStop("0102");
        assertEquals("Principe", principe.getName());
        assertEquals(44.4173, principe.getLocation().latitude, 1e-9);
    }

    @Test
    public void firstRunWithTheServerDownShowsTheErrorAndCloses() {
        // Port 1 has nothing listening, so every download fails; putBack in the finally block
        // restores the port even when an assertion fails.
        ShadowVolley.pointAt(1);
        try {
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = controller.get();
            Waiting.until(() -> ShadowDialog.getLatestDialog() != null);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(splash.getString(R.string.error_download_csv), shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming the error dialog is what closes the splash, so the wait follows that
            // click.
            Waiting.until(splash::isFinishing);

            // Once closed, the icons' animation stops.
            controller.pause().stop().destroy();
            View bus = splash.findViewById(R.id.imgBus);
            // The icon is hidden by hand before three seconds of looper time pass; any animation
            // step still running after destroy that changed its visibility would fail the check.
            bus.setVisibility(View.GONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.GONE, bus.getVisibility());
        } finally {
            ShadowVolley.putBack();
        }
    }
}
