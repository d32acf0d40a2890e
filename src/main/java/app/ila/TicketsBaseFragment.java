/*
 * Builds the ticket menu screen, a header plus four cards, and routes their taps through onClick.
 * Three cards replace the fragment container with an in-app screen and push this screen on the
 * back stack, while the fourth opens a URL from ServiceUrls with an ACTION_VIEW intent.
 * TicketPurchaseFragment reuses this layout and click handling by calling both methods through
 * super and adding its own cards.
 */
package app.ila;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.like.LikeButton;

import app.urls.ServiceUrls;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

public class TicketsBaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Left null for the browser card, which needs no fragment transaction.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.cardViewSMS:
                fragment = new SmsTicketFragment();
                break;
            case R.id.cardViewCarnet:
                fragment = new CarnetWebFragment();
                break;
            case R.id.cardViewPrenotaFGC:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceUrls.ticketPurchaseUrl));
                // startActivity throws ActivityNotFoundException if no app can handle the URL.
                startActivity(browserIntent);
                break;
            case R.id.cardViewILA:
                fragment = new IlaFragment();
                break;
        }
        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction()
                        .replace(R.id.fragmentContainer, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                // executePendingTransactions applies the replace immediately instead of on a later
                // main-thread pass.
                fm.executePendingTransactions();
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_biglietti_base, container, false);

        try {
            ((GlobalVars) requireActivity().getApplication()).setSectionTitle(getString(R.string.menu_titoli_di_viaggio));
        } catch (NullPointerException e) {
            // If setting the title throws NullPointerException, the layout is returned with no
            // header set and no card listeners.
            return view;
        }

        /*
         *  Header
         */
        ImageView header = view.findViewById(R.id.imageViewHeader);
        header.setImageResource(R.drawable.iv_biglietto);
        ImageView linea = view.findViewById(R.id.iconBar);
        linea.setImageResource(R.drawable.ic_biglietto);
        TextView nome = view.findViewById(R.id.nome);
        nome.setText(R.string.acquisto_biglietti);
        LikeButton favorito = view.findViewById(R.id.addPreferiti);
        favorito.setVisibility(View.INVISIBLE);

        CardView cardViewSMS = view.findViewById(R.id.cardViewSMS);
        // Every card uses this fragment as its listener, so all taps land in onClick, including a
        // subclass override.
        cardViewSMS.setOnClickListener(this);

        CardView cardViewCarnet = view.findViewById(R.id.cardViewCarnet);
        cardViewCarnet.setOnClickListener(this);

        CardView cardViewPrenotaFGC = view.findViewById(R.id.cardViewPrenotaFGC);
        cardViewPrenotaFGC.setOnClickListener(this);

        CardView cardViewILA = view.findViewById(R.id.cardViewILA);
        cardViewILA.setOnClickListener(this);

        return view;
    }

}
