/*
 * Robolectric test of the push-message service. It starts the service with message intents and
 * checks how each one is shown. While the main activity is in front, a data message with a title
 * and a message opens a dialog, and its positive button shows the message screen; a push holding
 * only a notification title adds no dialog. Once the activity is paused and stopped, a
 * notification message is posted to the notification manager instead, and its content intent for
 * the splash carries the push's extras.
 */
package it.genova.amt.app.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.assistive.NotificationFragment;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Before
    public void freshPrefs() throws Exception {
        MainActivityTest.freshPrefs();
        // The system creates Firebase's start-up provider with the app's process; Robolectric doesn't.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }
    /**
     * Each push creates a fresh service and starts it with the intent as its command; the idle
     * then runs what the service posted to the main looper, such as showing a dialog.
     */
    private static void push(Intent message) {
        Robolectric.buildService(NotificationHelper.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataPushInFrontShowsDialogAndVediOpensTheMessage() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        push(new Intent().putExtra("gcm.notification.title", "Solo avviso"));
        // The latest dialog is the same object as before, so this push showed none.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        push(new Intent().putExtra("title", "Sciopero").putExtra("message", "Servizio ridotto")
                .putExtra("newsUrl", "https://www.transit.example/servizi/readnews.php?numnews=3"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servizio ridotto", shadowOf(dialog).getMessage().toString());
        // The positive button opens the message screen; the idle commits that fragment transaction
        // before the container is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationFragment shown = (NotificationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        assertEquals("Sciopero", ((TextView) shown.requireView().findViewById(R.id.txtTitoloNotifica)).getText().toString());
        assertEquals("Servizio ridotto", ((TextView) shown.requireView().findViewById(R.id.txtTestoNotifica)).getText().toString());

        // With no screen in front, a notification push is posted; its tap opens the splash with the push's extras.
        screen.pause().stop();
        push(new Intent().putExtra("google.message_id", "0:7").putExtra("gcm.notification.title", "Sciopero")
                .putExtra("gcm.notification.body", "Servizio ridotto").putExtra("newsUrl", "https://www.transit.example/servizi/readnews.php?numnews=3"));
        // get(0) is the first posted notification; nothing was posted earlier in this test.
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Sciopero", posted.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the pending intent would start on a tap.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("0:7", open.getStringExtra("google.message_id"));
        assertEquals("https://www.transit.example/servizi/readnews.php?numnews=3", open.getStringExtra("newsUrl"));
        // The background push showed no dialog: the latest is still the one from the foreground
        // push.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
