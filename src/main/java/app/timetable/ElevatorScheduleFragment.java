/*
 * Shows the elevator timetable page. It fills a shared header layout with an image, an icon and a
 * title, and hides its favourites button. It then asks ElevatorClient for the elevator list
 * through an asynchronous TransitCallback. On success the list is shown in a RecyclerView through
 * ElevatorAdapter and the spinner is hidden. On error the spinner is hidden and an error text is
 * shown instead.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.genova.amt.app.R;

import java.util.List;

import app.ui.ElevatorAdapter;
import app.amt.ElevatorClient;
import app.amt.TransitCallback;

public class ElevatorScheduleFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orariasscensori, container, false);
        ((ImageView)view.findViewById(R.id.imageViewHeader)).setImageResource(R.drawable.iv_orari_ascensori_trim);
        ((ImageView)view.findViewById(R.id.iconBar)).setImageResource(R.drawable.ic_orari_ascensori);
        ((TextView)view.findViewById(R.id.nome)).setText(R.string.ascensori);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        view.findViewById(R.id.addPreferiti).setVisibility(View.INVISIBLE);

        // These are final locals so the anonymous callback below can update them when the result
        // arrives.
        final ProgressBar progress = view.findViewById(R.id.progressAscensori);
        final TextView errorText = view.findViewById(R.id.txtErroreAscensori);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerAscensore);
        ElevatorClient elevatorClient = new ElevatorClient(getContext());

        elevatorClient.fetchElevators(new TransitCallback() {
            @Override
            public void onListReceived(List<Object> elevators) {
                super.onListReceived(elevators);
                // The layout manager is attached only when data arrives, just before the adapter,
                // so the list has none while loading.
                recyclerView.setLayoutManager(new LinearLayoutManager(ElevatorScheduleFragment.this.getContext()));
                // The raw List cast passes the List<Object> to ElevatorAdapter without any
                // element-type check here.
                recyclerView.setAdapter(new ElevatorAdapter(ElevatorScheduleFragment.this.getContext(), (List) elevators));
                progress.setVisibility(View.GONE);
            }
            @Override
            public void onError(String message) {
                progress.setVisibility(View.GONE);
                // The error text is only made visible here, so it stays hidden on success.
                errorText.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }
}
