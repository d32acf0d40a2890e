/*
 * Shows a menu of three other services and reacts to taps on their cards. onCreateView sets the
 * fixed header, icon and title, hides the favourites star and registers the fragment on each card.
 * onClick then opens a DrinbusFragment or an IntegrativeTimetableFragment in the shared container,
 * or hands a timetable document link to another app.
 */
package app.timetable;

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

import com.like.LikeButton;

import it.genova.amt.app.R;

public class OtherServicesFragment extends Fragment implements View.OnClickListener{

    @Override
    public void onClick(View v){

        Fragment destFragment = null;

        // Any id other than the three cards leaves destFragment null, so nothing happens.
        switch (v.getId()) {

            case R.id.cardViewCercaFermate:
                destFragment = new DrinbusFragment();
                break;

            case R.id.cardViewIntegrativi:
                destFragment = new IntegrativeTimetableFragment();
                break;

            case R.id.cardViewScolastici:
                // Opens the document in an external viewer via ACTION_VIEW. destFragment stays
                // null, so no fragment transaction follows.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bus-operator.example/orari/navette_studenti.pdf")));
                break;
        }

        // The back stack entry lets the back button return to this menu, and the pending
        // transaction is executed right away.
        if ((destFragment != null) && (getFragmentManager() != null)) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, destFragment).addToBackStack(null).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_altri_servizi, container, false);

        ImageView header = root.findViewById(R.id.imageViewHeader);
        header.setImageResource(R.drawable.drinbus_integrativo);

        ImageView icon = root.findViewById(R.id.iconBar);
        icon.setImageResource(R.drawable.ic_orari_integrativi);

        TextView nomeLinea = root.findViewById(R.id.nome);
        nomeLinea.setText(R.string.altri_servizi);

        LikeButton starButton = root.findViewById(R.id.addPreferiti);
        starButton.setVisibility(View.INVISIBLE);

        CardView cardViewDriNBus = root.findViewById(R.id.cardViewCercaFermate);
        cardViewDriNBus.setOnClickListener(this);

        CardView cardViewIntegrativi = root.findViewById(R.id.cardViewIntegrativi);
        cardViewIntegrativi.setOnClickListener(this);

        CardView cardViewScolastici = root.findViewById(R.id.cardViewScolastici);
        cardViewScolastici.setOnClickListener(this);

        return root;

    }

}
