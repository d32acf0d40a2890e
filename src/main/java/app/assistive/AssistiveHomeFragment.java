/*
 * Runs the assistive home screen: a text search box, a voice search button, buttons that open
 * timetables, routes, tickets and favourites, and a list of stops near the device. Building the
 * view starts the location chain: checkLocationPermission, then requestLocationSettings, then
 * startLocationUpdates, whose single-shot callback stores the fix in GlobalVars and fills the list
 * through handleLocation and loadNearbyStops. A refused permission or declined settings dialog
 * stores a city-centre position that loads no stops. Each of the five buttons goes through
 * onClick, which may first ask for assistive-mode consent before openFeature swaps the fragment
 * container.
 */
package app.assistive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;

import stops.ui.StopArrayAdapter;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.ila.TicketPurchaseFragment;

import app.timetable.TimetableMenuFragment;

import app.amt.AppUtils;
import app.amt.AnalyticsLogger;
import app.amt.DatabaseHelper;

import app.transit.Stop;

public class AssistiveHomeFragment extends Fragment implements View.OnClickListener{

    // Global vars
    private Context context;
    /**
     * Both are set in onCreateView before checkLocationPermission runs, and the dialogs and
     * permission requests that follow use them.
     */
    private Activity activity;
    /**
     * Reused for every container swap; each commit allows state loss, so a swap after the state is
     * saved is not refused.
     */
    private FragmentTransaction transaction;
    private AnalyticsLogger analytics;
    /**
     * Set in onClick and read by the consent dialog handlers, so those handlers rely on onClick
     * having run first.
     */
    private SharedPreferences.Editor prefsEditor;

    // Database
    private GlobalVars globalVars;
    /**
     * Stays null, like the other GlobalVars services, if onCreate caught a NullPointerException.
     */
    private DatabaseHelper stopsDatabase = null;

    // GPS
    private final LatLng genovaCenter = new LatLng(44.40718911,8.93407648);

    // Layout
    private ListView stopsList;
    /**
     * Its text is set only once a non-empty nearby list has loaded.
     */
    private TextView nearbyStopsTitle;

    // Location
    private FusedLocationProviderClient locationClient;
    /**
     * Non-null while updates are requested; requestLocationSettings does nothing while it is set,
     * and onPause and the first usable fix clear it.
     */
    private LocationCallback locationCallback;

    // Search
    private ArrayList<String> searchQueries = new ArrayList<>();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the context field, which is only assigned in onCreateView.
        Context context = Objects.requireNonNull(getContext());

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            // A missing activity throws here, which leaves globalVars, stopsDatabase and analytics
            // null.
            globalVars = (GlobalVars) Objects.requireNonNull(getActivity()).getApplication();
            stopsDatabase = globalVars.getDatabaseHelper();
            analytics = globalVars.getAnalyticsLogger();
        }
        catch (NullPointerException e) {
            Log.e("Assistive", getString(R.string.nullPointerExceptionAssistive));
        }

    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_assistivo, container, false);
        try {

            // If onCreate left globalVars null, this throws, and the bare layout is returned with
            // no listeners and no location lookup.
            globalVars.setSectionTitle(getString(R.string.menu_funzioni_assistive));
            context = getContext();
            activity = getActivity();

        }
        catch (NullPointerException e) {
            Log.e("Assistive", getString(R.string.nullPointerException));
            return view;
        }

        final SearchView search = view.findViewById(R.id.search);
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener (new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each text search carries its own query alone.
                searchQueries.clear();
                searchQueries.add(query);

                Bundle mQuery = new Bundle();
                // The list goes under the key "query"; text search puts one entry here, while
                // voice search puts every recognizer candidate.
                mQuery.putStringArrayList("query", searchQueries);

                Fragment fragment = new SearchResultsFragment();
                fragment.setArguments(mQuery);

                // When the fragment has no fragment manager, the submit opens nothing.
                if (getFragmentManager() != null) {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, fragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
                // Returning false leaves the submit to SearchView's own default handling after the
                // results screen is queued.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        } );
        search.setFocusable(false);

        Button voiceSearchButton = view.findViewById(R.id.microfono);
        voiceSearchButton.setOnClickListener(this);

        Button orari = view.findViewById(R.id.orari);
        orari.setOnClickListener(this);

        Button percorsi = view.findViewById(R.id.percorsi);
        percorsi.setOnClickListener(this);

        Button biglietti = view.findViewById(R.id.biglietti);
        biglietti.setOnClickListener(this);

        Button preferiti = view.findViewById(R.id.preferiti);
        preferiti.setOnClickListener(this);

        stopsList = view.findViewById(R.id.listViewFermate);
        nearbyStopsTitle = view.findViewById(R.id.txtFermateVicine);

        // Runs on every view creation, so each return to this screen asks for a fresh position
        // unless updates are still active.
        checkLocationPermission();

        return view;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These must match the codes used by resolveLocationSettings (10) and startVoiceSearch
        // (0).
        final int REQUEST_GPS_LOCATION = 10;
        final int RECOGNIZE_SPEECH_ACTIVITY = 0;

        // When the user declines to enable location services, the centre of Genoa is stored as the
        // position and the refusal is recorded.
        if (requestCode == REQUEST_GPS_LOCATION && resultCode == Activity.RESULT_CANCELED) {

            // The provider name "FakeProvider" makes handleLocation skip this position, so no
            // nearby stops load from it.
            Location fakeLocation = new Location("FakeProvider");
            fakeLocation.setLongitude(genovaCenter.longitude);
            fakeLocation.setLatitude(genovaCenter.latitude);

            Date fakeTime = new Date();
            fakeLocation.setTime(fakeTime.getTime());
            globalVars.setLastLocation(fakeLocation);

            handleLocation(fakeLocation);

            globalVars.setLocationRefused(true);
        }
        if (requestCode == RECOGNIZE_SPEECH_ACTIVITY && resultCode == Activity.RESULT_OK) {

            // The field is replaced by the recognizer's candidate phrases; text search clears and
            // reuses this same field.
            searchQueries = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            Bundle mQuery = new Bundle();
            mQuery.putStringArrayList("query", searchQueries);

            Fragment fragment = new SearchResultsFragment();
            fragment.setArguments(mQuery);

            if (getFragmentManager() != null) {
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // A missing activity throws here and is only logged, so the click opens nothing.
            SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("it.genova.amt.app", Activity.MODE_PRIVATE);

            prefsEditor = prefs.edit();

            final boolean isAssistive = prefs.getBoolean("ASSISTIVE", false);
            final boolean assistiveAnswered = globalVars.isAssistiveAnswered();

            // The consent dialog appears only when the assistive preference is off and the
            // app-wide answered flag is not set; both answers set that flag.
            if (isAssistive || assistiveAnswered) {

                openFeature(view);

            } else {

                // Mostra il dialog per la richiesta per l'accesso alla modalita' assistiva al primo avvio

                AlertDialog.Builder ad = new AlertDialog.Builder (context);
                // The dialog captures the clicked view so that either answer can go on to open the
                // same feature.
                AlertDialog toShow = ad.create();
                toShow.setTitle (R.string.titolo_dialog_assistive);
                toShow.setMessage (getString(R.string.testo_dialog_assistive));
                toShow.setButton (DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> onAssistiveAccepted(view, dialog, which));
                toShow.setButton (DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), (dialog, which) -> onAssistiveDeclined(view, dialog, which));
                toShow.show();
            }
        }
        catch (NullPointerException e) {
            Log.e("Assistive", getString(R.string.nullPointerExceptionAssistive));
        }

    }

    @Override
    public void onPause () {

        super.onPause();
        // Stopping updates on pause and clearing the field lets requestLocationSettings start a
        // new request when the view is built again.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Must equal the code used in checkLocationPermission and requestLocationPermission.
        final int REQUEST_PERMISSION_LOCATION = 1;

        // An empty result array, as from an interrupted request, counts as a denial and takes the
        // fallback branch.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Controlla se la risposta e' stata affermativa
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Handle dei permessi negati <> GPS FAKE
                Location fakeLocation = new Location("FakeProvider");
                fakeLocation.setLongitude(genovaCenter.longitude);
                fakeLocation.setLatitude(genovaCenter.latitude);

                Date fakeTime = new Date();
                fakeLocation.setTime(fakeTime.getTime());
                globalVars.setLastLocation(fakeLocation);

                globalVars.setLocationRefused(true);

                handleLocation(fakeLocation);
            } else {
                // Granting clears any earlier refusal and goes on to the settings check.
                globalVars.setLocationRefused(false);
                requestLocationSettings();
            }
        }

    }

    private void openFeature(View view) {
        // A view id outside the switch leaves fragment null and featureName empty, and the empty
        // name is still logged.
        Fragment fragment = null;
        String featureName = "";
        switch (view.getId()) {
            case R.id.microfono:
                // Voice search opens no fragment here; its results come back through
                // onActivityResult with code 0.
                startVoiceSearch();
                featureName = "RicercaVocale";
                break;
            case R.id.orari:
                fragment = new TimetableMenuFragment();
                featureName = "Orari";
                break;
            case R.id.percorsi:
                fragment = new RoutePlannerFragment();
                featureName = "Percorsi";
                break;
            case R.id.biglietti:
                fragment = new TicketPurchaseFragment();
                featureName = "Biglietti";
                break;
            case R.id.preferiti:
                fragment = new FavoritesFragment();
                featureName = "Preferiti";
                break;
            case R.id.map_dintorni:
                fragment = new NearbyMapFragment();
                featureName = "Dintorni";
                break;
        }
        // Logged before any navigation, for voice search as well.
        analytics.logSelectContent(featureName, "Assistive");
        if (fragment != null) {
            if (getFragmentManager()!= null) {
                globalVars.setHasLocationPermission(true);
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Finds stops in a box about 500 m across, centred on the position. The latitude half-size
     * 0.00225000225000225 equals offset / 111111, taking one degree of latitude as about 111111 m.
     * The longitude half-size is widened by dividing by cos(latitude), because a degree of
     * longitude gets shorter away from the equator.
     */
    private void loadNearbyStops(Location currentLocation) {
        final int offset = 250;

        double myLat = currentLocation.getLatitude();
        double myLon = currentLocation.getLongitude();
        double latitudeCosine = Math.cos(Math.toRadians(myLat));


        // Example: at latitude 44.4, cos ≈ 0.7145, so diff = 250 / (111111 × 0.7145) ≈ 250 / 79389
        // ≈ 0.00315 degrees.
        double diff = offset / (111111.0 * latitudeCosine);

        try{
            // Both corners use the same latitude offset in opposite directions, so the box is
            // symmetric about the position.
            LatLng boundMax = new LatLng(myLat + 0.00225000225000225, myLon+diff);
            LatLng boundMin = new LatLng(myLat - 0.00225000225000225, myLon-diff);
            LatLngBounds bound = new LatLngBounds( boundMin,boundMax);

            List<Stop> fermateListModel = stopsDatabase.getStopsInBounds(bound);
            StopArrayAdapter stopsAdapter = new StopArrayAdapter(fermateListModel, getContext(), true);
            // An empty result leaves any earlier list and title in place.
            if (!fermateListModel.isEmpty())
            {
                stopsList.setAdapter(stopsAdapter);
                // The adapter is handed to the static handler so that a tap opens the detail for
                // that row's stop.
                stopsList.setOnItemClickListener((parent, view, position, id) -> onStopClicked(stopsAdapter, parent, view, position, id));

                nearbyStopsTitle.setText(getString(R.string.fermate_vicine));
            }
        }
        catch(Exception e) {
            // Any failure in the query or the adapter is shown as an alert carrying the exception
            // message.
            AppUtils.showAlert(context, "", e.getMessage());
        }
    }

    /**
     * Asks for high-accuracy updates every 2000 ms, filtered to moves of at least 500 m and
     * expiring 50000 ms after the request. The callback removes itself after its first usable fix
     * in any case.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(500);
        locationRequest.setExpirationDuration(50000);

        return locationRequest;
    }

    @SuppressLint("MissingPermission")
    private void handleLocation(final Location location) {

        if (location != null) {
            // Skips null and the fallback positions built in onActivityResult and
            // onRequestPermissionsResult, which carry the provider name "FakeProvider".
            if (location.getProvider().compareTo("FakeProvider") != 0) {
                loadNearbyStops(location);
            }
        }

    }

    private void checkLocationPermission() {
        final int REQUEST_PERMISSION_LOCATION = 1;

        // With permission granted, this goes straight to the settings check. Otherwise it either
        // shows an explanation first or asks directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            requestLocationSettings();

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.gps_permission_explanation));
                // The dialog has only a yes button, so dismissing it in any other way skips the
                // request.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), this::requestLocationPermission);
                alertDialog.show();

            } else {

                // Request code 1 must match the one checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);

            }
        }
    }

    private void startVoiceSearch() {
        if (getActivity() == null) return;
        try {
            Intent recognitionIntent;
            recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model asks the recognizer for general speech rather than web-search
            // phrasing.
            recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 0 matches RECOGNIZE_SPEECH_ACTIVITY in onActivityResult; the request is
            // started on the host activity.
            getActivity().startActivityForResult(recognitionIntent, 0);
        }
        catch (ActivityNotFoundException voiceSearchUnavailable) {
            // With no speech recognizer installed, the store listing for a voice search app opens
            // instead.
            Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW);
            intentGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentGooglePlay.setData(Uri.parse("market://details?id=com.google.android.voicesearch"));
            startActivity(intentGooglePlay);
        }
    }

    private void requestLocationPermission(final DialogInterface dialog, final int which) {
        final int REQUEST_PERMISSION_LOCATION = 1;

        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);

    }

    /**
     * Registers a callback that takes the first usable fix, checks it against two coordinate
     * boxes, then unregisters itself.
     */
    private void startLocationUpdates(final LocationRequest locationRequest, @SuppressWarnings("unused") final LocationSettingsResponse locationSettingsResponse) {

        // Start location update request
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult (LocationResult locationResult) {

                // A null result shows the no-GPS toast and keeps the callback registered for later
                // fixes.
                if (locationResult == null) {
                    Toast.makeText(getContext(), R.string.no_GPS, Toast.LENGTH_LONG).show();
                    return;
                }

                Location currentLocation = locationResult.getLastLocation();

                // Example: latitude 45.0 is above 44.73, outside the outer box, so it gets the
                // out-of-province toast. Latitude 44.3 and longitude 9.2 lie inside the outer box
                // (44.19–44.73, 8.58–9.51) but below 44.378583, so they fall outside the inner box
                // (44.378583–44.51514, 8.715098–9.063837).
                if (currentLocation != null) {
                    // Controllo che le coordinate siano nella provincia di Genova
                    if ((currentLocation.getLatitude() > 44.73 || currentLocation.getLatitude() < 44.19) ||
                            (currentLocation.getLongitude() > 9.51 || currentLocation.getLongitude() < 8.58)) {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.posizione_fuori_provincia, Toast.LENGTH_LONG).show();
                        // The nulled position is still written to GlobalVars below and still ends
                        // the updates; handleLocation ignores it.
                        currentLocation = null;
                    } else if ((currentLocation.getLatitude() > 44.51514 || currentLocation.getLatitude() < 44.378583) ||
                            (currentLocation.getLongitude() > 9.063837 || currentLocation.getLongitude() < 8.715098)) {
                        // Controllo che le coordinate siano nel comune di Genova
                        // A position inside the province but outside the city box only triggers a
                        // warning and is still used.
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.posizione_fuori_comune, Toast.LENGTH_LONG).show();
                    }

                    // Skipped when the fragment is detached, since loadNearbyStops needs an
                    // attached fragment for getString.
                    if (getActivity() != null) {
                        globalVars.setCurrentLocation(currentLocation);
                        globalVars.setLastLocation(currentLocation);
                        handleLocation(currentLocation);
                    }

                    // Removing the callback after one fix makes each request single-shot and lets
                    // a later requestLocationSettings start anew.
                    if (locationCallback != null) {
                        locationClient.removeLocationUpdates(locationCallback);
                        locationCallback = null;
                    }
                }
            }

        };

        // A null looper delivers the callback on the calling thread's looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

    }

    /**
     * Only a ResolvableApiException starts the system dialog to turn on location, using code 10,
     * which onActivityResult handles. Any other failure, or a failed launch, leaves the screen
     * with no position.
     */
    private void resolveLocationSettings(final Exception error) {
        final int REQUEST_GPS_LOCATION = 10;

        if (error instanceof ResolvableApiException) {
            try {
                ResolvableApiException resolvable = (ResolvableApiException) error;
                if (getActivity()!=null)
                    resolvable.startResolutionForResult(getActivity(), REQUEST_GPS_LOCATION);
            } catch (IntentSender.SendIntentException sendEx) {
            }
        }

    }

    /**
     * Clears the whole back stack, puts a fresh AssistiveHomeFragment in the container, then opens
     * the feature on top. popBackStack is queued and the later commits run after it in order, so
     * the pop happens before the new screens are added.
     */
    private void onAssistiveAccepted(final View view, final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
        prefsEditor.putBoolean("ASSISTIVE", true).apply();
        globalVars.setAssistiveAnswered(true);
        dialog.dismiss();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, new AssistiveHomeFragment()).addToBackStack(null).commitAllowingStateLoss();
        openFeature(view);
    }

    /**
     * A decline stores false yet still opens the feature that was clicked.
     */
    private void onAssistiveDeclined(final View view, final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
        prefsEditor.putBoolean("ASSISTIVE", false).apply();
        globalVars.setAssistiveAnswered(true);
        dialog.dismiss();
        openFeature(view);
    }

    /**
     * Static, so the click listener holds the adapter rather than this fragment.
     */
    private static void onStopClicked(final StopArrayAdapter adapter, @SuppressWarnings("unused") final AdapterView parent, @SuppressWarnings("unused") final View view, final int position, @SuppressWarnings("unused") final long id) {
        adapter.openStopDetail(position);
    }

    @SuppressLint("MissingPermission")
    private void requestLocationSettings() {
        // Prevents a second update request while one is still active.
        if (locationCallback != null) return;

        LocationRequest locationRequest = createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(context)
                .checkLocationSettings(builder.build());

        locationSettingsResponseTask.addOnSuccessListener(locationSettingsResponse -> startLocationUpdates(locationRequest, locationSettingsResponse));

        // The failure listener is scoped to the activity, so it is dropped when the activity
        // stops; the success listener has no such scope.
        locationSettingsResponseTask.addOnFailureListener(activity, exception -> resolveLocationSettings(exception));

    }

}
