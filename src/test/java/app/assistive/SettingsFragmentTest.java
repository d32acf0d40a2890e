/*
 * Drives the settings screen of a started app. It switches on the assistive start screen, then the
 * favourites start screen, and checks which screen a reopened app shows first. It then flips two
 * notification switches and checks the topic state in the app's preferences and in the messaging
 * client's topic set.
 */
package app.assistive;

import static it.genova.amt.app.MainActivityTest.reopen;
import static it.genova.amt.app.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.amt.AppPreferences;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.MainActivityTest;
import it.genova.amt.app.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void switchesChangeTheStartScreenAndRecordTheTopics() throws Exception {
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.main_icona_impostazioni).performClick();
        View settings = screen(activity).requireView();
        CompoundButton assistive = settings.findViewById(R.id.modAssistiva);
        CompoundButton favourites = settings.findViewById(R.id.preferiti);

        assistive.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The assistive choice is confirmed by a dialog, and takes effect only on the next start,
        // so the app is reopened to see it.
        assertTrue(screen(reopen()) instanceof AssistiveHomeFragment);

        favourites.performClick();
        // Choosing favourites unchecks assistive, so at most one of the two start screens is
        // selected at a time.
        assertFalse(assistive.isChecked());
        MainActivity again = reopen();
        assertTrue(screen(again) instanceof FavoritesFragment);
        // The reopened app has two back-stack entries, so back from the favourites screen leads to
        // the screen beneath it rather than closing the app.
        assertEquals(2, again.getSupportFragmentManager().getBackStackEntryCount());

        // The first home subscribed the general topic.
        CompoundButton general = settings.findViewById(R.id.swithNotificheGen);
        // The switches are read from the settings view of the first activity, which stays usable
        // after the reopen.
        assertTrue(general.isChecked());
        general.performClick();
        ((CompoundButton) settings.findViewById(R.id.swithNotificheNvb)).performClick();
        screen(activity);
        AppPreferences preferences = new AppPreferences(activity);
        assertFalse(preferences.isTopicSubscribed("GEN"));
        assertTrue(preferences.isTopicSubscribed("NVB"));
        // Each switch is checked in both places: the stored preference and the topic set of the
        // messaging client.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("GEN"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("NVB"));
    }
}
