/*
 * Shows the list of purchasable tickets, loading it once per fragment instance. On first view
 * creation it shows a spinner and asks AcquistoHelper for the tickets through a callback. On
 * success the list and a TicketListAdapter are stored in fields; on error a dialog is shown and
 * the fragment is popped off the back stack. When the view is recreated later, the stored adapter
 * is reattached without a new request.
 */
package app.purchase;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;
import it.genova.amt.app.helpers.AcquistoHelper;
import it.genova.amt.app.models.AvailableTicket;
import app.amt.TransitCallback;
import app.tickets.TicketListAdapter;

import java.util.List;

public class TicketPurchaseFragment extends Fragment {

    /**
     * Null means no list has been received yet; once set it stays for the fragment's lifetime, so
     * a recreated view skips the request.
     */
    private List<AvailableTicket> availableTickets = null;
    private TicketListAdapter ticketAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_acquisto_biglietti, container, false);

        ProgressBar progressTickets = view.findViewById(R.id.progressBiglietti) ;
        progressTickets.setVisibility(View.VISIBLE);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerViewTicket);
        if(availableTickets == null) {
            AcquistoHelper acquistoHelper = new AcquistoHelper(getActivity());
            acquistoHelper.fetchAvailableTickets(new TransitCallback() {
                @Override
                public void onError(String messageError) {
                    // getContext() is null once the fragment is detached, so a response arriving
                    // after the user has left touches no views.
                    if (getContext() != null) {
                        progressTickets.setVisibility(View.GONE);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setMessage(R.string.ticketing_non_disponibile)
                                .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss()).show();
                        // Popping while state is being saved throws IllegalStateException; it is
                        // swallowed, leaving this fragment in place behind the dialog.
                        try {
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStackImmediate();
                            }
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }

                @Override
                public void onListReceived(List<Object> ticketsList) {
                    super.onListReceived(ticketsList);
                    if (getContext() != null) {
                        // The cast through Object is unchecked, so a list holding other element
                        // types only fails when the adapter reads an element.
                        availableTickets = (List<AvailableTicket>) (Object) ticketsList;

                        ticketAdapter = new TicketListAdapter(getContext(), availableTickets);

                        progressTickets.setVisibility(View.GONE);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        recyclerView.setAdapter(ticketAdapter);
                    }
                }
            });
        } else {
            if(getContext() != null) {
                progressTickets.setVisibility(View.GONE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(ticketAdapter);
            }
        }

        return view;
    }
}
