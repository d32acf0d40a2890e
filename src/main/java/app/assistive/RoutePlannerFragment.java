package app.assistive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import app.amt.AnalyticsLogger;
import app.transit.PathInfoWindowAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

/**
 * The fragment for the trip planner
 */
public class RoutePlannerFragment extends Fragment implements View.OnClickListener, 
        OnMapReadyCallback, GoogleMap.OnMapLongClickListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so the two places must use this same constant.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 1;
    private static final int ACTIVATE_LOCATION = 10;

    private MapView mapView;
    private ConstraintLayout constraintLayout;
    private SearchView departureSearch, destinationSearch;
    
    private AlertDialog dialog;
    /**
     * Fallback camera target at zoom 16.5, used when there is no last known fix or when location
     * permission was refused.
     */
    private final LatLng defaultLocation = new LatLng(44.407189110, 8.934076480);
    private AnalyticsLogger analytics;
    /**
     * Result of the most recent long-click lookup. EndpointClickListener reads entry 0 from here,
     * so it must still hold that lookup when the marker dialog is used.
     */
    private List<Address> addresses;
    private String address;
    
    private GoogleMap googleMap;
    private GlobalVars appVars = null;
    private Activity activity;
    private Context context;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * Hides the layout while the keyboard is shown and shows it again when the keyboard is hidden.
     */
    private static void hideWhileKeyboardShown(RelativeLayout layout, boolean keyboardVisible) {
        // true hides the layout and false shows it again.
        if (keyboardVisible) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        //This method manages the call to external apps.
        switch (v.getId()) {
            case R.id.buttonCalcola:
                CharSequence partenza = departureSearch.getQuery();
                CharSequence destinazione = destinationSearch.getQuery();

                // Both search fields must be non-empty before an intent is built. Otherwise only a
                // toast is shown.
                if (partenza.length() != 0 && destinazione.length() != 0) {

                    // Both queries are percent-encoded, so spaces or '&' in an address cannot
                    // split the query string. For example, "Via Roma 1" becomes "Via%20Roma%201".
                    String uri = "http://maps.google.com/maps?f=d&hl=en&saddr=" + Uri.encode(partenza.toString())
                            + "&daddr=" + Uri.encode(destinazione.toString()) + "&dirflg=r";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                    // Restricting the intent to the Google Maps package means resolveActivity
                    // returns null when that app is missing, instead of falling back to a browser.
                    intent.setPackage("com.google.android.apps.maps");

                    //We verify that the feature is available - Google Maps is installed in the device
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_google_maps, Toast.LENGTH_LONG).show();
                    }

                    //Analytics call
                    analytics.logEvent("Route_calculation");
                } else {
                    Toast.makeText(getActivity(),
                            R.string.percorsi_toast_vuoto, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.localizzami:
                //Interaction with the GPS to recover the position
                //The recovered address will automatically be positioned in the departure search view
                if (context != null) {
                    Toast.makeText(getContext(),
                            getString(R.string.localizzazione_in_corso), Toast.LENGTH_LONG).show();

                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    // The early return happens only when both fine and coarse permission are
                    // missing. Either one is enough to read the network provider below.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ) {

                        Toast.makeText(getContext(), R.string.impossibile_recuperare_posizione, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Returns null when the network provider has no cached fix. That case shows
                    // the same toast as an empty geocoder result.
                    Location loc = locationManager.getLastKnownLocation("network");
                    // This local list shadows the field, so this lookup never changes what the
                    // marker dialog will read.
                    List<Address> addresses;

                    try {
                        if(loc != null) {
                            // At most one result is requested. getFromLocation throws IOException
                            // when the geocoding service cannot be reached, which shows the
                            // network toast.
                            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

                            if(addresses != null && !addresses.isEmpty()) {
                                address = addresses.get(0).getAddressLine(0);
                                departureSearch.setQuery(address, false);
                                // The SearchView's inner EditText is looked up by the framework
                                // id. setSelection(0) puts the caret at the start so the beginning
                                // of a long address stays in view.
                                int id = departureSearch.getContext().getResources()
                                        .getIdentifier("android:id/search_src_text", null, null);
                                EditText editText = departureSearch.findViewById(id);
                                editText.setSelection(0);
                            }
                            else {
                                Toast.makeText(getActivity(), R.string.percorsi_toast_loc, Toast.LENGTH_LONG).show();
                            }
                        }else {
                            Toast.makeText(getActivity(), R.string.percorsi_toast_loc, Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.percorsi_toast_rete, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreate and the map callbacks use this context, and onAttach always
        // runs before onCreate.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Fails fast if onAttach did not supply a context, since the location client cannot be
        // built without one.
        Objects.requireNonNull(context);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        if (activity != null) {
            appVars = (GlobalVars) activity.getApplication();
            // get the analytics for the trip planner
            analytics = appVars.getAnalyticsLogger();
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_percorsi, container, false);

        GlobalVars globalVars = (GlobalVars) getActivity().getApplication();
        globalVars.setSectionTitle(getString(R.string.menu_percorsi));

        // Find views
        constraintLayout = rootView.findViewById(R.id.constraintLayout);
        mapView = rootView.findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded by hand. onCreate here pairs with onResume,
        // onPause and onDestroyView below.
        mapView.onCreate(savedInstanceState);

        RelativeLayout relLayout = rootView.findViewById(R.id.relLayout1);
        departureSearch = rootView.findViewById(R.id.searchPartenza);
        departureSearch.setIconifiedByDefault(false);
        // Keeps the expanded fields from taking focus and raising the keyboard when the screen
        // opens.
        departureSearch.clearFocus();
        ImageButton partenzaPosizioneCorrente = rootView.findViewById(R.id.localizzami);
        partenzaPosizioneCorrente.setOnClickListener(this);
        destinationSearch = rootView.findViewById(R.id.searchDestinazione);
        destinationSearch.setIconifiedByDefault(false);
        destinationSearch.clearFocus();
        destinationSearch.setIconifiedByDefault(false);
        Button buttonCalcola = rootView.findViewById(R.id.buttonCalcola);
        buttonCalcola.setOnClickListener(this);

        try {
            Objects.requireNonNull(getActivity());
            // requireNonNull throws when the fragment has no activity. The catch then skips only
            // the keyboard listener.
            KeyboardVisibilityEvent.setEventListener(getActivity(), visible -> hideWhileKeyboardShown(relLayout, visible));
        } catch (NullPointerException npe) {
            Log.e("Percorsi", getString(R.string.nullPointerException));
        }

        // Pan mode shifts the window over the keyboard instead of resizing it, so the map keeps
        // its size.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mapView != null)
            mapView.onDestroy();
    }

    /**
     * Listener that manages long tapping on "google map".
     * <p>
     * Using latitude and longitude, looks up the address with the Geocoder.
     * If an address is found, this becomes the title of the marker or otherwise an advice appears to notify that the address was not found.
     *
     * @param latLng  last pressed coordinates
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        Context context = getContext();

        // Clearing first keeps at most one marker on the map. When no address is found, the map
        // stays empty.
        googleMap.clear();

        //Create the marker at the clicked point
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latLng.latitude, latLng.longitude));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        markerOptions.zIndex(1);

        if (context != null) {
            Geocoder geocoder;
            geocoder = new Geocoder(context, Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
                addresses = null;
            }

            // The marker and its info window are added only when an address exists. This is what
            // lets EndpointClickListener assume entry 0 is present.
            if (addresses != null && !addresses.isEmpty()) {
                markerOptions.title(addresses.get(0).getAddressLine(0));
                //We use an adapter to create a layout function of the user-defined infowindow (formed by one or more views)
                PathInfoWindowAdapter adapter = new PathInfoWindowAdapter(getLayoutInflater());
                googleMap.setInfoWindowAdapter(adapter);
                googleMap.setOnInfoWindowClickListener(this::showMarkerDialog);
                //Add the marker and show it
                googleMap.addMarker(markerOptions).showInfoWindow();

                //Translate the camera relative to the position of the marker on the map.
                //The calculated center position must take into account the current zoom level:
                //the offset is 90 degrees divided by 2 raised to the zoom level.
                int zoomLevel = (int) googleMap.getCameraPosition().zoom;
                // The camera centre moves north of the marker so the marker sits below centre,
                // leaving room for the info window. Example: zoom 15.7 is truncated to 15, giving
                // 90 / 32768 ≈ 0.00275°. The camera is also set to zoom 15.
                double verticalOffset = 90.0 / Math.pow(2, zoomLevel);
                LatLng mapCenter = new LatLng(latLng.latitude + verticalOffset, latLng.longitude);
                //Center the camera on the marker
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapCenter, zoomLevel);
                //Perform the animation in 500 ms
                googleMap.animateCamera(cameraUpdate, 500, null);
            } else {
                Toast.makeText(getActivity(), R.string.percorsi_toast_loc, Toast.LENGTH_LONG)
                        .show();
            }
        } // if(context)
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // This method runs again on every onResume because getMapAsync is called there. Each run
        // re-registers the location callback that onPause removed.
        this.googleMap = googleMap;

        // Clear the map
        googleMap.clear();
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        //If you have permission, show your current position by tracking it
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);

            locationClient.getLastLocation()
                    .addOnCompleteListener(activity, this::moveToLastLocation);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    Location location = locationResult.getLastLocation();
                    // Recentres the map on every update, at the current zoom.
                    RoutePlannerFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            };

            // A null looper delivers updates on the calling thread's looper, here the main thread,
            // which is required for the camera calls.
            locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
        }
        // permission is not granted -> ask to user
        else {
            // Once a refusal is recorded, or when appVars is null, the user is not asked
            // again and the camera shows the default location.
            if(appVars != null && !appVars.isLocationRefused()) {
                // The explanation dialog appears only when the system says a rationale is due. Its
                // positive button then makes the real request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog permissionDialog = new AlertDialog.Builder(context).create();
                    permissionDialog.setMessage(getString(R.string.gps_permission_explanation));
                    permissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                            this::requestLocationPermission);
                    permissionDialog.show();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                             MY_PERMISSION_ACCESS_FINE_LOCATION);
                }
            }else {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 16.5f));
            }
        }

        // Long clicks are enabled whether or not location permission was granted.
        this.googleMap.setOnMapLongClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        // Stop receiving location updates when the fragment is no longer active
        if (locationCallback != null) {
            // Paired with the registration in onMapReady. Nulling the callback keeps a later pause
            // from removing it twice.
            locationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }

        // Disable the location layer on the map
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(googleMap != null)
                googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Requests the map on every resume, which runs onMapReady and restarts location updates.
        mapView.getMapAsync(this);
    }

    /**
     * Class that listens on clicks of the dialog buttons
     * Based on where the click is made, it assigns the address extrapolated from the marker to the relative endpoint view
     */
    class EndpointClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buttonPartenza:
                    // Relies on the dialog being reachable only from an info window that
                    // onMapLongClick added after finding an address.
                    address = addresses.get(0).getAddressLine(0);
                    departureSearch.setQuery(address, false);
                    int id = departureSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    EditText editText = departureSearch.findViewById(id);
                    editText.setSelection(0);
                    break;
                case R.id.buttonDestinazione:
                    address = addresses.get(0).getAddressLine(0);
                    destinationSearch.setQuery(address, false);
                    id = destinationSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    editText = destinationSearch.findViewById(id);
                    editText.setSelection(0);
                    break;
            }
            // The dialog is closed whichever endpoint button was pressed.
            dialog.dismiss();
        }
    }

    /**
     * Shows dialog containing two buttons
     * <p>
     * Set in the "onMapLongClick" listener, it has the task of letting the user set the selected position as the start / end point.
     *
     * @param selectedMarker  the selected marker
     */
    private void showMarkerDialog(Marker selectedMarker) {
        try {
            constraintLayout.setAlpha(0.5f);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            Objects.requireNonNull(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.partenza_destinazione_infowindow_marker, null);

            EndpointClickListener endpointListener = new EndpointClickListener();

            Button partenza = dialogView.findViewById(R.id.buttonPartenza);
            TextView destinazione = dialogView.findViewById(R.id.buttonDestinazione);

            partenza.setOnClickListener(endpointListener);
            destinazione.setOnClickListener(endpointListener);

            builder.setView(dialogView)
                    .setNegativeButton(getString(android.R.string.cancel), RoutePlannerFragment::ignoreDialogClick);
            dialog = builder.create();

            dialog.show();

            constraintLayout.setAlpha(1.0f);

        } catch (NullPointerException e) {
            // Reached when the fragment has lost its activity before the dialog is inflated.
            Log.e("Percorsi", getString(R.string.nullPointerException));
        }
    }

    //Creates a request for location
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates come at most every 2 s and only after moving at least 100 m, so small jitter
        // does not recentre the map.
        locationRequest.setInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(100.0f);
        return locationRequest;
    }

    /**
     * Callback for the result from requesting permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                //Check if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    appVars.setLocationRefused(false);
                }
                else{
                    //Permissions to access the fine location have not been granted to the app, with a default location
                    Location location = new Location("FakeProvider");
                    location.setLongitude(defaultLocation.longitude);
                    location.setLatitude(defaultLocation.latitude);
                    // The refusal flag stops onMapReady from prompting again and makes it use the
                    // default location instead.
                    appVars.setLocationRefused(true);
                }
            }
        }
    }

    /**
     * Request permission to access the fine location of the device.
     */
    private void requestLocationPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSION_ACCESS_FINE_LOCATION);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // nothing
    }

    private void moveToLastLocation(Task<Location> task) {
        // getResult is null when the device has no cached location, and the camera then uses the
        // default location.
        if (task.isSuccessful() &&
                task.getResult() != null) {
            Location lastLocation = task.getResult();
            LatLng currentPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // Set the map's camera position to the current location of the device.
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(
                            currentPosition,
                            16.5f));
        }
        else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 16.5f));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == ACTIVATE_LOCATION) &&
                (resultCode == Activity.RESULT_CANCELED)) {
            Location location = new Location("FakeProvider");
            location.setLongitude(defaultLocation.longitude);
            location.setLatitude(defaultLocation.latitude);
        }
    }
}
