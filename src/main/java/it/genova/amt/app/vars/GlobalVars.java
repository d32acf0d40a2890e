/*
 * Application subclass that keeps app-wide state for the life of the process. It holds helpers
 * built on first request, location permission and refusal flags, the last and current locations, a
 * section title, and an in-memory bitmap cache keyed by image id. Each getter returns the field as
 * last set, or the initial value if it was never set.
 */
package it.genova.amt.app.vars;

import android.graphics.Bitmap;
import android.location.Location;

import androidx.multidex.MultiDexApplication;

import java.util.HashMap;

import app.amt.AnalyticsLogger;
import app.amt.AppPreferences;
import app.amt.DatabaseHelper;

public class GlobalVars extends MultiDexApplication {
    private DatabaseHelper databaseHelper = null;
    private AppPreferences dataStore = null;
    private AnalyticsLogger analyticsLogger = null;
    private boolean assistiveAnswered = false;
    private boolean locationRefused = false;
    /**
     * Boxed, so setHasLocationPermission accepts null even though the field starts at false.
     */
    private Boolean hasLocationPermission = false;
    private String sectionTitle;
    private Location lastLocation;
    private Location currentLocation;
    /**
     * A second cacheBitmap with the same id replaces the first; the shown code never removes
     * entries.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Builds the logger on the first call and returns that same instance afterwards.
     */
    public AnalyticsLogger getAnalyticsLogger() {
        if (this.analyticsLogger == null) {
            this.analyticsLogger = new AnalyticsLogger(this);
        }
        return this.analyticsLogger;
    }

    public String getSectionTitle() {
        return this.sectionTitle;
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * Builds the DatabaseHelper on the first call.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (this.databaseHelper == null) {
            this.databaseHelper = new DatabaseHelper(this);
        }
        return this.databaseHelper;
    }

    public AppPreferences getDataStore() {
        // Same lazy pattern as the other helpers: one AppPreferences per application object, built
        // with it as context.
        if (this.dataStore == null) {
            this.dataStore = new AppPreferences(this);
        }
        return this.dataStore;
    }

    public Bitmap getCachedBitmap(String imageId) {
        // Returns null for an id that was never cached.
        return this.bitmapCache.get(imageId);
    }

    public boolean isLocationRefused() {
        return this.locationRefused;
    }

    public boolean isAssistiveAnswered() {
        return this.assistiveAnswered;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void setCurrentLocation(Location location) {
        this.currentLocation = location;
    }

    public void setLocationRefused(boolean locationRefused) {
        this.locationRefused = locationRefused;
    }

    public void setHasLocationPermission(Boolean hasLocationPermission) {
        this.hasLocationPermission = hasLocationPermission;
    }

    public void setAssistiveAnswered(boolean assistiveAnswered) {
        this.assistiveAnswered = assistiveAnswered;
    }

    public void cacheBitmap(String imageId, Bitmap bitmap) {
        this.bitmapCache.put(imageId, bitmap);
    }
}
