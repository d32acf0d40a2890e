/*
 * Shows transit stops as clustered markers on a Google map, centred on the device position when
 * fine location permission is granted. Stops are loaded once in onCreate. On every resume,
 * getMapAsync calls onMapReady, which picks a camera target and then calls refreshMarkers. The
 * target is the position saved in onPause, the last known location or a fixed default.
 * refreshMarkers rebuilds the cluster manager and all markers. Tapping a marker's info window
 * opens StopDetailFragment for that stop. The permissionDenied flag, set from the permission
 * result, stops onMapReady from asking again and sends it to the default location.
 */
package app.assistive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;

import app.timetable.StopDetailFragment;

import app.transit.MapClusterItem;
import app.transit.Stop;
import app.transit.StopInfoWindowAdapter;

/**
 * The lint suppression covers the location calls. getLastLocation and setMyLocationEnabled(true)
 * are reached only after a fine-location check in onMapReady, and setMyLocationEnabled(false) only
 * after a fine or coarse check in onPause.
 */
@SuppressLint("MissingPermission")
public class NearbyMapFragment extends Fragment implements OnMapReadyCallback
{
    private MapView mapView;

    private GoogleMap map;
    private FusedLocationProviderClient locationClient;
    /**
     * Replaced by a new instance on each refreshMarkers call. It is null until the first refresh.
     */
    private ClusterManager<MapClusterItem> clusterManager;
    private FragmentTransaction fragTransaction;

    private Context context;
    private Activity activity;
    private List<Stop> stops;
    /**
     * Camera target when permission is denied, the permission request is cancelled, or no last
     * location is available.
     */
    private final LatLng defaultLocation = new LatLng(44.40718911, 8.93407648);
    /**
     * Set to true when the user refuses the request with code 1. While it is true, onMapReady
     * neither asks again nor enables the location layer.
     */
    private boolean permissionDenied = false;
    /**
     * The camera centre saved by onPause. onMapReady restores it so that coming back to the screen
     * keeps the user's view instead of jumping to the device location.
     */
    private LatLng lastPosition = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this.getContext();
        activity = getActivity();

        lastPosition = null;

        if( activity != null )
        {
            DatabaseHelper dataStore = ((GlobalVars) activity.getApplication()).getDatabaseHelper();

            try
            {
                stops = dataStore.getStops(false);
            } catch( Exception e )
            {
                // If loading fails, the map shows no stops and an alert carries the exception
                // message.
                stops = new ArrayList<>();
                AppUtils.showAlert(context, "", e.getMessage());
            }
        }

        Objects.requireNonNull(context);
        // The fused location client is built from the fragment's context, which must be non-null
        // here.
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request cancelled: show the default location.
        if( requestCode == 10 && resultCode == Activity.RESULT_CANCELED )
        {
            // If the map is not ready yet, nothing happens here; onMapReady positions the camera
            // later.
            if( map == null )
            {
                return;
            }

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 16.5f));
            refreshMarkers();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // MapView needs every host lifecycle call forwarded: onCreate in onCreateView, then
        // onResume, onPause and onDestroy in the matching callbacks.
        mapView.onPause();
        if( map == null )
        {
            return;
        }

        lastPosition = map.getCameraPosition().target;
        // setMyLocationEnabled needs a location permission, so the layer is turned off only when
        // fine or coarse location is granted.
        if( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )
            map.setMyLocationEnabled(false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // mapView is null if onCreateView never ran.
        if( mapView != null )
            mapView.onDestroy();
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_dintorni, container, false);
        ((GlobalVars) Objects.requireNonNull(activity).getApplication()).setSectionTitle(getString(R.string.menu_dintorni));

        mapView = view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
        // Because this runs on every resume, onMapReady runs again each time and repositions the
        // camera and rebuilds the markers.
        mapView.getMapAsync(this);
        System.gc();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        System.gc();

        map = googleMap;
        // This registers the manager from the previous refreshMarkers, or null on the first run.
        // refreshMarkers then registers its own new manager.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Only fine location counts here. With coarse alone, the code goes to the request branch.
        if( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) )
        {
            //Abbiamo il permesso
            map.setMyLocationEnabled(true);
            // lastPosition is set only by onPause, so on first display the fused client is asked
            // for the last known location.
            if( lastPosition != null )
            {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, 16.5f));
                refreshMarkers();
            }
            else
            {
                // Binding the listener to the activity removes it when the activity stops.
                locationClient.getLastLocation().addOnCompleteListener(activity, this::onLocationResult);
            }
        }
        else if( !permissionDenied )
        {
            // The rationale dialog requests the permission only after the user confirms it.
            if( ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) )
            {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.gps_permission_explanation));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), this::onPermissionDialogConfirmed);

                alertDialog.show();
            }
            else
            {
                // Request code 1 is the one onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        else
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 16.5f));
            refreshMarkers();
        }
    }

    private void onLocationResult(Task<Location> task)
    {
        LatLng position;
        // A successful task can still carry a null location, for example when none is cached. Both
        // that case and a failure fall back to defaultLocation.
        if( task.isSuccessful() && task.getResult() != null )
        {
            Location location = task.getResult();
            position = new LatLng(location.getLatitude(), location.getLongitude());
        }
        else
        {
            position = defaultLocation;
        }

        // Every camera move in this class uses zoom 16.5.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.5f));
        refreshMarkers();
    }

    private void onPermissionDialogConfirmed(DialogInterface dialogInterface, int i)
    {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted, and that case is treated as a
        // denial.
        if( requestCode == 1 )
        {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                // This does not move the camera. The grant takes effect the next time onMapReady
                // runs, after a resume.
                permissionDenied = false;
            }
            else
            {
                Location fake = new Location("FakeProvider");
                fake.setLongitude(defaultLocation.longitude);
                fake.setLatitude(defaultLocation.latitude);
                permissionDenied = true;
            }
        }
    }

    private void refreshMarkers()
    {
        // A fresh manager, map.clear() and the two re-registered listeners make sure old markers
        // go away and camera-idle and marker clicks reach the current manager.
        clusterManager = new ClusterManager<>(context, map);
        map.clear();
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);

        // Keys run from 0 to stops.size()-1. For example, with three stops the ranks are 0, 1 and
        // 2.
        HashMap<Integer, Stop> stopsByRank = new HashMap<>();
        // A single descriptor is shared by every marker.
        BitmapDescriptor markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker);

        for( int i = 0; i < stops.size(); i++ )
        {
            Stop stop = stops.get(i);

            MarkerOptions opt = new MarkerOptions();
            opt.position(stop.getLocation());
            opt.title(stop.getName());
            opt.snippet(stop.getAddress());
            opt.icon(markerImage);

            MapClusterItem marker = new MapClusterItem(opt);
            // The rank is the index into stops and the key in stopsByRank, which is how a tapped
            // item finds its stop.
            marker.setRank(i);
            clusterManager.addItem(marker);

            stopsByRank.put(marker.getRank(), stop);
        }

        // When the fragment has no manager, the items are added but no info window adapter or
        // renderer is set and cluster() is not called.
        if( getFragmentManager() == null )
        {
            return;
        }

        StopInfoWindowAdapter infoAdapter = new StopInfoWindowAdapter(getLayoutInflater());
        map.setInfoWindowAdapter(infoAdapter);
        // Each lambda captures the map built in this call, so a click always resolves against the
        // current set of items.
        clusterManager.setOnClusterItemInfoWindowClickListener(marker -> openStopDetail(stopsByRank, marker));

        // The map forwards info window clicks to the manager, which passes them to the item
        // listener set above.
        map.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setRenderer(new StopClusterRenderer(activity.getApplicationContext(), map, clusterManager));
        clusterManager.setAnimation(true);
        // cluster() groups the added items and draws them with the renderer set above.
        clusterManager.cluster();
        // Returning true marks the cluster click as handled.
        clusterManager.setOnClusterClickListener(NearbyMapFragment::acceptCluster);
    }

    private static boolean acceptCluster(Cluster<MapClusterItem> cluster)
    {
        return true;
    }

    private void openStopDetail(HashMap<Integer, Stop> stopsByRank, MapClusterItem item)
    {
        Bundle args = new Bundle();
        Stop stop = stopsByRank.get(item.getRank());
        // Every item added in refreshMarkers has its rank in stopsByRank.
        Objects.requireNonNull(stop);

        // The detail screen receives the stop code under the key "id".
        args.putString("id", stop.getCode());

        StopDetailFragment stopDetailFrag = new StopDetailFragment();
        stopDetailFrag.setArguments(args);

        if( getFragmentManager() == null )
        {
            return;
        }

        fragTransaction = getFragmentManager().beginTransaction();

        // Adding to the back stack lets Back return to the map. commitAllowingStateLoss commits
        // even after the state is saved, but then the change may be lost if the activity is
        // restored.
        fragTransaction.replace(R.id.fragmentContainer, stopDetailFrag);
        fragTransaction.addToBackStack(null);
        fragTransaction.commitAllowingStateLoss();
    }

    class StopClusterRenderer extends DefaultClusterRenderer<MapClusterItem>
    {
        StopClusterRenderer(Context context, GoogleMap map, ClusterManager<MapClusterItem> clusterManager)
        {
            super(context, map, clusterManager);
        }

        /**
         * Copies the stop's icon, snippet and title from the item onto each marker before it is
         * drawn.
         */
        @Override
        protected void onBeforeClusterItemRendered(MapClusterItem clusterItem, MarkerOptions markerOptions)
        {
            markerOptions.icon(clusterItem.getIcon());
            markerOptions.snippet(clusterItem.getSnippet());
            markerOptions.title(clusterItem.getTitle());
        }
    }
}
