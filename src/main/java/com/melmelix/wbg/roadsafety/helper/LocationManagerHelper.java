package com.melmelix.wbg.roadsafety.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

/**
 * Process-wide singleton that registers itself as the listener for location updates and forwards
 * fixes to HomeActivity while that activity is attached through setActivity.
 */
public class LocationManagerHelper implements LocationListener {

    private static final int HUNDRED_METER = 100;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    private static final long MIN_TIME_BW_UPDATES = 0;
    private static final int QTR_MINUTE = 1000 * 15;
    private static LocationManagerHelper instance = null;
    private String TAG = LocationManagerHelper.class.getName();
    private Context context;
    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;
    private boolean canGetLocation;
    private LocationManager locationManager;
    private Activity activity;
    private Location currentLocation;

    private LocationManagerHelper(Context context) {
        this.context = context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * the context they pass.
     */
    public static synchronized LocationManagerHelper getOrCreateInstance(Context context) {
        if (LocationManagerHelper.instance == null) {
            LocationManagerHelper.instance = new LocationManagerHelper(
                    context);
        }
        return LocationManagerHelper.instance;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * The enabled flags are refreshed only when both are false, so a provider switched off after
     * an earlier check still reads as enabled here.
     */
    public void startUsingGPS() {
        LogWriter.appendLog(TAG, "startUsingGPS");
            /*getting GPS status */
        if (!isNetworkEnabled && !isGPSEnabled)
            checkOrEnableGPS();
        try {
            // Updates are removed whenever the home screen pauses, so every call registers again.
            // GPS is tried first; once it registers, canGetLocation is true and the network branch
            // below is skipped, so at most one provider is registered at a time.
            canGetLocation = false;
            if (!canGetLocation && isGPSEnabled) {
                LogWriter.appendLog(TAG, "In !canGetLocation && isGPSEnabled.");
                // if GPS Enabled get lat/long using GPS Services
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                canGetLocation = true;
            }

            if (!canGetLocation && isNetworkEnabled) {
                LogWriter.appendLog(TAG, "!canGetLocation && isNetworkEnabled.");
                // if Network Enabled get lat/long using Network Services
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                canGetLocation = true;
            }
        }catch (Exception ex) {
            ErrorLogWriter.appendLog(TAG, "Exception: " + ex.getMessage());
        	promptEnableGPS();
        }
    }

    /**
     * The dialog cannot be closed by touching outside it; the positive button opens the system
     * location settings screen.
     */
    private void promptEnableGPS() {
        AlertDialog.Builder alertDialog = new AlertDialogBuilder(context)
                .getAlertDialog("GPS is settings",
                        "GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });


        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Does nothing while locationManager is null, leaving both enabled flags false.
     */
    public void checkOrEnableGPS() {
        LogWriter.appendLog(TAG, "checkOrEnableGPS");
        try {
            // getting GPS status
            if (locationManager != null) {
                isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                LogWriter.appendLog(TAG, "checkOrEnableGPS" + "isGPSEnabled: "
                        + isGPSEnabled + " isNetworkEnabled: "
                        + isNetworkEnabled);
                if (!isNetworkEnabled && !isGPSEnabled) {
                    promptEnableGPS();
                }
            }
        } catch (Exception ex) {
            ErrorLogWriter.appendLog(TAG, "Exception: " + ex.getMessage());
        }

    }

    /**
     * Returns null when neither provider has a last known fix or when updates were never
     * registered, since both lookups need canGetLocation.
     */
    public Location getLocation() {

        double gpsDistance = 0;
        LogWriter.appendLog(TAG, "getLocation" + "canGetLocation: " + canGetLocation
                + " isGPSEnabled: " + isGPSEnabled + " isNetworkEnabled: "
                + isNetworkEnabled);

        Location locationGPS = getLocationFromGPSProvider();
        Location locationNet = getLocationFromNetWorkProvider();

        Location location;
        if (locationGPS == null) {
            location = locationNet;
        } else {
            if (locationNet == null) {
                location = locationGPS;
            } else {
                // prefer GPS when both fixes are close together
                gpsDistance = distanceInMiles(locationGPS, locationNet);
                // The threshold is in miles, so 0.01 is about 16 metres; a GPS fix farther than
                // that from the network fix is passed over for the network fix.
                if (gpsDistance <= 0.01) {
                    location = locationGPS;
                } else {
                    location = locationNet;
                }
            }
        }

        return location;
    }

    /**
     * Spherical law of cosines giving miles: one degree of arc is 60 nautical miles of 1.1515
     * statute miles each, so points one degree apart on the equator give about 69.09.
     */
    private double distanceInMiles(Location loc1, Location loc2) {

        double theta = loc1.getLongitude() - loc2.getLongitude();
        double dist = Math.sin(deg2rad(loc1.getLatitude()))
                * Math.sin(deg2rad(loc2.getLatitude()))
                + Math.cos(deg2rad(loc1.getLatitude()))
                * Math.cos(deg2rad(loc2.getLatitude()))
                * Math.cos(deg2rad(theta));
        // Rounding can push dist slightly above 1 for identical points, where Math.acos would
        // return NaN, so it is capped at 1.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;//mile

        return dist;
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    private Location getLocationFromGPSProvider() {
        Location location = null;
        LogWriter.appendLog(TAG, "isGPSEnabled: " + isGPSEnabled);
        try {
            if (canGetLocation && isGPSEnabled) {
                Log.d("getLocation", "In isGPSEnabled");
                location = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            ErrorLogWriter.appendLog(TAG, "Exception: " + ex.getMessage());
        }
        ErrorLogWriter.appendLog(TAG, "location GPS: " + location);
        return location;
    }

    private Location getLocationFromNetWorkProvider() {
        Location location = null;
        // get location from Network Provider
        LogWriter.appendLog(TAG, "isNetworkEnabled: " + isNetworkEnabled);
        try {
            if (canGetLocation && isNetworkEnabled) {
                Log.d("getLocation", "In isNetworkEnabled");
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            ErrorLogWriter.appendLog(TAG, "Exception: " + ex.getMessage());
        }
        ErrorLogWriter.appendLog(TAG, "location Net: " + location);
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are forwarded only when the attached activity is exactly HomeActivity; a subclass
        // does not match.
        if (activity != null
                && activity.getClass() == HomeActivity.class) {
            Log.d(TAG, "getting location onLocationChanged");
            if (isBetterLocation(location, currentLocation)) {
                currentLocation = location;
                ((HomeActivity) activity)
                        .populateLocationTextView(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        if (activity != null
                && activity.getClass() == HomeActivity.class) {
            Log.d(TAG, "getting location onLocationChanged");
            // The refreshed value may be null, and it replaces currentLocation, so the next fix is
            // then accepted without comparison.
            currentLocation = getLocation();
            ((HomeActivity) activity)
                    .populateLocationTextView(currentLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any provider being disabled, even while the other stays on, shows the settings prompt.
        promptEnableGPS();
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the
     *                            new one
     */
    protected boolean isBetterLocation(Location location,
                                       Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // QTR_MINUTE is 15000 ms; a new fix more than 15 seconds newer always wins, one more than
        // 15 seconds older always loses.
        boolean isSignificantlyNewer = timeDelta > LocationManagerHelper.QTR_MINUTE;
        boolean isSignificantlyOlder = timeDelta < -LocationManagerHelper.QTR_MINUTE;
        boolean isNewer = timeDelta > 0;

        // If it's been more than fifteen seconds since the current location, use
        // the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is more than fifteen seconds older, it must be
        // worse
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > LocationManagerHelper.HUNDRED_METER;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            // A newer but less accurate fix is accepted only when it is at most 100 m worse and
            // from the same provider.
            return isNewer && !isSignificantlyLessAccurate
                    && isFromSameProvider;
        }
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
