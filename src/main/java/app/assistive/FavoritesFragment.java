/*
 * Loads the user's favorite lines and stops from the local database when the view is built, then
 * shows a RecyclerView for each list that has entries, or a no-result message when both lists are
 * empty. The two list fields are filled in onCreateView before setupBusList and setupStopList hand
 * them to their adapters. Tapping a row calls back into onLineClick or onStopClick, which swap a
 * detail fragment into fragmentContainer on the back stack.
 */
package app.assistive;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LineSelectAdapter;

import stops.ui.StopRecyclerAdapter;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.List;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;

import app.transit.Line;
import app.transit.Stop;
import app.timetable.StopDetailFragment;
import app.timetable.LineScheduleFragment;

/**
 * The fragment for displaying favorite lines and stops 
 */
public class FavoritesFragment extends Fragment
        implements LineSelectAdapter.OnLineClickListener,
        StopRecyclerAdapter.OnStopClickListener {
    /**
     * Both lists start empty, so the visibility checks in onCreateView still work when no context
     * is available and the database is never queried; that case falls into the no-result branch.
     */
    private List<Line> busFavorites = new ArrayList<>();
    private List<Stop> stopFavorites = new ArrayList<>();

    private RecyclerView busList;
    private RecyclerView stopList;

    /**
     * The repository is only created in onCreateView, and only when a context exists. Both loaders
     * dereference it, so they must not run before it is created.
     */
    private DatabaseHelper repository;

    /**
     * Each click builds a new transaction and stores it here, replacing the previous one.
     */
    private FragmentTransaction transaction;

    /**
     * The adapter is given the list held in busFavorites at the time of the call, so this must run
     * after the favorites are loaded.
     */
    private void setupBusList() {
        busList.setLayoutManager(new LinearLayoutManager(getContext()));
        LineSelectAdapter adapter = new LineSelectAdapter(getContext(), busFavorites);
        adapter.setListener(this);
        busList.setAdapter(adapter);
    }

    private void setupStopList() {
        stopList.setLayoutManager(new LinearLayoutManager(getContext()));
        StopRecyclerAdapter adapter = new StopRecyclerAdapter(getContext(), stopFavorites, true);
        adapter.setOnStopClickListener(this);
        stopList.setAdapter(adapter);
    }

    private List<Line> loadBusFavorites() {
        // Returns an empty list, after showing the exception message in an alert, when the query
        // throws.
        List<Line> lines = new ArrayList<>();
        try {
            lines = repository.getFavoriteLines();
        } catch (final Exception e) {
            AppUtils.showAlert(getContext(), "", e.getMessage());
        }
        return lines;
    }

    private List<Stop> loadStopFavorites() {
        // Returns an empty list, after showing the exception message in an alert, when the query
        // throws.
        List<Stop> stops = new ArrayList<>();
        try {
            stops = repository.getFavoriteStops();
        } catch (final Exception e) {
            AppUtils.showAlert(getContext(), "", e.getMessage());
        }
        return stops;
    }

    @Override
    public void onStopClick(String stopCode) {
        Bundle args = new Bundle();
        args.putString("id", stopCode);
        Fragment fragment = new StopDetailFragment();
        fragment.setArguments(args);
        // Without a fragment manager, for example after the fragment has been detached, the click
        // is ignored. commitAllowingStateLoss lets the swap happen even after state has been
        // saved, and addToBackStack lets Back return to the favorites screen.
        if (getFragmentManager() != null) {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLineClick(String lineId, String iconLine) {

        Bundle args = new Bundle();
        args.putString("id", lineId);

        // iconLine must not be null because equals is called on it. Only "1" and "4" add the
        // header and icona drawables; for any other value, LineScheduleFragment receives neither
        // key.
        if (iconLine.equals("1")) {
            args.putInt("header", R.drawable.irizar3);
            args.putInt("icona", R.drawable.ic_orari_bus);
        } else if (iconLine.equals("4")) {
            args.putInt("header", R.drawable.iv_servizio_integrativo_trim);
            args.putInt("icona", R.drawable.ic_orari_integrativi);
        }

        args.putBoolean("preferiti", true);
        args.putBoolean("fermate", true);
        args.putBoolean("percorso", true);

        Fragment fragment = new LineScheduleFragment();
        fragment.setArguments(args);
        if (getFragmentManager() != null) {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_preferiti, container, false);

        // If there is no activity, the NullPointerException is caught and the freshly inflated
        // layout is returned without loading lists or changing any visibility.
        try {
            GlobalVars appVar = (GlobalVars) getActivity().getApplication();
            appVar.setSectionTitle(getString(R.string.preferiti));
        } catch (NullPointerException npe) {
            Log.e("Preferiti", getString(R.string.nullPointerException));
            return contentView;
        }

        TextView noResultTextView = contentView.findViewById(R.id.noResultTextView);
        LinearLayout linearLayoutBus = contentView.findViewById(R.id.barBus);
        LinearLayout linearLayoutStop = contentView.findViewById(R.id.stopsBar);

        // lines favorites
        busList = contentView.findViewById(R.id.busRecyclerView);
        busList.setNestedScrollingEnabled(false);
        busList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // stops favorites
        stopList = contentView.findViewById(R.id.stopsRecyclerView);
        stopList.setNestedScrollingEnabled(false);
        stopList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // With no context, neither loader runs and both lists stay empty.
        if (null != getContext()) {
            repository = new DatabaseHelper(getContext());

            busFavorites = loadBusFavorites();
            stopFavorites = loadStopFavorites();
        }

        // Hide the sections without favorites
        if (busFavorites.isEmpty() && stopFavorites.isEmpty()) {
            linearLayoutStop.setVisibility(View.GONE);
            linearLayoutBus.setVisibility(View.GONE);
            busList.setVisibility(View.GONE);
            stopList.setVisibility(View.GONE);
            noResultTextView.setText(R.string.no_result_preferiti);
        } else {
            if (stopFavorites.isEmpty()) {
                noResultTextView.setVisibility(View.GONE);
                linearLayoutStop.setVisibility(View.GONE);
                stopList.setVisibility(View.GONE);
                setupBusList();
            } else {
                if (busFavorites.isEmpty()) {
                    noResultTextView.setVisibility(View.GONE);
                    linearLayoutBus.setVisibility(View.GONE);
                    busList.setVisibility(View.GONE);
                    setupStopList();
                } else {
                    noResultTextView.setVisibility(View.GONE);
                    setupBusList();
                    setupStopList();
                }
            }
        }
        // Every branch returns the same root view. Only the visibility of its children and the
        // adapters bound to the two lists differ.
        return contentView;
    }
}
