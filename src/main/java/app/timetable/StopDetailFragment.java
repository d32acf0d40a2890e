/*
 * Shows one transit stop: its name, address, a favorite toggle, a static map marker, a grid of the
 * lines that serve it and a list of arrivals fetched by stop code. onCreateView reads the stop id
 * from the arguments and loads the stop through DatabaseHelper. It then sets up the map through
 * getMapAsync and setupMap, wires the favorite toggle, starts loadTransits and builds the grid
 * with showLines. The fetch callback fills transits and calls showTransits, and swipe-to-refresh
 * reruns the fetch through refresh. Tapping a line cell opens its schedule through openLine, and
 * an unknown id leads to a dialog whose confirmation removes the stop from favorites and leaves
 * the screen.
 */
package app.timetable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.like.LikeButton;
import com.like.OnLikeListener;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import app.amt.AnalyticsLogger;
import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.amt.PassagesFetcher;
import app.amt.TransitCallback;
import app.transit.Line;
import app.transit.Arrival;
import app.transit.Stop;
import app.ui.TransitAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class StopDetailFragment extends Fragment {
    private SwipeRefreshLayout refreshLayout;
    private GoogleMap map;
    private MapView mapView;
    private RecyclerView transitList;
    private TextView dateText;
    private ProgressBar progressBar;
    /**
     * Replaced with a new empty list by loadTransits before each fetch, filled by the fetch
     * callback and then read by showTransits.
     */
    private ArrayList<Arrival> transits;
    private String stopId;
    /**
     * Set from the stop before getMapAsync so setupMap, which runs in the map callback, can place
     * the marker; when null, no marker is drawn and an error is logged instead.
     */
    private LatLng position;
    /**
     * Starts as an empty Stop, so refresh and the analytics call in onCreateView have an object
     * when no arguments were passed; otherwise it is replaced by the database lookup.
     */
    private Stop stop = new Stop();
    private TableLayout lineTable;
    /**
     * Reassigned with a fresh helper by showLines and loadFavorites; openLine uses whichever
     * instance was stored last.
     */
    private DatabaseHelper db = new DatabaseHelper(getContext());
    private TextView emptyText;

    /**
     * Looks up display names for the stop's line ids and appends them to lineTable, four cells per
     * row, each clickable to open that line's schedule. If the lookup throws, an alert is shown
     * and no rows are added.
     */
    private void showLines() {
        if (getContext() == null) return;
        db = new DatabaseHelper(getContext());
        final DatabaseHelper.IdName[] lines;
        try {
            lines = db.getLineNames(stop.getLines());
        } catch (Exception e) {
            AppUtils.showAlert(getContext(), "", e.getMessage());
            return;
        }
        // Holds each line's cell at the same index as in lines, so the click handler can compare
        // the clicked view with the cell for its index.
        TextView[] vettTextView = new TextView[lines.length];

        int count = 0;
        // ceil(n/4) rows are built: 9 lines give 3 rows of 4, the last holding one line and three
        // filler cells. With no lines, no row is added.
        for (int i = 0; i < Math.ceil(lines.length / 4.0); i++) {
            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < 4; j++) {
                final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 10, 10, 10);
                if (count < lines.length) {
                    // Copied to a final local because the click lambda needs an effectively final
                    // value, while count keeps advancing.
                    final int index = count;
                    TextView textViewLinea = new TextView(getContext());
                    textViewLinea.setLayoutParams(layoutParams);
                    textViewLinea.setText(lines[index].name);
                    textViewLinea.setTextSize(16);
                    textViewLinea.setTextColor(getResources().getColor(R.color.TomAMT));
                    textViewLinea.setGravity(Gravity.CENTER);
                    textViewLinea.setBackgroundResource(R.drawable.layout_dettaglio_linee);
                    vettTextView[count] = textViewLinea;

                    vettTextView[count].setOnClickListener(view -> openLine(vettTextView, index, lines, view));
                    tableRow.addView(textViewLinea);
                    count++;
                } else {
                    // Filler cells pad the last row out to four cells so the grid keeps its column
                    // layout.
                    final TextView tvSpazioVuoto = new TextView(getContext());
                    tvSpazioVuoto.setLayoutParams(layoutParams);
                    tvSpazioVuoto.setBackgroundResource(R.drawable.layout_dettaglio_linee_fake);
                    tableRow.addView(tvSpazioVuoto);
                }
            }
            lineTable.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Called from the fetch callback once transits is filled. It hides the spinner, shows the
     * no-arrivals message when the list is empty, attaches a new adapter over transits and stops
     * the swipe spinner.
     */
    private void showTransits() {
        if (getContext()==null) return;
        if (!transits.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.nessun_transito);
            transitList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        transitList.setVisibility(View.VISIBLE);
        transitList.setLayoutManager(new LinearLayoutManager(getContext()));
        TransitAdapter adapter = new TransitAdapter(getContext(), transits);
        transitList.setAdapter(adapter);

        refreshLayout.setRefreshing(false);
    }

    /**
     * Returns the favorite stops, or null after showing an alert if the query throws; the caller's
     * loop checks for null before reading it.
     */
    private List<Stop> loadFavorites() {
        db = new DatabaseHelper(getContext());
        List<Stop> favoriteStops = null;
        try {
            favoriteStops = db.getFavoriteStops();
        } catch (Exception e) {
            AppUtils.showAlert(getContext(), "", e.getMessage());
        }
        return favoriteStops;
    }

    /**
     * Requests the arrivals for the stop's code and routes the outcome to the views: an error
     * shows the parse-error message, and a received list is filtered and handed to showTransits.
     */
    private void loadTransits(@NonNull Stop stop) {
        // Unmonitored stops are never queried; the not-monitored message replaces the list and the
        // swipe spinner is stopped.
        if (!stop.isMonitored() && getContext() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.fermata_non_monitorata);
            transitList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            return;
        }

        final PassagesFetcher fetcher = new PassagesFetcher(getContext());
        // A refresh starts from an empty list here rather than adding to the results of the
        // previous fetch.
        transits = new ArrayList<>();

        fetcher.fetchPassages(stop.getCode(), new TransitCallback() {
            @Override
            public void onError(String alert) {
                // getContext() is null once the fragment is detached, so a callback that arrives
                // late returns without touching the views.
                if (getContext() == null) return;
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.parse_error);
                transitList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onListReceived(List<Object> passages) {
                // A null list is ignored entirely, so neither the list nor the spinner is updated
                // in that case.
                if (getContext()==null || passages == null) return;

                for (int i = 0; i < passages.size(); i++) {
                    // Every element is cast to Arrival; null entries are skipped.
                    Arrival arrival = (Arrival) passages.get(i);
                    if (arrival != null) transits.add(arrival);
                }

                showTransits();
            }
        });
    }

    /**
     * Proceeds only when the clicked view's id matches the stored cell's id. It loads the line and
     * picks the header image, the icon and three flags for LineScheduleFragment, then replaces the
     * current fragment and keeps this one on the back stack. Branches are checked in order, "7",
     * "6", "5", then any code containing "I", with everything else getting the bus defaults. For
     * example, a line in category "5" whose code contains "I" takes the "5" branch.
     */
    private void openLine(TextView[] textViews, int index, DatabaseHelper.IdName[] lines, View view) {
        if (textViews[index].getId() == view.getId()) {
            final Line line;
            try {
                line = db.getLine(lines[index].id);
            } catch (Exception e) {
                AppUtils.showAlert(getContext(), "", e.getMessage());
                return;
            }
            final Bundle bundle;
            if (line.getCategory().equals("7")) {
                bundle = AppUtils.createLineArguments(line.getCode(), R.drawable.iv_orari_trenino_trim, R.drawable.ic_orari_trenino, false, true, false);
            } else if (line.getCategory().equals("6")) {
                bundle = AppUtils.createLineArguments(line.getCode(), R.drawable.iv_orari_navebus_trim, R.drawable.ic_orari_navebus, false, false, false);
            } else if (line.getCategory().equals("5")) {
                bundle = AppUtils.createLineArguments(line.getCode(), R.drawable.iv_orari_volabus_trim, R.drawable.ic_orari_volabus, true, true, false);
            } else if (line.getCode().contains("I")){
                bundle = AppUtils.createLineArguments(line.getCode(), R.drawable.iv_servizio_integrativo_trim, R.drawable.ic_orari_integrativi, true, true, true);
                // Among lines whose code contains "I", category "8" additionally sets the taxibus
                // flag in the arguments.
                if (line.getCategory().equals("8")) bundle.putBoolean("taxibus", true);
            } else {
                bundle = AppUtils.createLineArguments(line.getCode(), R.drawable.irizar3, R.drawable.ic_orari_bus, true, true, true);
            }
            final Fragment myFragment = new LineScheduleFragment();
            myFragment.setArguments(bundle);
            if (getFragmentManager()!=null) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragmentContainer, myFragment);
                ft.addToBackStack(null);
                // commitAllowingStateLoss lets the transaction run even after the activity's state
                // has been saved, at the cost of the change being lost if that state is later
                // restored.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Runs when the invalid-stop dialog is confirmed. It drops the id from the favorites, ignoring
     * any failure, closes the dialog and pops the back stack to leave this screen.
     */
    private void onNotFoundConfirmed(DialogInterface dialog, int whichButton) {
        try {
            final DatabaseHelper idb = new DatabaseHelper(getContext());
            idb.removeFavoriteStop(stopId);
        } catch (Exception e) {
            // ignored
        }
        dialog.dismiss();
        if (getActivity()!=null) getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Map callback from getMapAsync. It disables all gestures and the toolbar so the map serves as
     * a static preview, then adds the stop marker and centers on it at zoom 16.
     */
    private void setupMap(GoogleMap googleMap) {
        map = googleMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        if (position != null) {
            map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f));
        } else {
            if (getContext()!=null) new AnalyticsLogger(getContext()).logError("Fermata "+stopId+" senza posizione");
        }
    }

    /**
     * Swipe-to-refresh handler: it refetches the arrivals for the current stop and stamps dateText
     * with the current time in the same format used by onCreateView.
     */
    private void refresh() {
        loadTransits(stop);
        dateText.setText(getString(R.string.data_del_sistema, new SimpleDateFormat("dd/MM/yyyy   HH:mm", Locale.getDefault()).format(new Date())));
    }

    /**
     * Builds the views, starts the map, then, when arguments are present, loads the stop and fills
     * the header, the favorite state, the map, the arrivals and the lines. On a database error or
     * an unknown id it returns the view early with only the header date and icon set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dettaglifermata, container, false);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mapView = rootView.findViewById(R.id.map);
        ImageView icon = rootView.findViewById(R.id.iconBar);
        TextView tv_nome = rootView.findViewById(R.id.nome);
        TextView textViewAddress = rootView.findViewById(R.id.direzione);
        LikeButton buttonAddRemoveFavorite = rootView.findViewById(R.id.addPreferiti);
        buttonAddRemoveFavorite.setEnabled(true);
        final DatabaseHelper db;

        transitList = rootView.findViewById(R.id.recyclerView);
        transitList.setNestedScrollingEnabled(false);
        dateText = rootView.findViewById(R.id.data);
        lineTable = rootView.findViewById(R.id.linearLayoutTVLinee);
        progressBar = rootView.findViewById(R.id.progresTransiti);
        emptyText = rootView.findViewById(R.id.noNews);

        // A MapView must receive lifecycle calls from its host; it is created and resumed here
        // with the fragment's view, and onResume, onPause and onDestroyView forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // MapsInitializer must run before BitmapDescriptorFactory can build the marker icon in
        // setupMap. Any failure, including a missing activity, is printed and the screen
        // continues.
        try {
            MapsInitializer.initialize(Objects.requireNonNull(getActivity()).getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        dateText.setText(getString(R.string.data_del_sistema, new SimpleDateFormat("dd/MM/yyyy   HH:mm", Locale.getDefault()).format(new Date())));
        icon.setImageResource(R.drawable.ic_fermate);

        // The caller passes the stop id under "id". Without arguments, only the refresh listener
        // and the analytics call run, both using the default empty Stop.
        Bundle extras = getArguments();
        if (extras != null) {
            stopId = extras.getString("id");
            db = new DatabaseHelper(getContext());
            try {
                stop = db.getStop(stopId);
            } catch (Exception e) {
                AppUtils.showAlert(getContext(), "", e.getMessage());
                return rootView;
            }

            // getStop returning null means the id is unknown: the error is logged, a dialog
            // explains it, and the rest of the screen is left unfilled.
            if (stop == null) {
                if (getContext() != null) {
                    new AnalyticsLogger(getContext()).logError("Cercata fermata " + stopId + " non valida");
                    new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_fermata_non_valida)).setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> onNotFoundConfirmed(dialog, whichButton)).show();
                }
                return rootView;
            }
            final List<Stop> favoriteStops = loadFavorites();
            tv_nome.setText(getString(R.string.xml_start_end, stopId, stop.getName()));

            if (stop.getAddress() != null && !stop.getAddress().isEmpty()) {
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(stop.getAddress());
            }

            // The heart starts liked only when a favorite's code equals stopId; with a null list
            // the loop body never runs and it stays unliked.
            for (int i = 0; favoriteStops != null && i < favoriteStops.size(); i++) {
                if (favoriteStops.get(i).getCode().equals(stopId)) {
                    buttonAddRemoveFavorite.setLiked(true);
                    break;
                }
            }

            position = stop.getLocation();
            mapView.getMapAsync(this::setupMap);

            buttonAddRemoveFavorite.setOnLikeListener(new OnLikeListener() {
                // One helper serves both callbacks; when a write throws, an alert is shown and the
                // confirmation toast is skipped.
                final DatabaseHelper database = new DatabaseHelper(getContext());

                @Override
                public void liked(LikeButton likeButton) {
                    try {
                        database.addFavoriteStop(stopId);
                    } catch (Exception e) {
                        AppUtils.showAlert(getContext(), "", e.getMessage());
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.aggiunto_preferiti, Toast.LENGTH_LONG).show();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    try {
                        database.removeFavoriteStop(stopId);
                    } catch (Exception e) {
                        AppUtils.showAlert(getContext(), "", e.getMessage());
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.rimosso_preferiti, Toast.LENGTH_LONG).show();
                }
            });

            // Arrivals are requested before the line grid is built, and their results reach the
            // views through the fetch callback.
            loadTransits(stop);
            showLines();
        }
        // Registered even without arguments, in which case a refresh fetches for the default empty
        // Stop.
        refreshLayout.setOnRefreshListener(this::refresh);

        // With no arguments, the code logged here is that of the default empty Stop.
        if (getActivity()!=null) ((GlobalVars) getActivity().getApplication()).getAnalyticsLogger().logStopSelected(stop.getCode());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the MapView, which pauses and resumes along with the fragment
        // after its initial resume in onCreateView.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before super.onPause, the reverse of the order used in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed with the view rather than the fragment, since a fragment kept
        // on the back stack loses its view while the instance stays alive.
        mapView.onDestroy();
        super.onDestroyView();
    }
}
