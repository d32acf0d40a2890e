/*
 * Extends the ticket menu screen with two more cards: one that opens the purchase flow and one for
 * tickets already bought. onCreateView lets the base class build and wire its own cards, then
 * wires the purchase card. It shows the purchased card only when the local ticket database has
 * tickets. Tapping that card lists the stored tickets in a dialog, where the user can open one,
 * start a new purchase, or delete expired tickets after a second confirmation. With no stored
 * tickets, the tap goes straight to purchase. Each route replaces the fragment container and
 * pushes this screen on the back stack.
 */
package app.ila;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.amt.AnalyticsLogger;
import app.amt.TicketDatabase;
import app.purchase.TicketPurchasedFragment;
import app.tickets.PurchasedTicketAdapter;

import it.genova.amt.app.R;

import java.io.Serializable;
import java.util.List;

public class TicketPurchaseFragment extends TicketsBaseFragment {

    /**
     * Set only when stored tickets exist at view creation and null otherwise, which is why the
     * expired-ticket handler checks it.
     */
    private CardView acquiredCard = null;

    /**
     * Two classes share the name TicketPurchaseFragment; the one opened here is the purchase flow
     * in app.purchase, not this menu screen.
     */
    private void onBuyClicked(DialogInterface dialog, int which) {
        FragmentManager fm1 = getFragmentManager();
        if (fm1 != null) {
            fm1.beginTransaction()
                    .replace(R.id.fragmentContainer, new app.purchase.TicketPurchaseFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            // executePendingTransactions applies the replace right away, before the dialog is
            // dismissed.
            fm1.executePendingTransactions();
        }
        dialog.dismiss();
    }

    private void onClearExpiredConfirmed(DialogInterface dialog, int which) {
        TicketDatabase db = new TicketDatabase(getContext());
        db.deleteExpiredTickets();
        // The card is hidden only when deletion left no tickets at all.
        if (acquiredCard != null && db.getAllTickets().isEmpty()) {
            acquiredCard.setVisibility(View.GONE);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Its arguments are unused; it only opens a second dialog that asks the user to confirm
     * deleting expired tickets.
     */
    private void showClearExpiredDialog(DialogInterface dialog, int which) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.cancella_scaduti_messaggio)
                .setPositiveButton(getString(android.R.string.ok),
                        (d, w) -> onClearExpiredConfirmed(d, w))
                .setNegativeButton(getString(android.R.string.cancel),
                        (d, w) -> dismissDialog(d, w))
                .create().show();
    }

    private void onTicketSelected(List tickets, DialogInterface dialog, int which) {
        Fragment showFragment = new TicketPurchasedFragment();
        Bundle b = new Bundle();
        // which is the tapped row index, used directly on the same list handed to the adapter; the
        // element must be Serializable or the cast throws.
        b.putSerializable("ticket", (Serializable) tickets.get(which));
        showFragment.setArguments(b);
        FragmentManager fm1 = getFragmentManager();
        if (fm1 != null) {
            fm1.beginTransaction()
                    .replace(R.id.fragmentContainer, showFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            fm1.executePendingTransactions();
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for its own cards; the ids handled below are different, so a
        // click is handled by at most one of the two switches.
        super.onClick(v);
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.cardViewAcquistati:
                TicketDatabase ticketDB = new TicketDatabase(getContext());
                List tickets = ticketDB.getAllTickets();
                // With stored tickets a chooser dialog opens and no fragment is set here; with
                // none, the tap goes straight to the purchase flow.
                if (!tickets.isEmpty()) {
                    PurchasedTicketAdapter adapter = new PurchasedTicketAdapter(getContext(), tickets);
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.seleziona_titolo_di_viaggio)
                            .setPositiveButton(R.string.acquista_nuovo,
                                    (d, which) -> onBuyClicked(d, which))
                            .setNeutralButton(R.string.cancella_scaduti,
                                    (d, which) -> showClearExpiredDialog(d, which))
                            .setAdapter(adapter,
                                    (d, which) -> onTicketSelected(tickets, d, which))
                            .create();
                    ListView listView = dialog.getListView();
                    ColorDrawable divider = new ColorDrawable(Color.GRAY);
                    listView.setDivider(divider);
                    // The divider height is given in pixels.
                    listView.setDividerHeight(3);
                    dialog.show();

                } else
                    fragment = new app.purchase.TicketPurchaseFragment();
                break;

            case R.id.cardViewAcquisto:
                fragment = new app.purchase.TicketPurchaseFragment();
                if (getContext() != null) {
                    AnalyticsLogger tracker = new AnalyticsLogger(getContext());
                    tracker.logSelectContent("Acquisto Biglietti", "Biglietti");
                }
                break;
        }
        // Only the direct-purchase paths reach here, because the dialog buttons navigate from
        // their own handlers.
        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction()
                        .replace(R.id.fragmentContainer, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the shared layout and wires its own cards; this method adds the
        // purchase card.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        CardView cardViewAcquisto = view.findViewById(R.id.cardViewAcquisto);
        cardViewAcquisto.setOnClickListener(this);

        TicketDatabase ticketDB = new TicketDatabase(getContext());
        // hasTickets is checked only when the view is created, so tickets bought later show the
        // card only when the view is next built.
        if (ticketDB.hasTickets()) {
            acquiredCard = view.findViewById(R.id.cardViewAcquistati);
            acquiredCard.setOnClickListener(this);
            acquiredCard.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
