/*
 * Serves as the timetable menu: onCreate takes the analytics logger from the application object
 * and sets pan mode for the soft keyboard. onCreateView records the section title, wires the
 * search field to open SearchResultsFragment with the submitted query, and registers this fragment
 * as click listener for nine transport buttons. onClick maps the pressed button to a category
 * label and a destination fragment, logs the choice, then replaces fragmentContainer and adds to
 * the back stack. The transaction field is reused by both the search and the click paths.
 */
package app.timetable;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.Objects;

import app.amt.AnalyticsLogger;
import app.amt.AppUtils;
import app.assistive.SearchResultsFragment;

public class TimetableMenuFragment extends Fragment implements View.OnClickListener {
    /**
     * Each navigation path assigns a fresh transaction before using it, so nothing carries over
     * from one to the next.
     */
    private FragmentTransaction transaction;

    /**
     * Assigned in onCreate and read in onClick for every button press.
     */
    private AnalyticsLogger analytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            GlobalVars vars = ((GlobalVars) requireActivity().getApplication());
            analytics = vars.getAnalyticsLogger();
            // SOFT_INPUT_ADJUST_PAN pans the window to keep the focused field visible instead of
            // resizing the layout when the keyboard opens.
            Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (NullPointerException n) {
            Log.e("Orari", getString(R.string.nullPointerException));
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orari, container, false);
        try {
            GlobalVars vars = ((GlobalVars) requireActivity().getApplication());
            // Stores this section's menu title on the application object through setSectionTitle.
            vars.setSectionTitle(getString(R.string.menu_linee_e_orari));
        } catch (NullPointerException n) {
            Log.e("Orari", getString(R.string.nullPointerException));
            // On failure the inflated layout is returned without a search listener or button
            // listeners, so the menu does not respond.
            return view;
        }
        SearchView searchView = view.findViewById(R.id.search);
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String q) {
                ArrayList<String> queries = new ArrayList<>();
                queries.add(q);
                Bundle bundle = new Bundle();
                // The single query is wrapped in a one-element list under the "query" key.
                bundle.putStringArrayList("query", queries);
                Fragment fragment = new SearchResultsFragment();
                fragment.setArguments(bundle);
                if (getFragmentManager() != null) {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, fragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
                // Returning false tells SearchView the submit was not fully handled, so it also
                // performs its default action.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // nothing to do
                return false;
            }
        });
        // Hides the keyboard on every focus change of the query field, whether focus is gained or
        // lost.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        Button buttonBus = view.findViewById(R.id.bus);
        Button buttonMetro = view.findViewById(R.id.metro);
        Button buttonFunicolari = view.findViewById(R.id.funicolari);
        Button buttonAscensori = view.findViewById(R.id.ascensori);
        Button buttonNavebus = view.findViewById(R.id.navebus);
        Button buttonAirportBus = view.findViewById(R.id.aeroporto);
        Button buttonProvinciale = view.findViewById(R.id.provinciale);
        Button buttonTreno = view.findViewById(R.id.treno);
        Button buttonIntegrativi = view.findViewById(R.id.integrativi);
        searchView.setFocusable(false);
        buttonBus.setOnClickListener(this);
        buttonMetro.setOnClickListener(this);
        buttonFunicolari.setOnClickListener(this);
        buttonAscensori.setOnClickListener(this);
        buttonNavebus.setOnClickListener(this);
        buttonAirportBus.setOnClickListener(this);
        buttonProvinciale.setOnClickListener(this);
        buttonTreno.setOnClickListener(this);
        buttonIntegrativi.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        Fragment f = null;
        // Stays empty only for an id outside the switch, so that click is logged with "".
        String category = "";
        switch (view.getId()) {
            case R.id.treno:
                category = "FGC";
                // Arguments carry the line id, header and icon drawables and three flags; this
                // entry differs from navebus by its second flag being true.
                Bundle treno = AppUtils.createLineArguments("FGC-00", R.drawable.iv_orari_trenino_trim, R.drawable.ic_orari_trenino, false, true, false);
                f = new LineScheduleFragment();
                f.setArguments(treno);
                break;
            case R.id.metro:
                category = "Metro";
                f = new TimetableFragment();
                break;
            case R.id.funicolari:
                category = "Funicolari";
                f = new FunicularTimetableFragment();
                break;
            case R.id.ascensori:
                category = "Ascensori";
                f = new ElevatorScheduleFragment();
                break;
            case R.id.navebus:
                category = "Navebus";
                Bundle navebusBundle = AppUtils.createLineArguments("NVB-00", R.drawable.iv_orari_navebus_trim, R.drawable.ic_orari_navebus, false, false, false);
                f = new LineScheduleFragment();
                f.setArguments(navebusBundle);
                break;
            case R.id.provinciale:
                category = "Provinciale";
                f = new ProvincialTimetableFragment();
                break;
            case R.id.aeroporto:
                category = "Aeroporto";
                f = new AirportScheduleFragment();
                break;
            case R.id.integrativi:
                category = "Altri";
                f = new OtherServicesFragment();
                break;
            case R.id.bus:
                category = "Bus";
                f = new BusTimetableFragment();
                break;
        }
        // Logged before navigating, for every click including an unmatched id, which is logged
        // with an empty category.
        analytics.logSelectContent(category, "Orari");
        // An id outside the switch leaves f null, so the click is logged but opens no screen.
        if (f != null && getFragmentManager() != null) {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, f);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }
}
