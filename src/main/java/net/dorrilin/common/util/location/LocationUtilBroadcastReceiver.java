package net.dorrilin.common.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

/**
 * Target of the fused provider's PendingIntent; repackages results as a local broadcast and caches
 * the last location.
 */
public class LocationUtilBroadcastReceiver  extends BroadcastReceiver {

    // This will be our main receiver during application lifecycle
    public static final String ACTION_NAME = "net.dorrilin.common.util.location.LocationUtilBroadcastReceiver.PROCESS_UPDATES";
    /**
     * Action of the local broadcast that createBroadcastReceiver listens for.
     */
    public static final String INTENT_NAME = "LocationUtilBroadcastUpdate";
    public static final String INTENT_EXTRA = "LastKnownLocation";
    public static final String INTENT_VALID = "IsValid";
    private static final String TAG = "LUBroadcastReceiver";



    @Override
    public void onReceive(Context context, Intent intent) {

        // Ignores intents with another action, so it only reacts to the registered request.
        if (intent != null && ACTION_NAME.equals(intent.getAction())) {

            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            LocationResult result = LocationResult.extractResult(intent);

            // A location result takes precedence over an availability-only intent.
            if (result != null) {

                // This library supports only the latest location
                // Other forms of tracking (sync location reference intervals, etc.) should be implemented outside of this library.
                // So we simply set the last known location and will reference that later with other utilities

                Location location = result.getLastLocation();
                LocationUtil.setLastKnownLocation(location);
                // Valid only when the result actually carried a location.
                createAndBroadcastIntent(context, location, location != null);

            } else if (availability != null) {

                // Determine if the location result failed because location was not available
                if (!availability.isLocationAvailable()) {

                    createAndBroadcastIntent(context, null, false);
                }

            } else {

                createAndBroadcastIntent(context, null, false);
            }
        }


    }

    private void createAndBroadcastIntent(Context context, Location lastKnown, boolean valid) {

        // Create an Intent for our broadcast
        Intent broadcast = new Intent(INTENT_NAME);
        // lastKnown may be null; receivers must check INTENT_VALID before reading it.
        broadcast.putExtra(INTENT_EXTRA, lastKnown);
        broadcast.putExtra(INTENT_VALID, valid);

        // Broadcast locally only, so other apps cannot listen to our broadcasts (as they may contain private user data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        // Also make sure this instance is globally available (as a convenience, saves a lot of shuffling data... instead,
        // we just make sure there is always an up-to-date instance of the last known location).
        // Please note if you use a setLastKnown location on any other thread, it will overwrite what is here!

        LocationUtil.setLastKnownLocation(lastKnown);
    }
}
