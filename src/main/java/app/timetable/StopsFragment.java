/*
 * Reads a line id and direction from the arguments, loads that direction's stops from the local
 * database and lists them in a RecyclerView through a StopRecyclerAdapter. The fragment is the
 * adapter's click listener. A tapped stop's code is passed as "id" to a new StopDetailFragment,
 * which replaces this page and is put on the back stack.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.transit.Journey;
import app.transit.Stop;
import stops.ui.StopRecyclerAdapter;

/**
 * The stops of one direction of a line ("id", "andata"), titled with "direzione" under the
 * "header" and "icona" pictures. A tap opens the stop's details.
 */
public class StopsFragment extends Fragment implements StopRecyclerAdapter.OnStopClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orari_fermate, container, false);
        // Throws IllegalStateException without arguments. The caller must supply "header",
        // "icona", "direzione", "id" and "andata".
        Bundle args = requireArguments();
        ((ImageView) view.findViewById(R.id.imageViewHeader)).setImageResource(args.getInt("header"));
        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(args.getInt("icona"));
        ((TextView) view.findViewById(R.id.nome)).setText(args.getString("direzione"));
        view.findViewById(R.id.addPreferiti).setVisibility(View.INVISIBLE);
        List<Stop> stops;
        try {
            // "andata" true selects FORWARD. False, or a missing key, which getBoolean reads as
            // false, selects BACKWARD.
            stops = new DatabaseHelper(getContext()).getVariantStops(args.getString("id"),
                    args.getBoolean("andata") ? Journey.Direction.FORWARD : Journey.Direction.BACKWARD);
        } catch (Exception e) {
            // On failure an alert shows the message and the list is left without a layout manager
            // or adapter.
            AppUtils.showAlert(getContext(), "", e.getMessage());
            return view;
        }
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        StopRecyclerAdapter adapter = new StopRecyclerAdapter(getContext(), stops, false);
        // The listener is set before the adapter is attached, so no tap can arrive without it.
        adapter.setOnStopClickListener(this);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStopClick(String code) {
        // The new page receives only the stop code under "id".
        Bundle args = new Bundle();
        args.putString("id", code);
        Fragment fragment = new StopDetailFragment();
        fragment.setArguments(args);
        // Back returns to this stop list. commitAllowingStateLoss avoids an exception after the
        // state has been saved, at the cost of possibly losing the transaction.
        getParentFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }
}
