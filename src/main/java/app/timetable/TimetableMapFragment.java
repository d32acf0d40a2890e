/*
 * Plots the stops of one line variant on a Google map. onCreateView reads "id" and "andata" from
 * the arguments, loads forward or backward stops from DatabaseHelper, and shows a dialog whose
 * button leaves the screen when none come back. It then creates and resumes the MapView and hands
 * the stops to showMarkers once the map is ready. showMarkers adds the markers, fits the camera to
 * them and opens StopDetailFragment when a marker's info window is tapped. The map and mapView
 * fields are shared by these callbacks and the lifecycle overrides.
 */
package app.timetable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.genova.amt.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.amt.AppUtils;
import app.amt.DatabaseHelper;

import app.transit.Journey;
import app.transit.Stop;

public class TimetableMapFragment extends Fragment {
    private GoogleMap map;
    private MapView mapView;

    /**
     * Positive-button handler of the no-data dialog: dismisses it, then pops the back stack to
     * return to the previous screen.
     */
    private void closeOnConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Marker ids are mapped back to stops for info window clicks.
     */
    private void showMarkers(List<Stop> stops, GoogleMap googleMap) {
        // Kept in the field because the info window adapter and its click listener both read map
        // later.
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        settings.setAllGesturesEnabled(true);
        settings.setMapToolbarEnabled(false);
        // Built fresh on each call and captured by the info-window click listener, which resolves
        // the tapped marker through it.
        Map<String, Stop> stopsByMarkerId = new HashMap<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < stops.size(); i++) {
            MarkerOptions m = new MarkerOptions();
            m.position(stops.get(i).getLocation());
            m.title(stops.get(i).getName());
            // First stop gets the start icon, last the finish icon, others the plain marker; with
            // 3 stops that is start, marker, finish. With one stop i == 0 matches first, so it
            // shows the start icon.
            if (i == 0) {
                m.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
            } else if (i == stops.size() - 1) {
                m.icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_marker));
            } else {
                m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            }
            Marker addMarker = map.addMarker(m);
            stopsByMarkerId.put(addMarker.getId(), stops.get(i));
            builder.include(stops.get(i).getLocation());
        }
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here makes the map keep its default window frame and call
                // getInfoContents for the contents.
                return null;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getInfoContents(Marker marker) {
                getLayoutInflater().inflate(R.layout.info_window_marker, null);
                // The click listener is installed from inside getInfoContents, so it is set again
                // each time an info window is built and is only in place once one has been shown.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Bundle args  = new Bundle();
                        try {
                            // A marker id missing from stopsByMarkerId gives null; requireNonNull
                            // then throws NullPointerException, which the catch below logs instead
                            // of navigating.
                            Stop s = stopsByMarkerId.get(marker.getId());
                            Objects.requireNonNull(s);
                            args.putString("id",s.getCode());
                            Fragment fragment = new StopDetailFragment();
                            fragment.setArguments(args);
                            if (getFragmentManager() != null) {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragmentContainer, fragment);
                                transaction.addToBackStack(null);
                                transaction.commitAllowingStateLoss();
                            }
                        } catch (NullPointerException n) {
                            Log.e("OrariMappa", getString(R.string.nullPointerExceptionMappa));
                        }
                    }
                });
                // Null contents let the map draw its default info window with the marker title.
                return null;
            }
        });
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // the camera is moved only for a non-empty list.
        if (!stops.isEmpty()) {
            if (getContext() != null) {
                // Fits all stops inside a box the size of the whole display, leaving 50 pixels of
                // padding on each side.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, 50);
                map.moveCamera(cu);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orari_mappa_universali, container, false);
        mapView = view.findViewById(R.id.map);
        Bundle args = getArguments();
        // Without arguments no stops are loaded and the map is never created or initialized.
        if (args != null) {
            DatabaseHelper db = new DatabaseHelper(getContext());
            String lineCode = args.getString("id");
            List<Stop> data = new ArrayList<>();
            try {
                // getBoolean returns false for a missing key, so absent "andata" selects the
                // BACKWARD variant.
                if (args.getBoolean("andata")) {
                    data = db.getVariantStops(lineCode, Journey.Direction.FORWARD);
                } else {
                    data = db.getVariantStops(lineCode, Journey.Direction.BACKWARD);
                }
            } catch (Exception e) {
                AppUtils.showAlert(getContext(), "", e.getMessage());
            }
            // The dialog only informs the user; setup below still runs, and the map stays up until
            // the dialog's button pops the back stack.
            if (data == null || data.isEmpty()) {
                Context context = getContext();
                // Throws NullPointerException if the fragment is no longer attached when the
                // dialog is about to be shown.
                Objects.requireNonNull(context);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.dialog_orari_mappa));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> closeOnConfirm(dialog,which));
                alertDialog.show();
            }
            // MapView needs lifecycle calls forwarded by hand. Here it is created with the saved
            // state and resumed immediately; onResume, onPause and onDestroyView forward the rest.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            try {
                // Any exception from map initialization is printed and ignored, and getMapAsync is
                // still called.
                MapsInitializer.initialize(Objects.requireNonNull(getActivity()).getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local so the lambda may capture it, since data is
            // reassigned above.
            List<Stop> finalData = data;
            mapView.getMapAsync((GoogleMap googleMap) -> showMarkers(finalData,googleMap));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment itself, mirroring onResume where it resumes after.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroying the map here ties its teardown to the fragment's view rather than to the
        // fragment.
        mapView.onDestroy();
        super.onDestroyView();
    }
}
