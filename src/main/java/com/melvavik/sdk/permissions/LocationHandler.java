/*
 * Tracks whether location access is available, asks the user for it, and keeps a best current
 * Location fed by Android's network and GPS providers. init must be called once with a Context
 * before getInstance, which otherwise throws, and requestPermission needs an Activity from
 * setCurrentActivity. Once fine-location permission is granted, registerForLocation lazily sets up
 * a provider-change receiver and a LocationListener, seeds the location from last known fixes, and
 * subscribes to both providers. Each incoming fix passes through shouldUpdateUsingNewLocation,
 * which weighs age against accuracy. Accepted fixes, and permission changes as PermissionUpdated
 * events, are posted on the SDK's default bus.
 */
package com.melvavik.sdk.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvavik.ono.common.logging.Logger;
import com.melvavik.sdk.payments.YocoPaymentSDK;

import java.util.Date;

public class LocationHandler {
    /**
     * Set once by init and not replaced afterwards; getInstance throws while it is null.
     */
    private static LocationHandler INSTANCE;
    private static final String TAG = "LocationHandler";
    public static final int LOCATION_PERMISSION_CODE = 1;

    /**
     * Set by checkedNeverAskAgain and not reset here; it switches requestPermission to the app
     * settings screen and turns a non-granted state into DENIED instead of NEVER_REQUESTED.
     */
    private boolean hasCheckedNeverAskAgain = false;
    /**
     * Written only by checkIfLocationIsEnabled; on API 23 and above it means fine-location
     * permission is granted, and below that it means the device location mode is not off.
     */
    public boolean locationEnabled;
    /**
     * Guards registerForLocation against subscribing twice, and stopListeningForLocation against
     * removing updates when not subscribed.
     */
    private boolean listeningForLocation = false;

    private Location currentLocation;

    private Activity currentActivity;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private LocationProviderChangeListener providerChangeListener;
    private Context context;

    /**
     * Both limits are used when judging fixes; the age limit of 300000 ms is five minutes.
     */
    private static double locationAccuarcyLimit = 5000.0; //meters, lower number means better accuracy.
    private static double locationAgeLimit = 300000.0; //milliseconds, lower number means closer to now.

    public static LocationHandler getInstance() {
        if (INSTANCE == null)
            throw new IllegalStateException("LocationHandler has not been initialized, please call LocationHandler.init(this) inside your application.onCreate");

        return INSTANCE;
    }

    public static void init(Context context) {
        if (INSTANCE != null)
            return;

        // Keeps the application context rather than the passed one, so the singleton does not hold
        // on to an Activity.
        INSTANCE = new LocationHandler(context.getApplicationContext());

        Logger.INSTANCE.d(TAG, "LocationHandler instantiated");
    }

    private LocationHandler(Context context) {
        this.context = context;

    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void checkedNeverAskAgain() {
        this.hasCheckedNeverAskAgain = true;
        this.postPermissionUpdate();
    }

    /**
     * Maps the two flags to one state: granted wins; otherwise the state is DENIED only after
     * checkedNeverAskAgain, and NEVER_REQUESTED before it.
     */
    private void postPermissionUpdate() {
        String permissionState;

        if (this.locationEnabled)
            permissionState = PermissionState.GRANTED;
        else if (this.hasCheckedNeverAskAgain)
            permissionState = PermissionState.DENIED;
        else
            permissionState = PermissionState.NEVER_REQUESTED;


        YocoPaymentSDK.getInstance().getDefaultBus().post(new PermissionUpdated(PermissionType.LOCATION, permissionState));
    }


    /**
     * Recomputes locationEnabled and then posts the result, so both direct callers and the
     * provider-change receiver broadcast the current state.
     */
    public void checkIfLocationIsEnabled() {
        int locationMode = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.locationEnabled = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? false : true;

        } else {
            // On older APIs the device location mode stands in for permission; a missing setting
            // leaves locationMode at 0, the off mode, so the result is false.
            try {
                locationMode = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                this.locationEnabled = false;
                e.printStackTrace();
            }

            this.locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        this.postPermissionUpdate();
    }

    /**
     * Without an Activity from setCurrentActivity this only logs; the permission result or the
     * return from settings arrives in that Activity under LOCATION_PERMISSION_CODE.
     */
    public void requestPermission() {
        Logger.INSTANCE.d(TAG, "Request permission (has previously denied) " + this.hasCheckedNeverAskAgain);
        Log.d("PERMISSIONS", "REQUEST");
        if (this.currentActivity != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Before never-ask-again is reported, the system dialog asks for fine and coarse
                // location together.
                if (!this.hasCheckedNeverAskAgain) {
                    ActivityCompat.requestPermissions(this.currentActivity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOCATION_PERMISSION_CODE);


                } else {
                    // User has previously declined, bring up setting dialog
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
                    intent.setData(uri);
                    this.currentActivity.startActivityForResult(intent, LOCATION_PERMISSION_CODE);
                }
            } else {
                // Below API 23 there is no runtime prompt, so the user is sent to the device
                // location settings instead.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                this.currentActivity.startActivity(intent);
            }
        } else {
            Log.e("PERMISSIONS", "NO ACTIVITY!");
        }

    }

    /**
     * Called from registerForLocation only while no receiver exists; the state is checked and
     * posted before the receiver is registered and before the listener is built.
     */
    private void instantiateProviders() {
        Logger.INSTANCE.d(TAG, "Initializing providers");
        this.providerChangeListener = new LocationProviderChangeListener();

        this.checkIfLocationIsEnabled();

        // Each providers-changed broadcast makes the receiver call checkIfLocationIsEnabled, which
        // posts the state again.
        this.context.getApplicationContext().registerReceiver(this.providerChangeListener, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);


        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                // Accepted fixes replace currentLocation and are posted on the default bus as the
                // Location object itself.
                if (shouldUpdateUsingNewLocation(location)) {
                    currentLocation = location;
                    YocoPaymentSDK.getInstance().getDefaultBus().post(currentLocation);
                }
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
        };
    }

    /**
     * Does nothing if already listening or if fine-location permission is missing; the permission
     * check is why the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    public void registerForLocation() {

        if (!listeningForLocation) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                if (this.providerChangeListener == null) {
                    this.instantiateProviders();
                }

                listeningForLocation = true;

                Logger.INSTANCE.d(TAG, "Start listening");

                // Seeds currentLocation from the network provider's last fix, falling back to GPS,
                // so getLocation can answer before any update arrives; this seed is neither
                // filtered nor posted.
                this.currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (this.currentLocation == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    this.currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Both providers send updates at most every 60000 ms with no minimum distance,
                    // through one shared listener, so fixes from either compete in
                    // shouldUpdateUsingNewLocation.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, locationListener);
                } else {
                    Logger.INSTANCE.w(TAG, "WARNING: Could not start listening on NETWORK_PROVIDER");
                }

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListener);
                } else {
                    Logger.INSTANCE.w(TAG, "WARNING: Could not start listening on GPS_PROVIDER");
                }
            }
        }
    }

    /**
     * Leaves the receiver and listener objects in place, so a later registerForLocation subscribes
     * again without rebuilding them.
     */
    public void stopListeningForLocation() {
        if (locationManager != null && listeningForLocation) {

            Logger.INSTANCE.d(TAG, "Stop listening");

            listeningForLocation = false;

            locationManager.removeUpdates(this.locationListener);
        }
    }

    /**
     * The rules are checked in order and the first match decides. No current fix: take the new
     * one. Current older than five minutes: replace with any newer fix. New fix that is stale and
     * not newer: drop it. Current worse than 5000 m: replace with any more accurate fix. New fix
     * too inaccurate and not more accurate: drop it. Otherwise the new fix wins. Examples: a
     * current fix 10 minutes old loses to one 2 minutes old whatever the accuracy; with both
     * recent, a 20 m fix still gives way to an 80 m one.
     */
    private boolean shouldUpdateUsingNewLocation(Location freshlyReceivedLocation) {

        Logger.INSTANCE.d(TAG, "Have new location");
        if (currentLocation == null) {
            Logger.INSTANCE.d(TAG, "Don't have a location, setting this one.");
            return true;
        }

        // Ages are the current time minus the fix's getTime in milliseconds, held as doubles to
        // compare with locationAgeLimit.
        double timeDeltaCurrent = (double) new Date().getTime() - currentLocation.getTime()  ;


        boolean isCurrentLocationTooOld = timeDeltaCurrent > locationAgeLimit;
        boolean isNewLocationTooOld = ((double) new Date().getTime() - freshlyReceivedLocation.getTime() > locationAgeLimit);
        boolean isNewLocationNewer = (freshlyReceivedLocation.getTime() - currentLocation.getTime()) > 0;

        if (isCurrentLocationTooOld && isNewLocationNewer) {
            Logger.INSTANCE.d(TAG, "Updated location because current too old and is newer");
            return true;
        }

        //If the received location is very old (beyond 5 minutes...), ignore it, unless  the one we have is even older
        if (isNewLocationTooOld && !isNewLocationNewer) {
            Logger.INSTANCE.d(TAG, "Location discarded, is too old");
            return false;
        }


        boolean isCurrentLocationNotAccurateEnough = this.currentLocation.getAccuracy() > locationAccuarcyLimit;
        boolean isNewLocationNotAccurateEnough = freshlyReceivedLocation.getAccuracy() > locationAccuarcyLimit;
        boolean isNewLocationMoreAccurate = (currentLocation.getAccuracy() - freshlyReceivedLocation.getAccuracy()) > 0;


        if (isCurrentLocationNotAccurateEnough && isNewLocationMoreAccurate ) {
            Logger.INSTANCE.d(TAG, "Updated location because it is more accurate");
            return true;
        }

        if (isNewLocationNotAccurateEnough && !isNewLocationMoreAccurate ){
            Logger.INSTANCE.d(TAG, "Location discarded, not accurate enough");
            return false;
        }
        Logger.INSTANCE.d(TAG, "Using new location (is accurate enough and young enough)");
        return true;
    }

    private boolean isLocationValid(Location location) {
        if (location == null) return false;

        double timeDeltaCurrent = (double) new Date().getTime() - currentLocation.getTime()  ;



        if (this.currentLocation == null || (this.currentLocation.getAccuracy() > locationAccuarcyLimit || timeDeltaCurrent > locationAgeLimit)){
            Logger.INSTANCE.d(TAG, "Location is not valid. Desired Accuracy = " + locationAccuarcyLimit + ". TimeDelta requirement = "+ locationAgeLimit );
            return false;
        }

        Logger.INSTANCE.d(TAG, "Location is valid Accuracy and timeDelta" + this.currentLocation.getAccuracy() + timeDeltaCurrent);

        return true;
    }

    /**
     * Returns whatever fix is held, which is null before any registration or fix and may lie
     * outside the age and accuracy limits.
     */
    @Nullable
    public Location getLocation() {
        Logger.INSTANCE.d(TAG, "Getting location, it exists " + (this.currentLocation != null));
        return this.currentLocation;
    }
}
