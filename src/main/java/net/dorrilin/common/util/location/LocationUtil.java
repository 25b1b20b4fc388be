package net.dorrilin.common.util.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.joda.time.DateTime;

/**
 * Holds at most one active update registration in sUtil; every static accessor is synchronized on
 * the class so start, stop and the cached location change atomically.
 */
public final class LocationUtil {

    // The interval at which we want updates
    private static final int INTERVAL_TIME = 5000;

    // We need a way to manage our only instance
    private static LocationUtil sUtil;

    // Allow location quality metrics
    private static final int LOCATION_QUALITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Last location delivered by the receiver; stays until replaced by a non-null location or
     * cleared.
     */
    private static Location sLocation;

    /**
     * Set together with sLocation, so it is null exactly when no location has been stored.
     */
    private static DateTime sLocationRequestTime;

    private static final float MIN_MULTIPLIER = 0.5f;
    private static final float MAX_MULTIPLIER = 2.0f;

    // Set up our core GMS location stuff
    private FusedLocationProviderClient mClient;
    private PendingIntent mPendingIntent;
    private Intent mIntent;
    private Context mContext;

    /**
     * Replaces any running registration: the old instance is unregistered before the new one
     * requests updates, so only one PendingIntent is active. Throws SecurityException if location
     * permission is missing.
     */
    public synchronized static void startLocationUpdates(Context context) throws SecurityException {


        // Fail fast before touching sUtil, so a null context leaves an existing registration
        // running.
        if (context == null) {

            throw new NullPointerException();
        }

        // Stop any previous requests

        if (sUtil != null) {

            sUtil.stopUpdates();
            sUtil = null;
        }

        // Now start fresh with a new instance
        sUtil = new LocationUtil(context.getApplicationContext());
    }

    public synchronized static void stopLocationUpdates() {

        if (sUtil != null) {

            sUtil.stopUpdates();
        }

        // Cleared even when already null, so repeated calls are harmless.
        sUtil = null;
    }

    public synchronized static Location getLastKnownLocation() {

        return sLocation;
    }
    /**
     * A null location is ignored, so a failed update never erases the previous fix.
     */
    public synchronized static void setLastKnownLocation(Location location) {


        if (location != null) {

            sLocation = location;
            sLocationRequestTime = DateTime.now();
        }
    }
    /**
     * Clears both fields together to keep the null pairing with the timestamp.
     */
    public synchronized static void clearLastKnownLocation() {


            sLocation = null;
            sLocationRequestTime = null;
    }

    public synchronized static Boolean hasLastKnownLocation() {

        return sLocation != null;
    }

    /**
     * Failure-less variant; failures are then only logged.
     */
    public static BroadcastReceiver createBroadcastReceiver(ILocationUtilSuccessCallback success) {

        return createBroadcastReceiver(success, null);
    }

    /**
     * Builds a receiver for the local INTENT_NAME broadcast. Success requires the IsValid extra to
     * be true; a missing intent or extra counts as failure.
     */
    public static BroadcastReceiver createBroadcastReceiver(final ILocationUtilSuccessCallback success, final ILocationUtilFailureCallback failure) {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                boolean isValid = intent != null && intent.getBooleanExtra(LocationUtilBroadcastReceiver.INTENT_VALID, false);

                if (isValid && success != null) {

                    // May still be null if the sender marked the result valid without attaching a
                    // location.
                    Location location = intent.getParcelableExtra(LocationUtilBroadcastReceiver.INTENT_EXTRA);

                    if (success != null) {

                        success.run(location);

                        Log.d("LOG", "Got location results:");
                        Log.d("LOG", location.toString());
                    }

                } else {
                    if (failure != null) {

                        failure.run();
                    }

                    Log.d("LOG", "Unable to receive broadcasted location results.");
                }
            }
        };
    }

    /**
     * Registering happens in the constructor, so creating an instance immediately starts updates.
     */
    public LocationUtil(Context context) throws SecurityException {

        // Make sure you pass the app context not an activity context or we can leak the activity
        mContext = context.getApplicationContext();

        // Create an Intent to use to generate our Pending Intent with the GMS client
         mIntent = new Intent(mContext, LocationUtilBroadcastReceiver.class);
         mIntent.setAction(LocationUtilBroadcastReceiver.ACTION_NAME);

        // FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent for every
        // instance, which is what lets a later removeLocationUpdates match it.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Our basic request
        LocationRequest request = new LocationRequest();
        // Updates every 5000 ms, batched for up to 10000 ms (MAX_MULTIPLIER), and never faster
        // than 2500 ms (MIN_MULTIPLIER).
        request.setInterval(INTERVAL_TIME);
        request.setMaxWaitTime((long) (INTERVAL_TIME * MAX_MULTIPLIER));
        request.setFastestInterval((long) (INTERVAL_TIME * MIN_MULTIPLIER));
        request.setPriority(LOCATION_QUALITY);

        // Setup our FusedLocationProviderClient (part of GMS client collection)
        mClient = LocationServices.getFusedLocationProviderClient(mContext);

        // You must still have permission before you request location updates or it will throw a SecurityException
        mClient.requestLocationUpdates(request, mPendingIntent);
    }

    /**
     * Idempotent: fields are nulled afterwards, so a second call (for example from finalize) does
     * nothing.
     */
    private void stopUpdates() {

        if (mClient != null && mPendingIntent != null) {

            // Delivers any batched locations still pending, then unregisters.
            mClient.flushLocations();
            mClient.removeLocationUpdates(mPendingIntent);
        }

        mClient = null;
        mPendingIntent = null;
        mIntent = null;

    }


    /**
     * Backstop only; finalization timing is not guaranteed, so callers should use
     * stopLocationUpdates.
     */
    @Override
    public void finalize() {

        stopUpdates();
    }
}
