/*
 * Robolectric tests of what the SeldaLix screen does once a card is registered: the check on
 * resume for a card the registry now binds to another device, removal, refreshing a stored card's
 * missing fields, the renewals list with its payment screen, and answers that arrive after the
 * screen is gone. Each test sets the registry binding and the stored card through the static
 * helpers of SeldaLixRegisterFragmentTest and AppPreferences, then drives MainActivity through
 * view ids. It uses Waiting.until to let asynchronous answers reach the main thread before it
 * asserts. Results are read back from AppPreferences, from message(), or from the fragment that
 * screen() reports.
 */
package seldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldalix.SeldaLixRegisterFragmentTest.MARIO;
import static seldalix.SeldaLixRegisterFragmentTest.message;
import static seldalix.SeldaLixRegisterFragmentTest.openSeldaLix;
import static seldalix.SeldaLixRegisterFragmentTest.DEVICE;
import static seldalix.SeldaLixRegisterFragmentTest.bind;
import static seldalix.SeldaLixRegisterFragmentTest.press;
import static seldalix.SeldaLixRegisterFragmentTest.registered;
import static seldalix.SeldaLixRegisterFragmentTest.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.amt.AppPreferences;
import app.transit.CardData;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class SeldaLixRegisteredFragmentTest {

    /**
     * Throws if the id finds no view or finds one that is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void resumeDropsACardTheRegistryNoLongerBinds() throws Exception {
        // A second card line, with its fields separated by semicolons, passed to bind and
        // registered in the same way as MARIO.
        String luca = "3456789;Luca;Verdi;VRDLCU45C10D969Z";
        bind(luca, DEVICE);
        ActivityController<MainActivity> controller = registered(luca);
        MainActivity main = controller.get();
        // Rebinds the same card to another device id while the screen is open; the pause and
        // resume that follow make the screen ask the registry again.
        bind(luca, "ALTRO");
        controller.pause().resume();
        // The registry answers asynchronously, so the test waits for the no-longer-associated
        // message before press(); the stored card is expected to be gone only after that.
        Waiting.until(() -> message().equals(main.getString(R.string.seldalix_non_piu_associato)));
        press();
        assertNull(new AppPreferences(main).loadSeldaLix());
    }

    @Test
    public void answersAfterTheScreenIsLeftAreDropped() throws Exception {
        // The test has no assertion: it passes as long as no answer that reaches an already closed
        // screen throws.
        MainActivity main = registered(MARIO).get();
        main.findViewById(R.id.layoutRinnovaSeldaLix).performClick();
        // Leaves the renewals screen at once, before its answer can arrive; settle() then lets
        // that late answer reach the main thread.
        main.getSupportFragmentManager().popBackStackImmediate();
        settle();
        bind(MARIO, "ALTRO");
        // Opens the SeldaLix screen from the navigation drawer while the card is bound elsewhere;
        // executePendingTransactions commits it so that the pop right after removes it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_seldalix));
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().popBackStackImmediate();
        settle();
        // Puts the registry binding back to DEVICE at the end.
        bind(MARIO, DEVICE);
    }

    /** Runs the answers that reach the main thread in the next three seconds. */
    private static void settle() {
        // The deadline is taken once, so the condition stays false until 3000 ms of wall-clock
        // time have passed, whatever arrives meanwhile.
        long end = System.currentTimeMillis() + 3000;
        Waiting.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void storedPassWithMissingFieldsOpensAndIsRefreshed() throws Exception {
        // The stored card has only names and a registration date: no number, expiry, validity or
        // subscription.
        CardData card = new CardData();
        card.firstName = "Mario";
        card.lastName = "Rossi";
        card.registrationDate = new Date();
        new AppPreferences(RuntimeEnvironment.getApplication()).saveSeldaLix(card);
        // Even so, the screen that opens is the renewals list.
        assertTrue(screen(openSeldaLix().get()) instanceof RenewalListFragment);
        // Known to the registry, with no expiry, validity or subscription stored: the verified ones are saved.
        bind(MARIO, DEVICE);
        // With a card number set, the stored card can be checked against the registry when the
        // screen opens.
        card.cardNumber = "1234567";
        new AppPreferences(RuntimeEnvironment.getApplication()).saveSeldaLix(card);
        MainActivity main = openSeldaLix().get();
        // The check shows progressVerifica while it runs and sets it to GONE when done, so the
        // card is read back only after that.
        Waiting.until(() -> main.findViewById(R.id.progressVerifica).getVisibility() == View.GONE);
        // The expiry comes from the registry's answer and was saved into the stored card.
        assertEquals("31-12-2031", new AppPreferences(main).loadSeldaLix().cardExpiry);
    }

    @Test
    public void removalClearsTheCard() {
        MainActivity main = registered(MARIO).get();
        // The remove control asks for confirmation, which press() gives; the removed message then
        // arrives asynchronously.
        main.findViewById(R.id.layoutRimuoviSeldaLix).performClick();
        press();
        Waiting.until(() -> message().equals(main.getString(R.string.seldalix_rimosso)));
        assertNull(new AppPreferences(main).loadSeldaLix());
    }

    @Test
    public void renewalsListTheCardsProductsAndADeclinedPaymentShowsItsError() throws Exception {
        MainActivity main = registered(MARIO).get();
        main.findViewById(R.id.layoutRinnovaSeldaLix).performClick();
        // The list dialog appears only once the card's products are fetched, so the test waits for
        // an alert dialog that has a list.
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // This card has two renewal products.
        assertEquals(2, list.getListView().getAdapter().getCount());
        TextView price = list.getListView().getAdapter().getView(1, null, list.getListView()).findViewById(R.id.txtPrezzoRinnovo);
        // replace(',', '.') lets the check pass whether the locale prints 36,00 or 36.00.
        assertEquals("36.00 €", price.getText().toString().replace(',', '.'));
        // Choosing the first product opens the payment screen, which shows when that renewal would
        // start.
        shadowOf(list).clickOnItem(0);
        Waiting.until(() -> screen(main) instanceof RenewalPaymentFragment);
        assertEquals("Valido dal 01-01-2031", text(main, R.id.txtValidita));
        // Google Pay with no address typed nor given: an error, and no renewal to confirm.
        PaymentsClient.setPaymentData("{}");
        main.findViewById(R.id.btnGooglePay).performClick();
        press();
        // Resets the static payment data so that later Google Pay calls, in this test or others,
        // do not get this empty answer.
        PaymentsClient.setPaymentData(null);
        // message() is also the assertion's text, so a failure prints what was shown; endsWith
        // allows any prefix before the missing-address text.
        assertTrue(message(), message().endsWith(main.getString(R.string.nessuna_mail_fornita)));

        ((TextView) main.findViewById(R.id.txtMail)).setText("mario@example.org");
        // With an address typed, the test pays by card instead; the card form's fields come from
        // the it.evroza.xpay module.
        main.findViewById(R.id.btnCreditCard).performClick();
        ((TextView) main.findViewById(it.evroza.xpay.R.id.pan)).setText("4111111111111111");
        ((TextView) main.findViewById(it.evroza.xpay.R.id.expiry)).setText("12/40");
        ((TextView) main.findViewById(it.evroza.xpay.R.id.cvv)).setText("123");
        ShadowVolley.call("http://x/_stub/gateway/mode?set=accept", null);
        main.findViewById(R.id.btnPay).performClick();
        // Kept so the wait below can tell when a newer dialog replaces this confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        press();
        Waiting.until(() -> ShadowDialog.getLatestDialog() != confirm);
        // The result dialog's message ends with the payment failure text.
        assertTrue(message(), message().endsWith(" Pagamento non riuscito."));
    }
}
