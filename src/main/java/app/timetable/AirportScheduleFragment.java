/*
 * Shows a menu screen with two cards for airport services and, on a tap, opens the schedule screen
 * for the chosen one. onCreateView inflates the layout, sets its fixed header image, icon and
 * title, hides the favourites star and registers the fragment as click listener on both cards.
 * onClick then builds the line arguments and swaps in a LineScheduleFragment.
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

import com.like.LikeButton;

import it.genova.amt.app.R;

import app.amt.AppUtils;

public class AirportScheduleFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        Bundle airlink;
        Fragment destFragment = null;

        // Only the two card ids are handled; any other view leaves destFragment null, so no
        // navigation happens.
        switch (v.getId()) {

            case R.id.cardViewAirLink:
                // The two cases differ only in the line code and header image passed to
                // AppUtils.createLineArguments; the Bundle it returns is what the new
                // LineScheduleFragment receives as its arguments.
                airlink = AppUtils.createLineArguments("AIR-00", R.drawable.airlink, R.drawable.ic_orari_volabus, true, true, false);
                destFragment = new LineScheduleFragment();
                destFragment.setArguments(airlink);
                break;

            case R.id.cardViewVolabus:
                airlink = AppUtils.createLineArguments("VLB-00", R.drawable.iv_orari_volabus_trim, R.drawable.ic_orari_volabus, true,true, false);
                destFragment = new LineScheduleFragment();
                destFragment.setArguments(airlink);
                break;


        }

        // Replacing the container and adding to the back stack lets the back button return to this
        // menu. commitAllowingStateLoss does not throw if the state was already saved, and
        // executePendingTransactions applies the swap at once.
        if (destFragment != null && getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, destFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }


    }

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_aeroporto, container, false);

        ImageView header = root.findViewById(R.id.imageViewHeader);
        header.setImageResource(R.drawable.airbus_header);

        ImageView icon = root.findViewById(R.id.iconBar);
        icon.setImageResource(R.drawable.volabus);

        TextView nomeLinea = root.findViewById(R.id.nome);
        nomeLinea.setText(R.string.orari_aeroporto);

        LikeButton starButton = root.findViewById(R.id.addPreferiti);
        starButton.setVisibility(View.INVISIBLE);

        CardView cardViewAirlink = root.findViewById(R.id.cardViewAirLink);
        cardViewAirlink.setOnClickListener(this);

        CardView cardViewVolabus = root.findViewById(R.id.cardViewVolabus);
        cardViewVolabus.setOnClickListener(this);

        return root;

    }

}
