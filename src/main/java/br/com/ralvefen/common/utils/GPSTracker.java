package br.com.ralvefen.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * The device location from the GPS and network providers: the last known fix at once, then the
 * updates the providers send until stopTracking. Without a fix the coordinates and distances
 * read 0.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = "GPSTracker";
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager mLocationManager;
    private boolean mProviderEnabled;
    private Location mLocation;

    public GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        // GPS first; the network fix is used when GPS has none
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!mLocationManager.isProviderEnabled(provider)) {
                    continue;
                }
                mProviderEnabled = true;
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this,
                        Looper.getMainLooper());
                if (mLocation == null) {
                    mLocation = mLocationManager.getLastKnownLocation(provider);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * True when a provider is enabled and a location is known.
     */
    public boolean canGetLocation() {
        return mProviderEnabled && mLocation != null;
    }

    public Location getLocation() {
        return mLocation;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    /**
     * Meters from the current location to the given one.
     */
    public float getDistanceTo(Location location) {
        return mLocation != null ? mLocation.distanceTo(location) : 0;
    }

    public void stopTracking() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
