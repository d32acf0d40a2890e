/*
 * Checks the ticket menu reached from the navigation drawer. One test stores an expired ticket and
 * a valid one, then clears the expired tickets from the bought-tickets dialog. The other buys by
 * SMS and checks the message that is handed to an SMS app. The shared helper that opens the menu
 * is also used by the purchase tests.
 */
package app.ila;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.amt.TicketDatabase;
import app.transit.IssuedTicket;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.models.AvailableTicket;
import it.genova.amt.app.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseFragmentTest {

    @Before
    public void freshPrefs() throws Exception {
        // Preferences are reset before each test, so a choice stored by one test does not change
        // the screen another test starts on.
        MainActivityTest.freshPrefs();
    }

    /** Starts the app and opens the ticket menu from the drawer. */
    public static MainActivity openTicketMenu() {
        // Each call builds a new activity and selects the drawer item directly. Idling the main
        // looper lets the fragment transaction finish before the caller looks up views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_titoli_viaggio));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void clearingExpiredTicketsRemovesOnlyThose() {
        AvailableTicket type = new AvailableTicket();
        type.ticketTitle = "Biglietto";
        long now = System.currentTimeMillis() / 1000;
        TicketDatabase db = new TicketDatabase(RuntimeEnvironment.getApplication());
        // Times are in epoch seconds. OLD ended 60 seconds ago and NEW is valid for one more hour,
        // so only OLD counts as expired.
        db.insertTicket(new IssuedTicket("OLD", 1, now - 7200, now - 60, type));
        db.insertTicket(new IssuedTicket("NEW", 2, now, now + 3600, type));

        openTicketMenu().findViewById(R.id.cardViewAcquistati).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // The neutral button asks for a confirmation in a second dialog, and the positive button
        // of that dialog does the deletion.
        list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, db.getAllTickets().size());
        assertEquals("NEW", db.getAllTickets().get(0).getTicketCode());
    }

    @Test
    public void smsScreenSendsTheChosenBodyToTheNumber() throws Exception {
        MainActivity main = openTicketMenu();
        ComponentName sms = new ComponentName("sms.app", "sms.app.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        // A single activity is registered for SENDTO with the smsto scheme, so the intent resolves
        // to it and is recorded rather than failing to find a handler.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(sms, filter);

        main.findViewById(R.id.cardViewSMS).performClick();
        main.findViewById(R.id.cardViewCorsaSingola).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(main).getNextStartedActivity();
        // The chosen single-ride option produces this number and body. The number goes in the URI
        // and the text goes in the sms_body extra.
        assertEquals("smsto:5550100", sent.getDataString());
        assertEquals("ASC", sent.getStringExtra("sms_body"));
    }
}
