/*
 * Robolectric tests of SeldaLix card registration, reached from the main activity's drawer, with
 * the card service answering through the routed Volley queues. The helpers open the SeldaLix
 * screen with a fixed ANDROID_ID, fill and send the registration form, and bind a card to another
 * device by calling the service directly. The tests cover a known card that is stored and shown, a
 * malformed number, an unknown card, a card bound elsewhere that is moved here after a warning,
 * and a card read from a simulated NFC tag. Each successful case ends on RenewalListFragment with
 * the card saved in AppPreferences.
 */
package seldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import app.amt.AppPreferences;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;
import it.genova.amt.app.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class SeldaLixRegisterFragmentTest {

    @Before
    public void freshPrefs() throws Exception {
        MainActivityTest.freshPrefs();
    }
    /**
     * Card strings hold "number;name;surname;cf" in that order. DEVICE is the ANDROID_ID that
     * openSeldaLix installs, so a binding made under any other id reads as bound elsewhere.
     */
    static final String MARIO = "1234567;Mario;Rossi;RSSMRA80A01D969X", DEVICE = "5eda11c0ffee0001";

    /** Starts the app and opens the SeldaLix screen from the drawer. */
    static ActivityController<MainActivity> openSeldaLix() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A device has an ANDROID_ID, which Robolectric leaves unset; the card service binds cards to it.
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        // The drawer handler is called directly with the SeldaLix item, then the looper is idled
        // so the new screen is committed before it is returned.
        controller.get().onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_seldalix));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String message() {
        // The text of the message view in the most recent dialog; it throws if no dialog has been
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press() {
        // button1 is the dialog's positive button; the idle runs whatever its click posted.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the card ("number;name;surname;cf") to a device through the card service, as that device would. */
    static void bind(String card, String device) throws Exception {
        String[] f = card.split(";");
        // rewrite swaps the "x" host for the local server, keeping only the path. The JSON is
        // built by String.format without escaping, so the fields must not contain quotes.
        ShadowVolley.call("http://x/servizi/app/registra_seldalix.php", String.format("{\"codSm\":\"%s\",\"nome\":\"%s\",\"cognome\":\"%s\","
                + "\"cf\":\"%s\",\"deviceid\":\"%s\",\"force_update\":true}", f[0], f[1], f[2], f[3], device));
    }

    /** Opens the registration form from the menu, fills it with "number;name;surname;cf" and sends it. */
    static MainActivity register(ActivityController<MainActivity> controller, String card) {
        // Tapping the register card shows a dialog, which press confirms before the form fields
        // are filled.
        controller.get().findViewById(R.id.cardViewRegister).performClick();
        press();
        String[] f = card.split(";");
        int[] ids = {R.id.txtSeldaLixNumber, R.id.txtSeldaLixName, R.id.txtSeldaLixSurname, R.id.txtSeldaLixCF};
        // The card must split into at least four fields; they go into the number, name, surname
        // and CF fields in that order.
        for (int i = 0; i < 4; i++) ((TextView) controller.get().findViewById(ids[i])).setText(f[i]);
        // The send returns before the server answers; callers wait for the screen or dialog that
        // follows.
        controller.get().findViewById(R.id.buttonRegister).performClick();
        return controller.get();
    }

    /** Registers the card through the form and waits for the card screen. */
    static ActivityController<MainActivity> registered(String card) {
        ActivityController<MainActivity> controller = openSeldaLix();
        MainActivity main = register(controller, card);
        // Success is marked by RenewalListFragment taking over the container once the answer is
        // handled.
        Waiting.until(() -> screen(main) instanceof RenewalListFragment);
        return controller;
    }

    @Test
    public void knownCardIsStoredAndShown() {
        MainActivity main = registered(MARIO).get();
        // The last name read back from AppPreferences shows the card was stored, not only
        // displayed.
        assertEquals("Rossi", new AppPreferences(main).loadSeldaLix().lastName);
        assertEquals("Mario Rossi", ((TextView) main.findViewById(R.id.txtNomeTitolare)).getText().toString());
        assertEquals("Abbonamento valido fino al 31-12-2030", ((TextView) main.findViewById(R.id.txtValidita)).getText().toString());
        // A drawable on the barcode view shows the card's barcode was drawn.
        assertNotNull(((ImageView) main.findViewById(R.id.imgBarcodeTessera)).getDrawable());
    }

    @Test
    public void malformedNumberIsRefusedAtOnceAndUnknownCardSaysSo() {
        ActivityController<MainActivity> controller = openSeldaLix();
        // The five-digit number is refused with no server call: the message is read straight after
        // the click, without waiting.
        MainActivity main = register(controller, "12345;Mario;Rossi;RSSMRA80A01D969X");
        assertEquals(main.getString(R.string.errore_dati_errati), message());
        press();
        ((TextView) main.findViewById(R.id.txtSeldaLixNumber)).setText("7654321");
        main.findViewById(R.id.buttonRegister).performClick();
        // The earlier dialog is remembered so the wait can tell when the server's refusal replaces
        // it; "7654321" is not among the server's known cards.
        Dialog refused = ShadowDialog.getLatestDialog();
        Waiting.until(() -> ShadowDialog.getLatestDialog() != refused);
        assertEquals(main.getString(R.string.impossibile_registrare_seldalix), message());
        // After a refusal nothing is saved in AppPreferences.
        assertNull(new AppPreferences(main).loadSeldaLix());
    }

    @Test
    public void cardBoundElsewhereAsksAndMovesHere() throws Exception {
        // The card is first bound to the device id "ALTRO", so the app's own registration meets an
        // existing binding.
        bind("2345678;Giulia;Bianchi;BNCGLI90B41D969Y", "ALTRO");
        MainActivity main = register(openSeldaLix(), "2345678;Giulia;Bianchi;BNCGLI90B41D969Y");
        Waiting.until(() -> message().equals(main.getString(R.string.warning_seldalix_gia_registrato)));
        // Confirming the warning moves the card to this device, which ends on the card screen.
        press();
        Waiting.until(() -> screen(main) instanceof RenewalListFragment);
        assertEquals("2345678", new AppPreferences(main).loadSeldaLix().cardNumber);
    }

    @Test
    public void nfcCardIsReadAndRegistered() throws Exception {
        ActivityController<MainActivity> controller = openSeldaLix();
        MainActivity main = controller.get();
        // The NFC route needs the NFC feature present and the adapter enabled.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        main.findViewById(R.id.cardViewRegister).performClick();
        press();
        main.findViewById(R.id.cardViewNFCRegister).performClick();
        assertTrue(screen(main) instanceof SeldaLixNfcRegisterFragment);

        byte[] uid = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
        // The tag's pages hold the card number as ASCII, and the intent also carries the tag's
        // UID.
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ultralight(uid, "1234567".getBytes(StandardCharsets.US_ASCII)))
                .putExtra(NfcAdapter.EXTRA_ID, uid);
        // newIntent delivers the tag to the activity as a scan would, and the read-card layout
        // then shows.
        controller.newIntent(intent);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTesseraLetta).getVisibility());
        // A refused registration brings the reading step back, and the card can be tapped again.
        ((TextView) main.findViewById(R.id.txtSeldaLixCF)).setText("BNCGLI90B41D969Y");
        // This CF does not match the card, so the server refuses and the reading layout returns.
        main.findViewById(R.id.buttonNFCRegister).performClick();
        Waiting.until(() -> main.findViewById(R.id.layoutLeggiTessera).getVisibility() == View.VISIBLE);
        // The second read puts a newly built tag into the same intent.
        controller.newIntent(intent.putExtra(NfcAdapter.EXTRA_TAG, ultralight(uid, "1234567".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTesseraLetta).getVisibility());
        ((TextView) main.findViewById(R.id.txtSeldaLixCF)).setText("RSSMRA80A01D969X");
        main.findViewById(R.id.buttonNFCRegister).performClick();
        Waiting.until(() -> screen(main) instanceof RenewalListFragment);
        // The right CF completes registration, and the first name stored comes from the server's
        // record for the scanned number.
        assertEquals("Mario", new AppPreferences(main).loadSeldaLix().firstName);
    }

    /** A MIFARE Ultralight tag whose pages from 4 on hold the given bytes, as the NFC service reads it. */
    private static Tag ultralight(byte[] uid, byte[] pages) {
        // copyOf pads the card bytes with zeros to 16, or cuts them to 16, the size of one
        // four-page read; every transceive returns these same bytes.
        byte[] data = java.util.Arrays.copyOf(pages, 16);
        // The proxy answers transceive with a successful result holding the data, and every other
        // call with true.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getName().equals("transceive")
                        ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data) : (Object) true);
        Bundle nfcA = new Bundle();
        // NfcA reads its sak and atqa from these extras, so both must be present.
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0});
        // The technology list and the extras array are parallel: NfcA with its bundle, Ultralight
        // with an empty one.
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, new Bundle()}, 1, 1L, service);
        // Robolectric's connect() only flags the technology object; the tag records the link itself.
        tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
        return tag;
    }
}
