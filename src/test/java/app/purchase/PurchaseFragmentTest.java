/*
 * Checks ticket purchase against the ticketing service. The tests open the catalogue from the
 * ticket menu and pick a ticket by its row. They then pay by coupon or by card and check the
 * dialog that answers. Some tests point the app at a local HTTP server to see the request sent or
 * to give a chosen reply. The field for the activity is set by the helpers and read by the later
 * steps of each test.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.travijuu.numberpicker.library.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.amt.TicketDatabase;
import app.ila.TicketPurchaseFragmentTest;
import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.ShadowVolley;
import it.genova.amt.app.Waiting;
import it.genova.amt.app.models.AvailableTicket;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {
    /**
     * Set by openList or by a test directly, and read by every other helper, so a helper that
     * finds views must run after one of those.
     */
    private MainActivity main;

    /** Opens the ticket list from the ticket menu and waits for the ticketing service's catalogue. */
    private RecyclerView openList() {
        main = TicketPurchaseFragmentTest.openTicketMenu();
        main.findViewById(R.id.cardViewAcquisto).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerViewTicket);
        Waiting.until(() -> list.getAdapter() != null);
        // RecyclerView creates its child rows only on layout. Without measure and layout,
        // getChildAt returns null and the row taps fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Opens the purchase screen of the ticket in the given row of the list. */
    private void openPurchase(int row) {
        // The index is a child index of the laid-out list. It is valid here because 2000 pixels
        // fit all three catalogue rows.
        openList().getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pays by the coupon and confirms; returns the dialog shown before the answer. */
    private AlertDialog payByCoupon(String coupon) {
        main.findViewById(R.id.btnCoupon).performClick();
        ((EditText) dialog().findViewById(R.id.inputCoupon)).setText(coupon);
        press(dialog());
        // The confirmation dialog is returned so callers can wait until a newer dialog, the
        // service's answer, replaces it.
        AlertDialog confirm = dialog();
        press(confirm);
        return confirm;
    }

    /** A server that answers every call with the body given and keeps the last call's body; the app is pointed at it. */
    private static HttpServer answering(String body, AtomicReference<String> call) throws IOException {
        // Port 0 lets the system pick a free port. The port actually bound is then read back for
        // the app's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The handler runs on the server's thread, so the body is passed back through the
            // AtomicReference for the test thread to poll.
            call.set(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(200, body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        server.start();
        // From here every request of the app goes to this server until ShadowVolley.putBack runs.
        // Callers put it back in a finally block.
        ShadowVolley.pointAt(server.getAddress().getPort());
        return server;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsTheCatalogue() {
        RecyclerView list = openList();
        // Row 1 is the second of the three catalogue entries. Its price is shown with two decimals
        // and the euro sign.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("24-hour ticket", ((TextView) list.getChildAt(1).findViewById(R.id.txtTicketTitle)).getText().toString());
        assertEquals("9.00 €", ((TextView) list.getChildAt(1).findViewById(R.id.txtTicketCost)).getText().toString());
    }

    @Test
    public void quantityPastTheMaximumShowsTheExceedMessage() {
        openPurchase(1);
        NumberPicker picker = main.findViewById(R.id.number_picker);
        // Five increments push the quantity past the maximum. The picker stays at 5 and the toast
        // points to a ticket office. The total is 5 × 9.00 = 45.00 €.
        for (int i = 0; i < 5; i++) picker.increment();
        assertEquals(5, picker.getValue());
        assertEquals("Totale: 45.00 €", ((TextView) main.findViewById(R.id.txtTotale)).getText().toString());
        assertEquals("For more than 5 tickets please visit a ticket office.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCouponIsRefusedWithTheServiceMessage() {
        openPurchase(0);
        AlertDialog confirm = payByCoupon("NOPE1");
        // The answer arrives on another thread, so the test polls until the dialog on top is no
        // longer the confirmation.
        Waiting.until(() -> dialog() != confirm);
        assertTrue(message(dialog()).endsWith(" Coupon non valido."));
        assertTrue(new TicketDatabase(main).getAllTickets().isEmpty());
    }

    @Test
    public void cardDeclinedByTheGatewayShowsTheErrorAndBackLeaves() {
        openPurchase(0);
        main.findViewById(R.id.btnCreditCard).performClick();
        ((EditText) main.findViewById(R.id.pan)).setText("4111111111111111");
        ((EditText) main.findViewById(R.id.expiry)).setText("12/39");
        ((EditText) main.findViewById(R.id.cvv)).setText("123");
        main.findViewById(R.id.btnPay).performClick();
        AlertDialog confirm = dialog();
        press(confirm);
        Waiting.until(() -> dialog() != confirm);
        assertTrue(message(dialog()).endsWith(" Pagamento rifiutato"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the error returns to the ticket menu, not to the card form.
        assertTrue(screen() instanceof TicketPurchaseFragment);
    }

    @Test
    public void cardPaymentAsksTheTotalShownToTheCent() throws Exception {
        openPurchase(0);
        ((AvailableTicket) screen().getArguments().getSerializable("ticket")).ticketCost = 2.10f;
        ((NumberPicker) main.findViewById(R.id.number_picker)).increment();
        main.findViewById(R.id.btnCreditCard).performClick();
        ((EditText) main.findViewById(R.id.pan)).setText("4111111111111111");
        ((EditText) main.findViewById(R.id.expiry)).setText("12/39");
        ((EditText) main.findViewById(R.id.cvv)).setText("123");
        main.findViewById(R.id.btnPay).performClick();
        AtomicReference<String> nonceCall = new AtomicReference<>();
        HttpServer gateway = answering("{\"mac\":\"x\"}", nonceCall);
        try {
            press(dialog());
            Waiting.until(() -> nonceCall.get() != null);
            // One increment makes 2 tickets, and 2 × 2.10 = 4.20 is sent as 420 cents. 2.10f is
            // not exact in binary, so a conversion that truncates instead of rounding would send
            // 419.
            assertTrue(nonceCall.get().contains("\"importo\":420"));
        } finally {
            ShadowVolley.putBack();
            gateway.stop(0);
        }
    }

    @Test
    public void paidPurchaseAnsweredWithoutATicketShowsTheFailure() throws Exception {
        openPurchase(0);
        HttpServer ticketing = answering("{}", new AtomicReference<>());
        try {
            AlertDialog confirm = payByCoupon("PAID1");
            Waiting.until(() -> dialog() != confirm);
            // An empty JSON object is a successful answer with no ticket in it. The app shows its
            // purchase-info failure text rather than storing anything.
            assertTrue(message(dialog()).endsWith(main.getString(R.string.impossibile_recuperare_info_acquisto)));
        } finally {
            ShadowVolley.putBack();
            ticketing.stop(0);
        }
    }

    @Test
    public void ticketScreenWithoutATicketResumesAndPauses() {
        main = TicketPurchaseFragmentTest.openTicketMenu();
        Fragment bare = new TicketPurchasedFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, bare).commitNow();
        // A purchased-ticket screen made without arguments is added and removed. The test passes
        // if its resume and pause run without throwing.
        main.getSupportFragmentManager().beginTransaction().remove(bare).commitNow();
        assertFalse(bare.isAdded());
    }

    @Test
    public void goodCouponIssuesATicketStoredAndShown() throws Exception {
        // This call is made before the purchase and makes the coupon GOOD1 the one accepted.
        ShadowVolley.call("http://x/_stub/ticketing/accept?coupon=GOOD1", null);
        openPurchase(2);
        ((NumberPicker) main.findViewById(R.id.number_picker)).increment();
        payByCoupon("GOOD1");
        Waiting.until(() -> new TicketDatabase(main).hasTickets());
        // After one increment of the quantity, the stored ticket's passenger count is expected to
        // be 8.
        assertEquals(8, new TicketDatabase(main).getAllTickets().get(0).getPax());
        // Advancing the looper by a second lets the delayed move to the ticket screen happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(screen() instanceof TicketPurchasedFragment);
        assertNotNull(((ImageView) main.findViewById(R.id.imgBarcodeTicket)).getDrawable());
        // Only the first 15 characters, the label, are compared, because the remaining time after
        // it changes from second to second.
        assertEquals("Tempo residuo: ", ((TextView) main.findViewById(R.id.txtTempo)).getText().toString().substring(0, 15));
    }
}
