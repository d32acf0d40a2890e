/*
 * Ticket offices screen: a header, two cards that open web pages, and a list of offices fetched
 * through TicketOfficeClient and shown in a RecyclerView. The fragment is the click listener for
 * both cards, and onClick chooses the page by view id. The list gets its layout manager and
 * adapter only when the fetch delivers a list. If the fetch reports an error, nothing is added.
 */
package app.assistive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;

import app.ui.TicketOfficeAdapter;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.List;
import java.util.Objects;

import app.amt.TicketOfficeClient;
import app.amt.TransitCallback;

public class TicketOfficesFragment extends Fragment implements View.OnClickListener
{

    private Context context;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_biglietterie, container, false);
        context = getContext();
        // If the activity is missing, the bare layout is returned without card listeners or a
        // fetch.
        try
        {
            ((GlobalVars)Objects.requireNonNull(getActivity()).getApplication()).setSectionTitle(getString(R.string.menu_biglietterie));
        }
        catch( NullPointerException e )
        {
            Log.e("Biglietterie", getString(R.string.nullPointerException));
            return view;
        }

        final ImageView img = view.findViewById(R.id.imageViewHeader);
        img.setImageResource(R.drawable.iv_biglietterie);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(R.drawable.ic_biglietteria_blu);
        ((TextView) view.findViewById(R.id.nome)).setText(R.string.biglietterie);

        LikeButton likeButton = view.findViewById(R.id.addPreferiti);
        likeButton.setVisibility(View.INVISIBLE);

        CardView appuntamento = view.findViewById(R.id.cardViewAppuntamento);
        appuntamento.setOnClickListener(this);

        final RecyclerView recycler = view.findViewById(R.id.recyclerBiglietteria);

        CardView altri = view.findViewById(R.id.cardViewAltri);
        altri.setOnClickListener(this);

        TicketOfficeClient ticketOfficeClient = new TicketOfficeClient(getContext());
        // The recycler has no layout manager or adapter until this callback delivers the list, so
        // it shows nothing before then.
        ticketOfficeClient.fetchTicketOffices(new TransitCallback()
        {
            @Override
            public void onListReceived(List<Object> ticketOffices)
            {
                super.onListReceived(ticketOffices);
                recycler.setLayoutManager(new LinearLayoutManager(getContext()));
                // Turns off nested scrolling, so the list does not scroll on its own together with
                // a scrolling parent.
                recycler.setNestedScrollingEnabled(false);

                // The list is passed on raw, so its elements must be what TicketOfficeAdapter expects.
                TicketOfficeAdapter adapter = new TicketOfficeAdapter(getContext(), (List) ticketOffices);
                recycler.setAdapter(adapter);
            }

            @Override
            public void onError(String error)
            {

            }
        });

        return view;
    }

    @Override
    public void onClick(View view)
    {
        Uri uri = null;
        switch( view.getId() )
        {
            // The appointment card starts its intent right here and does not go through the
            // attachment check below.
            case R.id.cardViewAppuntamento:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.transit.example/servizi/app/filavia.php")));
                break;

            // This card only sets uri. The intent is started after the switch.
            case R.id.cardViewAltri:
                uri = Uri.parse("https://www.transit.example/biglietti-e-abbonamenti/rete-di-vendita-dove-acquistare/");
                break;

            default:
                break;
        }

        // uri is still null for the appointment card and for any other id, so this launches only
        // for cardViewAltri, and only while the fragment has a context.
        if(uri != null && getContext() != null)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

    }
}
