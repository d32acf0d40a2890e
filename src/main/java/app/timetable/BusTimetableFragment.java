/*
 * Shows the bus lines of category "1", read from the local database, in an expandable list of
 * lines and their sub-lines. The adapter is kept in a field because the group, child and search
 * listeners all read it. Tapping a line or sub-line goes through openLine, which swaps in a
 * LineScheduleFragment. Text typed in the search box is passed to the adapter's filter on every
 * change.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.transit.Line;
import app.ui.ExpandableLineAdapter;

/**
 * The bus lines (category "1"), each with its sub-lines, filtered by the search box. A line or a
 * sub-line opens its page.
 */
public class BusTimetableFragment extends Fragment {

    /**
     * Set in onCreateView, and left null when the database read fails, in which case no listener
     * that uses it is registered.
     */
    private ExpandableLineAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orari_bus, container, false);
        ((ImageView) view.findViewById(R.id.imageViewHeader)).setImageResource(R.drawable.irizar3);
        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(R.drawable.ic_orari_bus);
        ((TextView) view.findViewById(R.id.nome)).setText(R.string.bus);
        view.findViewById(R.id.addPreferiti).setVisibility(View.INVISIBLE);
        ExpandableListView list = view.findViewById(R.id.expandableListView);
        // A failed read shows an alert with the exception message and returns the bare view,
        // without list adapter, click handlers or search wiring.
        try {
            adapter = new ExpandableLineAdapter(getContext(), new DatabaseHelper(getContext()).getLineGroups("1"));
        } catch (Exception e) {
            AppUtils.showAlert(getContext(), "", e.getMessage());
            return view;
        }
        list.setAdapter(adapter);
        // openLine returns true, so the list treats the click as handled and does not toggle the
        // group itself.
        list.setOnGroupClickListener((parent, v, group, id) -> openLine(adapter.getGroup(group)));
        list.setOnChildClickListener((parent, v, group, child, id) -> openLine(adapter.getChild(group, child)));
        SearchView search = view.findViewById(R.id.search);
        // Keeps the search field expanded instead of showing only the search icon.
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting applies the same filter as typing, so pressing Enter changes nothing
                // beyond the last keystroke.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter.filter runs asynchronously and the adapter updates when it finishes;
                // returning true marks the event as handled.
                adapter.getFilter().filter(newText);
                return true;
            }
        });
        return view;
    }

    /**
     * Always returns true so both click listeners can return its result directly.
     */
    private boolean openLine(Line line) {
        Fragment fragment = new LineScheduleFragment();
        fragment.setArguments(AppUtils.createLineArguments(line.getCode(), R.drawable.irizar3, R.drawable.ic_orari_bus, true, true, true));
        // addToBackStack lets Back return to this list. commitAllowingStateLoss does not throw
        // after the state has been saved, but then the change can be lost.
        getParentFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
        return true;
    }
}
