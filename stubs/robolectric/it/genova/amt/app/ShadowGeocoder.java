// Stand-in for the geocoding service that Android's Geocoder asks on a device (Google's, which
// can't be reached here): a Robolectric shadow, registered for every run in robolectric.properties.
// A point gets the address of the nearest stop of the stand-in's data (stubs/data/stops.csv), and
// no address when every stop is farther than 500 m.
package it.genova.amt.app;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static final float NEAR = 500;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return Files.readAllLines(Paths.get("stubs/data/stops.csv")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).map(line -> line.split(";"))
                .filter(stop -> metres(latitude, longitude, stop) <= NEAR)
                .sorted(Comparator.comparingDouble(stop -> metres(latitude, longitude, stop)))
                .limit(maxResults)
                .map(stop -> {
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, stop[2]);
                    return address;
                })
                .collect(Collectors.toList());
    }

    private static float metres(double latitude, double longitude, String[] stop) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, Double.parseDouble(stop[3]), Double.parseDouble(stop[4]), result);
        return result[0];
    }
}
