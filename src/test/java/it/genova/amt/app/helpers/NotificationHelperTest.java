package it.genova.amt.app.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.assistive.NotificationFragment;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Before
    public void freshPrefs() throws Exception {
        MainActivityTest.freshPrefs();
    }
    private static void push(Intent message) {
        Robolectric.buildService(NotificationHelper.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataPushInFrontShowsDialogAndVediOpensTheMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        push(new Intent().putExtra("gcm.notification.title", "Solo avviso"));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        push(new Intent().putExtra("title", "Sciopero").putExtra("message", "Servizio ridotto")
                .putExtra("newsUrl", "https://www.transit.example/servizi/readnews.php?numnews=3"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servizio ridotto", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationFragment shown = (NotificationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        assertEquals("Sciopero", ((TextView) shown.requireView().findViewById(R.id.txtTitoloNotifica)).getText().toString());
        assertEquals("Servizio ridotto", ((TextView) shown.requireView().findViewById(R.id.txtTestoNotifica)).getText().toString());
    }
}
