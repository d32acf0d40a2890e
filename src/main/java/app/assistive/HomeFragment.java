/*
 * Builds a home screen with a stop map around the user's position, a short news list, a
 * service-status list, a general notice banner and buttons that each put another screen into
 * fragmentContainer. On every resume getMapAsync leads to onMapReady, which either reuses a recent
 * stored location or starts the permission, settings check and one-shot location request chain.
 * Each accepted location passes through onLocationUpdated, which moves the camera and lets
 * showStopsInView draw stop markers once the camera settles. The persisted "user rejecting
 * position" flag in the data store and the last and current locations kept in GlobalVars are
 * shared state read by onCreateView, onMapReady, refresh and startLocation. News and status arrive
 * through asynchronous callbacks that fill the list fields and then rebuild their adapters, and
 * typed and spoken searches both hand SearchResultsFragment a list of strings under "query".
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
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import app.news.NewsAdapter;
import app.amt.AnalyticsLogger;
import app.amt.AppPreferences;
import app.amt.AppUtils;
import app.amt.DatabaseHelper;
import app.amt.NewsClient;
import app.amt.ServiceStatusClient;
import app.amt.TransitCallback;
import app.fragments.NewsDetailFragment;
import app.fragments.NewsFragment;
import app.ila.TicketPurchaseFragment;
import app.lines.LineStatusAdapter;
import app.timetable.StopDetailFragment;
import app.timetable.TimetableMenuFragment;
import app.transit.NewsItem;
import app.transit.ServiceStatus;
import app.transit.Stop;
import app.transit.StopInfoWindowAdapter;
import seldalix.SeldaLixMenuFragment;
import seldalix.RenewalListFragment;
import stops.ui.StopArrayAdapter;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class HomeFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, NewsAdapter.OnNewsClickListener
{
    /**
     * Request code for the fine-location runtime permission; onRequestPermissionsResult acts only
     * on this code.
     */
    private static final int PERMISSION_CODE = 1;
    /**
     * Request code for the speech recognizer; onActivityResult acts on it only together with
     * RESULT_OK.
     */
    private static final int VOICE_CODE = 0;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult treats
     * RESULT_CANCELED for it as a refusal.
     */
    private static final int LOCATION_CODE = 10;
    /**
     * Age limit in milliseconds, 300000 ms = 5 minutes, under which onMapReady reuses the stored
     * last location instead of asking for a new fix.
     */
    private static final int LOCATION_REFRESH_TIME = 300000;
    /**
     * Count passed to fetchNews; loadNews also trims the response to at most this many items.
     */
    private static final int LIMITE_NOTIZIE = 5;
    /**
     * Stays null until the first loadNews. Because onCreateView does not reset it, a recreated
     * view shows the cached list through showNews without another fetch.
     */
    private List<NewsItem> newsItems;
    private List<ServiceStatus> statusItems;
    private ProgressBar noticeProgress, statusProgress;
    private SwipeRefreshLayout swipeRefresh;
    private MapView mapView;
    private GoogleMap googleMap;
    private DatabaseHelper database = null;
    private AnalyticsLogger analytics;
    private LinearLayout enableLocationLayout, genericNoticeLayout;
    private TextView genericNoticeText;
    /**
     * Fallback camera target and fake location used when the user refuses location or a fix falls
     * outside the outer bounds in startLocationUpdates.
     */
    private final LatLng defaultPosition = new LatLng(44.40718911, 8.93407648);
    /**
     * Shared by typed and voice search, so both hand SearchResultsFragment the same "query"
     * format.
     */
    private ArrayList<String> voiceResults = new ArrayList<>();
    private RecyclerView noticeList, statusList;
    private TextView noNotice, noStatus;
    /**
     * Non-null while a location request is running. startLocation uses it as a guard against a
     * second request, and it is cleared after the first usable fix or in onPause.
     */
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    /**
     * Holds only the transaction most recently begun; each navigation overwrites it.
     */
    private FragmentTransaction transaction;
    /**
     * Captured in onCreateView together with activity. Permission checks, dialogs and the settings
     * client use them, so those paths assume the view has been created.
     */
    private Context context;
    private Activity activity;
    private GlobalVars globalVars;

    private void requestLocationPermission()
    {
        // When the permission is already granted, the code goes straight to the settings check.
        // Otherwise the system permission dialog opens, and its answer comes back with
        // PERMISSION_CODE.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
           == PackageManager.PERMISSION_GRANTED)
            startLocation();
        else
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_CODE);
    }

    private void startVoiceSearch()
    {
        if(getActivity() == null)
            return;
        try
        {
            if(getActivity() == null)
                return;
            // Asks for free-form speech; candidate phrases come back under EXTRA_RESULTS in
            // onActivityResult.
            Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Launched through the activity with VOICE_CODE as the request code.
            getActivity().startActivityForResult(voiceIntent, VOICE_CODE);
        }
        catch(ActivityNotFoundException e)
        {
            // Reached when no installed app handles the speech intent. "Yes" opens the store page
            // for a voice search app, and "no" only closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setMessage(getString(R.string.microfono));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                    (d, w) ->  openVoiceSearchStore(d, w));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                    (d, w) -> dismissVoiceSearchDialog(d, w));
            dialog.show();
        }
    }

    private void showNews()
    {
        if(getContext() == null)
            return;

        // Both branches hide the spinner. Only the empty branch shows the noNews text.
        if(!newsItems.isEmpty())
        {
            noticeProgress.setVisibility(View.GONE);
            noNotice.setVisibility(View.GONE);
        }
        else
        {
            noticeProgress.setVisibility(View.GONE);
            noNotice.setVisibility(View.VISIBLE);
            noNotice.setText(R.string.noNews);
            noticeList.setVisibility(View.GONE);
            noticeProgress.setVisibility(View.GONE);
        }
        noticeList.setVisibility(View.VISIBLE);
        // A new layout manager and adapter are built on every call, so the list shows newsItems as
        // it is now. Row clicks come back through onNewsClick.
        noticeList.setLayoutManager(new LinearLayoutManager(getContext()));
        NewsAdapter newsAdapter = new NewsAdapter(context, newsItems);
        newsAdapter.setOnNewsClickListener(this);
        noticeList.setAdapter(newsAdapter);
        // Ends the pull-to-refresh spinner whichever branch ran; the onError path in loadNews ends
        // it too.
        swipeRefresh.setRefreshing(false);
    }

    private void showStatus()
    {
        if(getContext() == null)
            return;

        if(!statusItems.isEmpty())
        {
            statusProgress.setVisibility(View.GONE);
            noStatus.setVisibility(View.GONE);
        }
        else
        {
            statusProgress.setVisibility(View.GONE);
            noStatus.setVisibility(View.VISIBLE);
            noStatus.setText(R.string.nessunServizio);
            statusList.setVisibility(View.GONE);
            statusProgress.setVisibility(View.GONE);
        }
        statusList.setVisibility(View.VISIBLE);
        statusList.setLayoutManager(new LinearLayoutManager(getContext()));
        // No click listener is attached here, unlike the news list.
        LineStatusAdapter statusAdapter = new LineStatusAdapter(context, statusItems);
        statusList.setAdapter(statusAdapter);
        swipeRefresh.setRefreshing(false);
    }

    private void loadNews()
    {
        newsItems = new ArrayList<>();
        newsItems.clear();
        NewsClient client = new NewsClient(getContext());
        client.fetchNews(LIMITE_NOTIZIE, new TransitCallback()
        {
            @Override
            public void onListReceived(List<Object> response)
            {
                // The callback can arrive after the fragment has detached, and the null-context
                // check then skips all view updates. A null response also changes nothing, so the
                // spinner stays as it was.
                if(getContext() != null && response != null)
                {
                    newsItems.clear();
                    // Keeps at most LIMITE_NOTIZIE entries. For example, 8 items keep indices 0 to
                    // 4, and 3 items keep all 3. Each entry is cast to NewsItem.
                    for(int i = 0; i < LIMITE_NOTIZIE && i < response.size(); i++)
                        newsItems.add((NewsItem) response.get(i));
                    showNews();
                }
            }

            @Override
            public void onError(String message)
            {
                if(getContext() == null)
                    return;
                // On failure the noNews text replaces the list and the spinners stop, so the same
                // text covers both a failure and an empty result.
                noNotice.setVisibility(View.VISIBLE);
                noNotice.setText(R.string.noNews);
                noticeList.setVisibility(View.GONE);
                noticeProgress.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadStatus()
    {
        statusItems = new ArrayList<>();
        statusItems.clear();
        ServiceStatusClient client = new ServiceStatusClient(getContext());
        client.fetchServiceStatus(new TransitCallback()
        {
            @Override
            public void onListReceived(List<Object> response)
            {
                if(getContext() != null && response != null)
                {
                    statusItems.clear();
                    // Unlike news, every entry is kept, and each is cast to ServiceStatus.
                    for(int i = 0; i < response.size(); i++)
                        statusItems.add((ServiceStatus) response.get(i));
                    showStatus();
                }
            }

            @Override
            public void onError(String message)
            {
                if(getContext() == null)
                    return;
                noStatus.setVisibility(View.VISIBLE);
                // A failure shows the noServizio text, while an empty list in showStatus shows
                // nessunServizio, so the two cases read differently.
                noStatus.setText(R.string.noServizio);
                statusList.setVisibility(View.GONE);
                statusProgress.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private static void dismissVoiceSearchDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private void openVoiceSearchStore(DialogInterface dialog, int which)
    {
        Intent installVoiceRecIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the store page in its own task. The market: URI points at the voice
        // search package's details page.
        installVoiceRecIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installVoiceRecIntent.setData(Uri.parse("market://details?id=com.google.android.voicesearch"));
        startActivity(installVoiceRecIntent);
    }

    private void startLocationUpdates(LocationRequest request, LocationSettingsResponse locationSettingsResponse)
    {
        // One-shot callback: after the first non-null location has been handled it unregisters
        // itself and clears the field.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                // A null result only raises the no-GPS toast, and the request stays registered
                // until it expires or onPause.
                if(locationResult == null)
                {
                    if(getContext() != null)
                        Toast.makeText(getContext(), R.string.no_GPS, Toast.LENGTH_LONG).show();
                    return;
                }
                Location location = locationResult.getLastLocation();
                if(location != null)
                {
                    // outside the province: fall back to the default position
                    if(location.getLatitude() > 44.73 || location.getLatitude() < 44.19
                            || location.getLongitude() > 9.51 || location.getLongitude() < 8.58)
                    {
                        // Reached when the fix lies outside latitude 44.19–44.73 or longitude
                        // 8.58–9.51; for example, latitude 45.0 exceeds 44.73. The provider name
                        // "FakeProvider" is what findNearbyStops later checks to refuse this
                        // fallback position.
                        location = new Location("FakeProvider");
                        location.setLongitude(defaultPosition.longitude);
                        location.setLatitude(defaultPosition.latitude);
                        location.setTime(new Date().getTime());
                        if(getContext() != null)
                            Toast.makeText(getContext(), R.string.posizione_fuori_provincia, Toast.LENGTH_LONG).show();
                    }
                    else if(location.getLatitude() <= 44.51514 && location.getLatitude() >= 44.378583 && location.getLongitude() <= 9.063837
                            && location.getLongitude() >= 8.715098)
                    {
                        //tutto ok, la posizione è corretta
                    }
                    else if(getContext() != null)
                        Toast.makeText(getContext(), R.string.posizione_fuori_comune, Toast.LENGTH_LONG).show();
                    // A fix such as 44.60, 9.00 passes the outer box but fails the inner limit of
                    // latitude ≤ 44.51514. It only raises the second toast and is still stored as
                    // a real fix. This is the one path that sets the current location as well as
                    // the last one.
                    if(getActivity() != null)
                    {
                        globalVars.setCurrentLocation(location);
                        globalVars.setLastLocation(location);
                        onLocationUpdated(location);
                    }
                    // Removing the callback after the first fix makes the request one-shot.
                    // Nulling the field lets startLocation run again later.
                    if(locationCallback != null)
                    {
                        locationClient.removeLocationUpdates(locationCallback);
                        locationCallback = null;
                    }
                }
            }
        };

        // A null Looper delivers callbacks on the calling thread's looper; here the caller is the
        // settings task's success listener.
        locationClient.requestLocationUpdates(request, locationCallback, null);
    }

    private void resolveLocationSettings(Exception exception)
    {
        // Only a resolvable failure opens the system dialog. Any other exception, or a failed
        // dialog launch, is ignored and leaves no request running.
        if(exception instanceof ResolvableApiException)
        {
            try
            {
                ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
                // The user's choice returns to onActivityResult with LOCATION_CODE.
                if(getActivity() != null)
                    resolvableApiException.startResolutionForResult(getActivity(), LOCATION_CODE);
            }
            catch(IntentSender.SendIntentException sendException)
            {
                //ignore pending intent error
            }
        }
    }

    private void hideKeyboard(View view, boolean hasFocus)
    {
        // Runs on every focus change of the search field, whether focus is gained or lost.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Clears the stored rejection before setLocationRejected(false) calls
     * requestLocationPermission. Without the clear, refresh and onMapReady would keep skipping
     * location.
     */
    private void enableLocation(View view)
    {
        globalVars.getDataStore().setUserRejectingPos(false);
        setLocationRejected(false);
    }

    private void refresh()
    {
        // The stored refusal is respected, so pull-to-refresh does not prompt again. The three
        // loads run either way.
        if(!globalVars.getDataStore().isUserRejectingPos())
            requestLocationPermission();
        loadNews();
        loadStatus();
        loadGenericNotice();
    }

    private static void dismissPermissionDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private boolean onMarkerClick(Marker marker)
    {
        // Offset in degrees of latitude that halves with each zoom level. At zoom 15 it is 30 /
        // 2^15 = 30 / 32768 ≈ 0.000916°.
        final float ZOOM_ADJUST_PX = 30;
        // The cast truncates, so a camera at zoom 15.9 computes the offset and animates at zoom
        // 15.
        int zoom = (int) googleMap.getCameraPosition().zoom;
        double offset = ZOOM_ADJUST_PX / Math.pow(2, zoom);

        // The target lies north of the marker, which puts the marker below the screen centre and
        // leaves room above it for the info window opened next.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
                new LatLng(marker.getPosition().latitude + offset, marker.getPosition().longitude), zoom);

        googleMap.animateCamera(center, 300, null);
        marker.showInfoWindow();
        // Returning true consumes the click, so the map's default marker handling does not run on
        // top of this camera move.
        return true;
    }

    private void onInfoWindowClick(HashMap<String, Stop> stopMap, Marker marker)
    {
        try
        {
            Bundle bundle = new Bundle();
            // Ids map only stop markers. The position marker has no entry, so requireNonNull
            // throws and the catch logs instead of navigating.
            Stop stop = stopMap.get(marker.getId());
            Objects.requireNonNull(stop);
            // The stop code travels under "id" to StopDetailFragment.
            bundle.putString("id", stop.getCode());
            Fragment stopDetail = new StopDetailFragment();
            stopDetail.setArguments(bundle);
            if(getFragmentManager() != null)
            {
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, stopDetail);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the commit go ahead even after the activity has
                // saved its state, at the risk of losing the change on restore.
                transaction.commitAllowingStateLoss();
            }
        }
        catch(NullPointerException e)
        {
            Log.e("Home", getString(R.string.nullPointerException));
        }
    }

    private static void onStopSelected(StopArrayAdapter adapter, DialogInterface dialog, int which)
    {
        // which is the tapped row's index in the adapter shown by the nearby-stops dialog.
        adapter.openStopDetail(which);
        dialog.dismiss();
    }

    private static void dismissNoStopDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private static void dismissLocationDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private static void dismissNearbyDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    @SuppressLint("MissingPermission")
    private void startLocation()
    {
        // A request is already running, so a second one is not started.
        if(locationCallback != null)
            return;
        // Checked again here because refresh, onMapReady and requestLocationPermission can all
        // lead to this method.
        if(!globalVars.getDataStore().isUserRejectingPos())
        {
            LocationRequest locationRequest = createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(context);
            // Checks that the device's location settings satisfy the request before any updates
            // are requested.
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(locationSettingsResponse -> startLocationUpdates(locationRequest, locationSettingsResponse));

            // A listener tied to the activity is removed when that activity stops, so a late
            // failure does not open a dialog for a stopped screen.
            task.addOnFailureListener(activity, e -> resolveLocationSettings(e));
        }
    }

    private void moveCamera(LatLng position)
    {
        // Same value as the minimum zoom set in onMapReady.
        final float DEFAULT_ZOOM = 15.5f;
        if(googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
    }

    private void showStopsInView()
    {
        List<Stop> stops;
        try
        {
            // Any failure of the bounds query shows an alert and returns before clear(), so the
            // markers already on the map stay.
            stops = database.getStopsInBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
        }
        catch(Exception e)
        {
            AppUtils.showAlert(getContext(), "", e.getMessage());
            return;
        }
        // Removes every marker, including the earlier position marker, before redrawing.
        googleMap.clear();
        MarkerOptions markerOptions = new MarkerOptions();
        // Every path into onLocationUpdated stores the location first or passes the stored one, so
        // a last location exists when this listener fires.
        Location location = globalVars.getLastLocation();
        markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_position));
        // zIndex 1 for the position marker against 2 for stops draws stops on top where they
        // overlap.
        markerOptions.zIndex(1f);
        googleMap.addMarker(markerOptions);
        HashMap<String, Stop> markerMap = new HashMap<>();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        // One MarkerOptions is reused for every marker. Each stop overwrites position, title,
        // snippet, icon and zIndex, so nothing from the previous marker carries over.
        for(int i = 0; i < stops.size(); i++)
        {
            Stop currentStop = stops.get(i);
            markerOptions.position(currentStop.getLocation());
            markerOptions.title(currentStop.getName());
            markerOptions.snippet(currentStop.getAddress());
            markerOptions.icon(icon);
            markerOptions.zIndex(2f);
            try
            {
                Marker marker = googleMap.addMarker(markerOptions);
                // Links the generated marker id to its stop for onInfoWindowClick. A stop whose
                // marker fails to add is skipped and gets no entry.
                markerMap.put(marker.getId(), currentStop);
            }
            catch(Exception e)
            {
                //something went wrong, skip point
            }
        }
        try
        {
            StopInfoWindowAdapter infoWindowAdapter = new StopInfoWindowAdapter(getLayoutInflater());
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
        }
        catch(IllegalStateException e)
        {
            // Clearing the idle listener here too keeps a failed adapter setup from redrawing on
            // every camera move.
            googleMap.setOnCameraIdleListener(null);
            return;
        }
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnInfoWindowClickListener((m) -> onInfoWindowClick(markerMap, m));
        // Removing the idle listener means stops are drawn once per onLocationUpdated. Later
        // panning does not reload them.
        googleMap.setOnCameraIdleListener(null);
    }

    private LocationRequest createLocationRequest()
    {
        // Interval of 2 s at high accuracy, no update until 500 m of movement, expiry after 20 s.
        // With the one-shot callback at most one fix is used, and if none arrives within 20 s no
        // location is stored.
        final int REQUEST_INTERVAL = 2000;
        final float REQUEST_DISTANCE = 500;
        final int REQUEST_EXPIRATION = 20000;
        LocationRequest request = new LocationRequest();
        request.setInterval(REQUEST_INTERVAL);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(REQUEST_DISTANCE);
        request.setExpirationDuration(REQUEST_EXPIRATION);
        return request;
    }

    private void loadGenericNotice()
    {
        NewsClient client = new NewsClient(getContext());
        client.fetchNewsPage(new TransitCallback()
        {
            @Override
            public void onMessage(String message)
            {
                // A non-empty message fills and shows the banner, and an empty one hides it.
                // onError leaves the banner as it was.
                if(!message.isEmpty())
                {
                    genericNoticeText.setText(message);
                    genericNoticeLayout.setVisibility(View.VISIBLE);
                }
                else
                    genericNoticeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message)
            {

            }
        });
    }

    private void findNearbyStops(Location location)
    {
        // Half-width of the search box in metres. It becomes 250 / 111111 ≈ 0.00225° of latitude.
        final double SEARCH_RADIUS = 250;
        final double APPROX_METERS_PER_DEG_LAT = 111111;
        final double APPROX_METERS_PER_DEG_LNG = 111111;
        LatLng northEast, southWest;

        if(getContext() == null)
            return;

        // Refuses both a missing location and the default fallback, identified by its
        // "FakeProvider" provider name.
        if(location == null || location.getProvider().compareTo("FakeProvider") == 0)
        {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.posizione_non_nota))
                    .setPositiveButton(getString(android.R.string.ok), (d, w) -> dismissLocationDialog(d, w))
                    .create();
            dialog.show();
            return;
        }
        double lat0 = location.getLatitude();
        double lng0 = location.getLongitude();
        // Degrees of longitude shrink with cos(latitude). At latitude 44.4, cos ≈ 0.714 and dLng ≈
        // 250 / 79300 ≈ 0.00315°, so both half-widths cover about 250 m.
        double dLng = SEARCH_RADIUS / (APPROX_METERS_PER_DEG_LNG * (Math.cos(Math.toRadians(lat0))));
        double dLat = SEARCH_RADIUS / APPROX_METERS_PER_DEG_LAT;

        try
        {
            northEast = new LatLng(lat0 + dLat, lng0 + dLng);
            southWest = new LatLng(lat0 - dLat, lng0 - dLng);
            // The search area is a box about 500 m across, not a circle, so corner stops can be
            // about 354 m away.
            LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);
            List<Stop> stops = database.getStopsInBounds(latLngBounds);
            StopArrayAdapter stopAdapter = new StopArrayAdapter(stops, getContext(), true);
            // Re-checks the context after the database query; a detached fragment shows nothing.
            if(stops.isEmpty() || getContext() == null)
            {
                if(getContext() != null)
                {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setPositiveButton(getString(android.R.string.ok), (d, w) -> dismissNoStopDialog(d, w))
                            .setMessage(getString(R.string.nessuna_fermata_vicina))
                            .create();
                    dialog.show();
                }
            }
            else
            {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.fermate_vicine_alla_tua_posizione))
                        .setPositiveButton(getString(R.string.indietro), (d, w) -> dismissNearbyDialog(d, w))
                        .setAdapter(stopAdapter, (d, w) -> onStopSelected(stopAdapter, d, w))
                        .create();
                dialog.show();
            }
        }
        catch(Exception e)
        {
            // Any failure while building the bounds, querying or creating the dialogs is shown as
            // an alert with the exception's message.
            AppUtils.showAlert(context, "", e.getMessage());
        }
    }

    /**
     * true puts the map on defaultPosition with a "FakeProvider" location and shows the layout
     * inviting the user to enable location. false asks for the permission again and hides that
     * layout.
     */
    private void setLocationRejected(boolean rejected)
    {
        if(rejected)
        {
            Location location = new Location("FakeProvider");
            location.setLongitude(defaultPosition.longitude);
            location.setLatitude(defaultPosition.latitude);
            location.setTime(new Date().getTime());
            globalVars.setLastLocation(location);
            onLocationUpdated(location);
        }
        else
            requestLocationPermission();

        enableLocationLayout.setVisibility(rejected ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("MissingPermission")
    private void onLocationUpdated(Location location)
    {
        // Before the map is ready this is a no-op. onMapReady later reapplies the stored location.
        if(location == null || googleMap == null)
            return;
        LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
        moveCamera(coordinates);
        // Set after moveCamera so that showStopsInView runs once the camera has settled at the new
        // position.
        googleMap.setOnCameraIdleListener(() -> showStopsInView());
    }

    @Override
    public void onNewsClick(String id)
    {
        Bundle bundle = new Bundle();
        // The news id travels under "id" to NewsDetailFragment.
        bundle.putString("id", id);
        Fragment newsDetail = new NewsDetailFragment();
        newsDetail.setArguments(bundle);
        if(getFragmentManager() != null)
        {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, newsDetail);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == LOCATION_CODE)
        {
            // Cancelling the settings dialog stores the refusal and shows the default position
            // with the invite layout.
            if(resultCode == Activity.RESULT_CANCELED)
            {
                globalVars.getDataStore().setUserRejectingPos(true);
                setLocationRejected(true);
            }
            else
            {
                // Any other result clears the refusal and asks again. That leads through
                // requestLocationPermission back to startLocation and a fresh settings check.
                globalVars.getDataStore().setUserRejectingPos(false);
                setLocationRejected(false);
            }
        }
        if(requestCode == VOICE_CODE && resultCode == Activity.RESULT_OK)
        {
            // Replaces voiceResults with the recognizer's candidate list and forwards it unchanged
            // under "query".
            voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("query", voiceResults);
            Fragment voiceSearch = new SearchResultsFragment();
            voiceSearch.setArguments(bundle);
            if(getFragmentManager() != null)
            {
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, voiceSearch);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        Fragment nextFragment = null;
        // Analytics label; a click on an id not listed below is logged with this empty value.
        String btnClick = "";

        switch(v.getId())
        {
            case R.id.microfono:
                startVoiceSearch();
                btnClick = "RicercaVocale";
                break;
            case R.id.map_dintorni:
                btnClick = "Dintorni";
                nextFragment = new NearbyMapFragment();
                break;
            case R.id.orari:
                btnClick = "Orari";
                nextFragment = new TimetableMenuFragment();
                break;
            case R.id.seldalix:
                btnClick = "SeldaLix";
                // Without a context the method returns before logging and before any navigation.
                if(getContext() == null)
                    return;
                AppPreferences sPrefs = new AppPreferences(getContext());
                // Saved SeldaLix data leads to the renewal list; without it the menu opens.
                if(sPrefs.loadSeldaLix() == null)
                    nextFragment = new SeldaLixMenuFragment();
                else
                    nextFragment = new RenewalListFragment();
                break;
            case R.id.percorsi:
                btnClick = "Percorsi";
                nextFragment = new RoutePlannerFragment();
                break;
            case R.id.imgNotifications:
                btnClick = "Notifiche";
                nextFragment = new SettingsFragment();
                break;
            case R.id.allNews:
                btnClick = "Notizie";
                nextFragment = new NewsFragment();
                break;
            case R.id.map_fermate:
                // Opens the nearby-stops dialog in place. nextFragment stays null, so no
                // transaction follows.
                btnClick = "stopList";
                findNearbyStops(globalVars.getLastLocation());
                break;
            case R.id.preferiti:
                btnClick = "Preferiti";
                nextFragment = new FavoritesFragment();
                break;
            case R.id.biglietti:
                btnClick = "Biglietti";
                nextFragment = new TicketPurchaseFragment();
                break;
        }

        // Logged for every click that gets this far, including the voice and nearby-stop buttons
        // that do not navigate.
        analytics.logSelectContent(btnClick, "Home");

        if(nextFragment != null && getFragmentManager() != null)
        {
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, nextFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            // Runs the replace at once instead of on a later frame.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // Shared state comes from the Application object. Database, analytics and the location
            // client are all read from it or created once here, for use by the view and location
            // paths.
            globalVars = (GlobalVars) requireActivity().getApplication();
            // ADJUST_PAN pans the window rather than resizing it when the keyboard opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            database = globalVars.getDatabaseHelper();
            analytics = globalVars.getAnalyticsLogger();
            locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        }
        catch(NullPointerException e)
        {
            Log.e("Home", getString(R.string.nullPointerException));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        context = getContext();
        activity = getActivity();

        mapView = view.findViewById(R.id.map);
        try
        {
            // MapView needs its lifecycle forwarded, starting with onCreate. A failure only
            // toasts, and the rest of the screen is still built.
            mapView.onCreate(savedInstanceState);
        }
        catch(Exception e)
        {
            if(getContext() != null)
                Toast.makeText(getContext(), getString(R.string.errore_mappa), Toast.LENGTH_LONG).show();
        }

        SearchView searchView = view.findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // The typed query goes into the shared list as its only entry, matching the format
                // the voice path sends.
                voiceResults.clear();
                voiceResults.add(query);

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("query", voiceResults);
                Fragment scriviRicerca = new SearchResultsFragment();
                scriviRicerca.setArguments(bundle);
                if(getFragmentManager() != null)
                {
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, scriviRicerca);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });
        try
        {
            searchView.setOnQueryTextFocusChangeListener((v, f) -> hideKeyboard(v, f));
        }
        catch(NullPointerException e)
        {
            Log.e("Home", getString(R.string.nullPointerException));
        }
        searchView.setFocusable(false);

        ImageButton voiceButton = view.findViewById(R.id.microfono);
        voiceButton.setOnClickListener(this);

        ImageButton mapButton = view.findViewById(R.id.map_dintorni);
        mapButton.setOnClickListener(this);

        mapButton = view.findViewById(R.id.map_fermate);
        mapButton.setOnClickListener(this);

        Button stopsButton = view.findViewById(R.id.orari);
        stopsButton.setOnClickListener(this);

        Button seldaLixButton = view.findViewById(R.id.seldalix);
        seldaLixButton.setOnClickListener(this);

        Button planButton = view.findViewById(R.id.percorsi);
        planButton.setOnClickListener(this);

        Button ticketButton = view.findViewById(R.id.biglietti);
        ticketButton.setOnClickListener(this);

        Button preferiti = view.findViewById(R.id.preferiti);
        preferiti.setOnClickListener(this);

        // Saved SeldaLix data swaps the route-planner button for the SeldaLix button.
        if(globalVars.getDataStore().loadSeldaLix() != null)
        {
            planButton.setVisibility(View.GONE);
            seldaLixButton.setVisibility(View.VISIBLE);
        }
        noticeList = view.findViewById(R.id.recyclerViewNews);
        noticeList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        noticeList.setNestedScrollingEnabled(false);
        noNotice = view.findViewById(R.id.noNews);
        noStatus = view.findViewById(R.id.noServizio);

        ImageButton allNotice = view.findViewById(R.id.allNews);
        allNotice.setOnClickListener(this);

        ImageButton imgNotifications = view.findViewById(R.id.imgNotifications);
        imgNotifications.setOnClickListener(this);

        statusList = view.findViewById(R.id.recyclerViewStatus);
        statusList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        statusList.setNestedScrollingEnabled(false);
        noticeProgress = view.findViewById(R.id.progresNotizie);
        statusProgress = view.findViewById(R.id.progresStatus);
        enableLocationLayout = view.findViewById(R.id.layoutAttivaLocalizzazione);
        // Restores a stored refusal as soon as the view exists. If the map is not ready yet,
        // onLocationUpdated returns early and onMapReady repeats the work.
        if(globalVars.getDataStore().isUserRejectingPos())
            setLocationRejected(true);
        else
            enableLocationLayout.setVisibility(View.GONE);
        genericNoticeLayout = view.findViewById(R.id.layoutAvvisoGenerico);
        genericNoticeText = view.findViewById(R.id.txtAvvisoGenerico);
        // Tapping the invite layout clears the refusal and asks for permission again.
        enableLocationLayout.setOnClickListener((v) -> enableLocation(v));

        // Loads only on the first view creation; afterwards the cached list is shown again.
        if(newsItems == null)
            loadNews();
        else
            showNews();

        if(statusItems == null)
            loadStatus();
        else
            showStatus();
        // The notice banner is always fetched again, unlike news and status.
        loadGenericNotice();

        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh reloads location, news, status and notice together.
        swipeRefresh.setOnRefreshListener(() -> refresh());

        try
        {
            globalVars.setSectionTitle(getString(R.string.menu_home));

            // Runs the guided tour of the home buttons only on first run and only while attached.
            if(globalVars.getDataStore().isFirstRun() && getActivity() != null)
            {
                LinearLayout btnLayout = view.findViewById(R.id.layoutBottoniMappa);
                TapTargetSequence target = new TapTargetSequence(getActivity())
                        .targets(TapTarget.forView(stopsButton, getString(R.string.linee_e_orari), getString(R.string.linee_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true),
                                TapTarget.forView(seldaLixButton, getString(R.string.seldalix), getString(R.string.seldalix_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true),
                                TapTarget.forView(ticketButton, getString(R.string.biglietto), getString(R.string.biglietto_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true),
                                TapTarget.forView(preferiti, getString(R.string.accesso_rapido), getString(R.string.accesso_rapido_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true),
                                TapTarget.forView(btnLayout, getString(R.string.fermate), getString(R.string.fermate_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true)
                                        .targetRadius(60)
                                        .transparentTarget(true),
                                TapTarget.forView(voiceButton, getString(R.string.ricerca_vocale), getString(R.string.ricerca_vocale_text))
                                        .dimColor(R.color.TomAMT)
                                        .outerCircleColor(R.color.ArancioneAMT)
                                        .targetCircleColor(R.color.Bianco)
                                        .textColor(R.color.Bianco)
                                        .cancelable(true)
                                        .drawShadow(true)
                                        .transparentTarget(true))
                        .continueOnCancel(true);
                // The flags are saved before the tour starts, so it runs once even if the user
                // leaves midway.
                globalVars.getDataStore().setFirstRun(false);
                globalVars.getDataStore().disableTicketAlert();
                // continueOnCancel above lets a cancelled target move on to the next one instead
                // of ending the sequence.
                target.start();
            }

            if(globalVars.getDataStore().isNotificationFirstRun() && getActivity() != null)
            {
                // Subscribes to the "GEN" topic once; the flag below stops later repeats.
                AppUtils.subscribeToTopic(getContext(), "GEN");
                globalVars.getDataStore().markNotificationFirstRunDone();
            }
        }
        catch(NullPointerException e)
        {
            Log.e("Home", getString(R.string.nullPointerException));
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(mapView != null)
        {
            // The map view is destroyed with the fragment's view, since onCreateView builds a new
            // one.
            mapView.onDestroy();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        // Matches DEFAULT_ZOOM, so the user cannot zoom out past the level the camera moves to.
        this.googleMap.setMinZoomPreference(15.5f);
        UiSettings settings = this.googleMap.getUiSettings();
        // Turning all gestures off and then back on only for zoom and scroll leaves tilt and
        // rotation disabled.
        settings.setAllGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);

        Location lastPos = globalVars.getLastLocation();
        // A refusal, or a stored fix younger than five minutes, reuses the stored location. For
        // example, a fix 200000 ms old is reused, while one 400000 ms old sends the camera to the
        // default position and asks again.
        if(globalVars.getDataStore().isUserRejectingPos() || (lastPos != null && new Date().getTime() - lastPos.getTime() < LOCATION_REFRESH_TIME))
            onLocationUpdated(lastPos);
        else
        {
            moveCamera(defaultPosition);
            requestLocationPermission();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops any running request so the callback cannot touch the map while paused. Clearing
        // the field lets startLocation start again later.
        mapView.onPause();
        if(locationCallback != null)
        {
            locationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results)
    {
        // Only one permission is ever requested with PERMISSION_CODE, so the first entry is the
        // fine-location result. An empty results array skips both branches and changes nothing.
        if(requestCode == PERMISSION_CODE && results.length > 0)
            if(results[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Clears the refusal. setLocationRejected(false) asks again, and with the
                // permission now granted it goes straight to startLocation.
                globalVars.getDataStore().setUserRejectingPos(false);
                setLocationRejected(false);
            }
            else
            {
                // Stores the refusal, shows the default position and the invite layout, then
                // explains the denial in a dialog.
                globalVars.getDataStore().setUserRejectingPos(true);
                setLocationRejected(true);
                if(getContext() != null)
                {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.posizione_negata))
                            .setPositiveButton(getString(android.R.string.ok), (d, w) -> dismissPermissionDialog(d, w))
                            .show();
                }
            }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
        // Requested on every resume, so onMapReady runs again each time and reapplies map settings
        // and the location logic.
        mapView.getMapAsync(this);
        System.gc();
    }
}
