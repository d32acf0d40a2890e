/*
 * Inflates the page, fills its header picture, icon and title from the fragment's arguments, then
 * starts an asynchronous fetch of the timetable for the "id" line and the current moment. The
 * callback captures the progress bar, error message and list views from this same view. It either
 * attaches a TimetableAdapter built from the returned Schedule or reveals the error message, and
 * both paths first hide the progress bar.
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

import java.util.Date;

import app.amt.TimetableClient;
import app.amt.TransitCallback;
import app.transit.Schedule;
import app.ui.TimetableAdapter;

/**
 * Today's full timetable of a line ("id"), one row per route, under the "header" and "icona"
 * pictures.
 */
public class AllSchedulesFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orari_completi, container, false);
        // Throws IllegalStateException when no arguments were set, so whoever opens this fragment
        // must supply "header", "icona" and "id".
        Bundle args = requireArguments();
        ((ImageView) view.findViewById(R.id.imageViewHeader)).setImageResource(args.getInt("header"));
        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(args.getInt("icona"));
        ((TextView) view.findViewById(R.id.nome)).setText(getString(R.string.orario_linea, args.getString("id")));
        // INVISIBLE rather than GONE keeps the button's space, so the title bar layout does not
        // shift.
        view.findViewById(R.id.addPreferiti).setVisibility(View.INVISIBLE);
        View progress = view.findViewById(R.id.progressBar);
        View error = view.findViewById(R.id.onErrorMessage);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // The request goes out from onCreateView, so every recreation of the view issues a new
        // fetch.
        new TimetableClient(getContext()).fetchTimetable(args.getString("id"), new Date(), new TransitCallback() {
            @Override
            public void onTimetableReceived(Schedule schedule) {
                // The reply can arrive after the fragment has been detached, when getContext is
                // null, and then no view or adapter is touched.
                if (getContext() == null) return;
                progress.setVisibility(View.GONE);
                // A null schedule is shown exactly like a failed request.
                if (schedule == null) {
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                list.setAdapter(new TimetableAdapter(getContext(), schedule));
            }

            @Override
            public void onError(String errorMessage) {
                // Same detached-fragment guard as the success path.
                if (getContext() == null) return;
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }
}
