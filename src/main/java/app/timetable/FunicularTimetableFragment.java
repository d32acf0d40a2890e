/*
 * Shows the funicular timetable screen: onCreateView sets the header, icon and title, hides the
 * favourites button, registers this fragment as click listener on two of the three cards and asks
 * ElevatorClient for funicular data. When the list arrives, each entry's description and schedule
 * are written into the text views picked by its id. A tap on a registered card goes to onClick,
 * which builds arguments with createArguments and swaps in a LineScheduleFragment on the back
 * stack.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.like.LikeButton;

import it.genova.amt.app.R;

import java.util.List;

import app.amt.ElevatorClient;
import app.amt.TransitCallback;

import app.transit.FunicularInfo;

public class FunicularTimetableFragment extends Fragment implements View.OnClickListener {

    /**
     * Builds the arguments handed to LineScheduleFragment: the given line id, the funicular header
     * and icon drawables, and the "fermate" and "percorso" flags, both false.
     */
    private Bundle createArguments(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putInt("header", R.drawable.iv_orarifunicolari_trim);
        bundle.putInt("icona", R.drawable.ic_orarifunicolari);
        bundle.putBoolean("fermate", false);
        bundle.putBoolean("percorso", false);
        return bundle;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        Fragment fragment = null;
        // Only the two cards registered in onCreateView send clicks here; any other id leaves
        // fragment null, so nothing is committed.
        switch(v.getId()) {
            case R.id.cardViewZeccaRighi:
                bundle = createArguments("FRI-00");
                fragment = new LineScheduleFragment();
                fragment.setArguments(bundle);
                break;
            case R.id.cardViewGranarolo:
                bundle = createArguments("FGR-00");
                fragment = new LineScheduleFragment();
                fragment.setArguments(bundle);
                break;
        }
        if (fragment != null && getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss runs even after the activity has saved its state, at the
            // price of losing the transaction if the activity is then recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orarifunicolari, container, false);
        ImageView header = view.findViewById(R.id.imageViewHeader);
        header.setImageResource(R.drawable.iv_orarifunicolari_trim);
        ImageView icon = view.findViewById(R.id.iconBar);
        icon.setImageResource(R.drawable.ic_orarifunicolari);
        TextView nome = view.findViewById(R.id.nome);
        nome.setText(R.string.funicolari);
        LikeButton preferiti = view.findViewById(R.id.addPreferiti);
        preferiti.setVisibility(View.INVISIBLE);
        CardView cardViewZeccaRighi = view.findViewById(R.id.cardViewZeccaRighi);
        cardViewZeccaRighi.setOnClickListener(this);
        CardView cardViewGranarolo = view.findViewById(R.id.cardViewGranarolo);
        cardViewGranarolo.setOnClickListener(this);
        // This card gets no click listener, so tapping it opens nothing; its description and
        // schedule texts are still filled by the fetch below.
        CardView cardViewSantanna = view.findViewById(R.id.cardViewSantanna);
        TextView descZR = view.findViewById(R.id.descZR);
        TextView descSA = view.findViewById(R.id.descSA);
        TextView descCG = view.findViewById(R.id.descCG);
        TextView orarioZR = view.findViewById(R.id.orarioZR);
        TextView orarioSA = view.findViewById(R.id.orarioSA);
        TextView orarioCG = view.findViewById(R.id.orarioCG);
        // Without a context (fragment not attached) no fetch is made and the text views keep their
        // layout contents.
        if (getContext() != null) {
            ElevatorClient client = new ElevatorClient(getContext());
            client.fetchFuniculars(new TransitCallback() {
                @Override
                public void onListReceived(List<Object> info) {
                    super.onListReceived(info);
                    // The list arrives as List<Object> and is cast through Object, so each element
                    // is taken to be a FunicularInfo; an element of another type throws
                    // ClassCastException here. Ids outside the switch are ignored, and a repeated
                    // id overwrites the earlier text with the later entry.
                    for (FunicularInfo funicular : (List<FunicularInfo>) (Object) info) {
                        switch (funicular.id) {
                            case "FRI-00":
                                descZR.setText(funicular.description);
                                orarioZR.setText(funicular.schedule);
                                break;
                            case "ANN-00":
                                descSA.setText(funicular.description);
                                orarioSA.setText(funicular.schedule);
                                break;
                            case "FGR-00":
                                descCG.setText(funicular.description);
                                orarioCG.setText(funicular.schedule);
                                break;
                        }
                    }
                }

                // A failed fetch changes nothing on screen.
                @Override
                public void onError(String msg) {
                    // nothing to do
                }
            });
        }
        return view;
    }
}
