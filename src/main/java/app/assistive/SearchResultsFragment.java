/*
 * Searches the app database with the query strings passed in the arguments and shows the matching
 * transit lines and stops in two lists. Tapping an entry opens a schedule or stop detail screen.
 * onCreateView runs each query entry through the database helper and merges the results into the
 * lines and stops fields, skipping duplicate codes. If no entry had a prefix and no stop was
 * found, it retries with keywords taken from the query. It then hides the empty sections and gives
 * each non-empty list an adapter whose taps come back to onLineClick or onStopClick. Both handlers
 * replace the fragment container and push this screen on the back stack.
 */
package app.assistive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.amt.KeywordExtractor;
import app.timetable.LineScheduleFragment;
import app.timetable.StopDetailFragment;
import app.timetable.TimetableFragment;
import app.transit.Line;
import app.transit.Stop;
import app.ui.LineSelectAdapter;
import stops.ui.StopRecyclerAdapter;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SearchResultsFragment extends Fragment implements LineSelectAdapter.OnLineClickListener, StopRecyclerAdapter.OnStopClickListener {

    /**
     * The recycler views are reassigned on every onCreateView, so the setup methods must only run
     * after that method has bound them.
     */
    private RecyclerView busRecycler;
    private RecyclerView stopsRecycler;
    /**
     * Filled only inside onCreateView and never cleared, so the results survive when the view is
     * rebuilt after returning from the back stack.
     */
    private List<Line> lines = new ArrayList<>();
    private List<Stop> stops = new ArrayList<>();
    /**
     * Null until the first onCreateView copies the fragment arguments here; once it is set, later
     * view creations skip the search and redisplay lines and stops.
     */
    private Bundle arguments = null;

    /**
     * The adapter is built over the lines field and reports taps to this fragment through
     * onLineClick.
     */
    private void setupLinesList() {
        busRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        LineSelectAdapter adapter = new LineSelectAdapter(getContext(), lines);
        adapter.setListener(this);
        busRecycler.setAdapter(adapter);
    }

    /**
     * Same wiring as setupLinesList, with taps reported through onStopClick.
     */
    private void setupStopsList() {
        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        StopRecyclerAdapter adapter = new StopRecyclerAdapter(getContext(), stops, false);
        adapter.setOnStopClickListener(this);
        stopsRecycler.setAdapter(adapter);
    }

    /**
     * showStops goes under "fermate", showRoute under "percorso" and showTaxibus under "taxibus",
     * while "preferiti" is always true.
     */
    private Bundle buildArguments(String id, int header, int icon, boolean showStops, boolean showRoute, boolean showTaxibus) {
        // For example, a type 1 line with code "18" yields id "18", fermate and percorso true, and
        // taxibus false.
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putInt("header", header);
        b.putInt("icona", icon);
        b.putBoolean("preferiti", true);
        b.putBoolean("fermate", showStops);
        b.putBoolean("percorso", showRoute);
        b.putBoolean("taxibus", showTaxibus);
        return b;
    }

    @Override
    public void onStopClick(String id) {
        // Opens the detail screen for the tapped stop id; adding to the back stack lets Back
        // return to these results, and commitAllowingStateLoss lets the commit proceed even after
        // state has been saved.
        StopDetailFragment fragment = new StopDetailFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        fragment.setArguments(b);
        // Without a fragment manager the tap is ignored.
        if (getFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLineClick(String code, String type) {
        // The type arrives as a numeric string; a non-numeric value makes parseInt throw, and a
        // number with no case leaves an empty bundle on a LineScheduleFragment.
        Fragment fragment = new LineScheduleFragment();
        Bundle b = new Bundle();
        switch (Integer.parseInt(type)) {
            case 1:
                b = buildArguments(code, R.drawable.irizar3, R.drawable.ic_orari_bus, true, true, false);
                break;
            case 2:
                // Only type 2 switches to TimetableFragment; every other type opens
                // LineScheduleFragment.
                fragment = new TimetableFragment();
                // falls through: uses the same arguments as type 3
            case 3:
                b = buildArguments(code, R.drawable.iv_orarifunicolari_trim, R.drawable.ic_orarifunicolari, false, false, false);
                break;
            case 4:
                b = buildArguments(code, R.drawable.iv_servizio_integrativo_trim, R.drawable.ic_orari_integrativi, true, true, false);
                break;
            case 5:
                b = buildArguments(code, R.drawable.iv_orari_volabus_trim, R.drawable.ic_orari_volabus, true, true, false);
                break;
            case 6:
                // Types 2, 3, 6 and 7 disable both the stop list and the route flags.
                b = buildArguments(code, R.drawable.iv_orari_navebus_trim, R.drawable.ic_orari_navebus, false, false, false);
                break;
            case 7:
                b = buildArguments(code, R.drawable.iv_orari_trenino_trim, R.drawable.ic_orari_trenino, false, false, false);
                break;
            case 8:
                // Type 8 is the only one that sets the taxibus flag.
                b = buildArguments(code, R.drawable.iv_servizio_integrativo_trim, R.drawable.ic_orari_integrativi, true, true, true);
                break;
        }
        fragment.setArguments(b);

        // Same navigation as onStopClick: replace the container, push onto the back stack, then
        // commit allowing state loss.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_searchview_results, container, false);

        TextView noResultTextView = view.findViewById(R.id.noResultTextView);
        LinearLayout barBus = view.findViewById(R.id.barBus);
        LinearLayout stopsBar = view.findViewById(R.id.stopsBar);

        busRecycler = view.findViewById(R.id.busRecyclerView);
        // Nested scrolling is off for both lists, so they do not pass nested scroll events to a
        // scrolling parent.
        busRecycler.setNestedScrollingEnabled(false);
        stopsRecycler = view.findViewById(R.id.stopsRecyclerView);
        stopsRecycler.setNestedScrollingEnabled(false);

        // aggiunge line divider alle liste
        if (getContext() != null) {
            busRecycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
            stopsRecycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }

        // The assignment inside the condition makes the search run once per fragment instance; a
        // rebuilt view finds arguments already set and reuses the lists.
        if (arguments == null && (arguments = getArguments()) != null) {
            try {
                // If the activity is missing, requireNonNull throws; that exception, like any
                // database error, is caught below and shown as an alert.
                DatabaseHelper db = ((GlobalVars) Objects.requireNonNull(getActivity()).getApplication()).getDatabaseHelper();
                // put returns null only for a new code, which is how duplicates are dropped across
                // all entries and the keyword pass; the stored value is always 1 and only presence
                // matters.
                Map<String, Integer> seenLineCodes = new HashMap<>();
                Map<String, Integer> seenStopCodes = new HashMap<>();
                // Set as soon as any entry uses the "linea" or "fermata" prefix, which turns off
                // the keyword fallback.
                boolean noKeywords = false;
                ArrayList<String> query = arguments.getStringArrayList("query");
                if (query != null) {
                    for (String q : query) {
                        // Lowercasing makes the prefix check case-insensitive.
                        q = q.toLowerCase();
                        DatabaseHelper.SearchResult result = new DatabaseHelper.SearchResult();
                        // matches needs the whole string to fit and at least one character after
                        // the prefix, so "linea 18" becomes "18" and searches only lines, while a
                        // bare "linea" goes to the general search.
                        if (q.matches("linea.+")) {
                            q = q.replaceAll("linea\\s+", "");
                            result.lines = db.searchLines(q);
                            noKeywords = true;
                        } else if (q.matches("fermata.+")) {
                            q = q.replaceAll("fermata\\s+", "");
                            result.stops = db.searchStops(q);
                            noKeywords = true;
                        } else {
                            // An entry with no prefix goes to the combined search, which can fill
                            // both lines and stops.
                            result = db.search(q);
                        }
                        // Either list may be null, because each prefixed branch fills only one of
                        // them.
                        if (result.lines != null)
                            for (Line line : result.lines) {
                                if (seenLineCodes.put(line.getCode(), 1) == null)
                                    lines.add(line);
                            }
                        if (result.stops != null)
                            for (Stop stop : result.stops) {
                                if (seenStopCodes.put(stop.getCode(), 1) == null)
                                    stops.add(stop);
                            }
                    }
                    // The fallback runs only when every entry had no prefix and no stop matched,
                    // even if some lines were found.
                    if (!noKeywords && stops.isEmpty()) {
                        // utilizza le keywords
                        KeywordExtractor k = new KeywordExtractor();
                        // Keywords are extracted from the whole query list, not from a single
                        // entry.
                        ArrayList<String> options = k.extractKeywords(query);
                        if (options != null) {
                            for (int i = 0; i < options.size(); i++) {
                                DatabaseHelper.SearchResult result = db.search(options.get(i));
                                // Hits go through the same seen-code maps, so anything already
                                // found above is not added again.
                                if (result != null) {
                                    for (Line l : result.lines) {
                                        if (seenLineCodes.put(l.getCode(), 1) == null)
                                            lines.add(l);
                                    }
                                    for (Stop s : result.stops) {
                                        if (seenStopCodes.put(s.getCode(), 1) == null)
                                            stops.add(s);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A failure shows its message in an alert; entries added before it are kept, and
                // the view setup below still runs.
                AppUtils.showAlert(getContext(), "", e.getMessage());
            }
        }
        // With nothing found, only the no-result text stays visible; otherwise that text is
        // hidden, each empty section's bar and list are hidden, and each non-empty list gets its
        // adapter.
        if (lines.isEmpty() && stops.isEmpty()) {
            stopsBar.setVisibility(View.GONE);
            barBus.setVisibility(View.GONE);
            busRecycler.setVisibility(View.GONE);
            stopsRecycler.setVisibility(View.GONE);
            noResultTextView.setText(R.string.no_result_query);
        } else if (stops.isEmpty()) {
            noResultTextView.setVisibility(View.GONE);
            stopsBar.setVisibility(View.GONE);
            stopsRecycler.setVisibility(View.GONE);
            setupLinesList();
        } else if (lines.isEmpty()) {
            noResultTextView.setVisibility(View.GONE);
            barBus.setVisibility(View.GONE);
            busRecycler.setVisibility(View.GONE);
            setupStopsList();
        } else {
            noResultTextView.setVisibility(View.GONE);
            setupLinesList();
            setupStopsList();
        }
        return view;
    }


}
