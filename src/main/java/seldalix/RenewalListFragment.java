/*
 * Lets the holder pick one renewal for the pass in the inherited seldaLix field and hands it to
 * the payment screen. Tapping the renewal layout asks SeldaLixClient for the renewals offered for
 * that pass. The callback shows a toast when the list is empty; otherwise it opens a dialog
 * listing the offers. Choosing one copies the pass's validity text into the chosen TicketProduct,
 * stores the product in a bundle under "rinnovo" and swaps in RenewalPaymentFragment, which reads
 * it back under that same key.
 */
package seldalix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;
import app.amt.SeldaLixClient;
import app.amt.TransitCallback;
import app.transit.TicketProduct;
import app.ui.RenewalAdapter;

import java.util.List;

/**
 * Screen that lists the renewals offered for the current city pass; seldaLix is not declared here
 * and comes from SeldaLixRegisteredFragment.
 */
public class RenewalListFragment extends SeldaLixRegisteredFragment {
    /**
     * Click target for the renewal layout; the view argument is ignored and the work is done by
     * showRenewalChoices.
     */
    private void onRinnovaClicked(View v)
    {
        showRenewalChoices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout, so layoutRinnovaSeldaLix must exist in it, or the
        // next line throws.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layoutRinnovaSeldaLix = v.findViewById(R.id.layoutRinnovaSeldaLix);
        // Without this listener the screen offers no way to start the renewal check.
        layoutRinnovaSeldaLix.setOnClickListener(v2 -> onRinnovaClicked(v2));

        return v;
    }


    /**
     * The check is asynchronous, so this returns at once and every later step runs in the callback
     * below.
     */
    public void showRenewalChoices() {
        SeldaLixClient seldaLixClient = new SeldaLixClient(getContext());
        // A new client is built on each tap; the inherited seldaLix value is what the server
        // checks renewals against.
        seldaLixClient.checkRenewal(seldaLix, new TransitCallback()
        {
            @Override
            public void onListReceived(List<Object> renewals) {
                super.onListReceived(renewals);
                // The answer can arrive after the fragment is detached, when there is no context.
                if (getContext() == null) {
                    return;
                }

                // An empty list ends the flow with a message, so no empty dialog is opened.
                if(renewals.isEmpty())
                {
                    Toast.makeText(getContext(), R.string.nessun_rinnovo_disponibile, Toast.LENGTH_LONG).show();
                    return;
                }

                //mostra popup di scelta rinnovo
                RenewalAdapter ra = new RenewalAdapter(getContext(),
                        renewals
                        );

                // Choosing an offer goes to selectRenewal with the tapped position; Cancel only
                // closes the dialog.
                AlertDialog renewalsDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.seleziona_abbonamento_da_rinnovare)
                        .setAdapter(ra, (dialog, which) -> selectRenewal(renewals, dialog, which))
                        .setNegativeButton(
                                getString(android.R.string.cancel),
                                (dialog, which) -> dismissDialog(dialog, which)
                        ).create();

                // getListView is called after create() has built the dialog; the adapter is set
                // again on it and a gray divider three pixels high is added before show().
                ListView listView = renewalsDialog.getListView();
                listView.setAdapter(ra);
                listView.setDivider(new ColorDrawable(Color.GRAY));
                listView.setDividerHeight(3);
                renewalsDialog.show();
            }

            private void dismissDialog(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }

            // which is the position of the tapped row in the adapter, and so also the index into
            // renewals.
            private void selectRenewal(List<Object> renewals, DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // After detaching there is no fragment manager, and the chosen offer is dropped
                // without opening the payment screen.
                if (getFragmentManager() != null) {
                    Fragment fragment = new RenewalPaymentFragment();
                    Bundle bundle = new Bundle();

                    // The list is typed List<Object>, so this cast fails with ClassCastException
                    // if an item is not a TicketProduct.
                    TicketProduct tp = (TicketProduct) renewals.get(which);

                    // The payment screen starts its date picker range and its validity label from
                    // getValidUntil, so the value must be set before the product is serialized.
                    tp.setValidUntilFromText(RenewalListFragment.this.seldaLix.validity);

                    bundle.putSerializable("rinnovo", tp);
                    // set Fragmentclass Arguments
                    fragment.setArguments(bundle);
                    // addToBackStack lets Back and the payment screen's own popBackStack calls
                    // return here; commitAllowingStateLoss lets the commit go through even after
                    // the state is saved.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    // Runs the queued replace at once instead of on a later main-thread pass.
                    getFragmentManager().executePendingTransactions();
                }
            }
            // Server errors are shown only as a toast, and only while the fragment still has a
            // context.
            @Override
            public void onError(String errorMessage)
            {
                if(getContext() != null)
                {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

}
