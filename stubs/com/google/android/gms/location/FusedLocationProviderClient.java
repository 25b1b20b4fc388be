// Stand-in for Play services' FusedLocationProviderClient: takes fixes from the platform
// LocationManager (every provider but "passive", on the main looper) and sends each one, as a
// LocationResult, to the registered PendingIntent; when no provider is enabled it sends a
// LocationAvailability saying so instead. Registrations are per PendingIntent and process-wide,
// like the real service's.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<PendingIntent, Registration> sRegistrations = new HashMap<>();

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Starts sending fixes to the PendingIntent, replacing an earlier request made with it.
     * Throws SecurityException when the app lacks location permission.
     */
    public void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        synchronized (sRegistrations) {
            Registration old = sRegistrations.remove(pendingIntent);
            if (old != null) {
                old.stop();
            }
            Registration registration = new Registration(mContext, manager, pendingIntent);
            registration.start(request);
            sRegistrations.put(pendingIntent, registration);
        }
    }

    public void removeLocationUpdates(PendingIntent pendingIntent) {
        synchronized (sRegistrations) {
            Registration registration = sRegistrations.remove(pendingIntent);
            if (registration != null) {
                registration.stop();
            }
        }
    }

    /**
     * Sends fixes held back for batching; this stand-in sends every fix at once, so none wait.
     */
    public void flushLocations() {
    }

    /**
     * One PendingIntent's listener on the platform providers.
     */
    private static final class Registration implements LocationListener {
        private final Context mContext;
        private final LocationManager mManager;
        private final PendingIntent mPendingIntent;

        Registration(Context context, LocationManager manager, PendingIntent pendingIntent) {
            mContext = context;
            mManager = manager;
            mPendingIntent = pendingIntent;
        }

        void start(LocationRequest request) {
            try {
                for (String provider : mManager.getAllProviders()) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        // Only the fastest interval is used, as the platform minimum time;
                        // interval and priority are ignored, while the fused provider chooses
                        // sources and rate from them.
                        mManager.requestLocationUpdates(provider, request.mFastestInterval, 0f, this, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                mManager.removeUpdates(this);
                throw e;
            }
            if (!anyProviderEnabled()) {
                sendAvailability(false);
            }
        }

        void stop() {
            mManager.removeUpdates(this);
        }

        private boolean anyProviderEnabled() {
            for (String provider : mManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLocationChanged(Location location) {
            Intent fillIn = new Intent();
            LocationResult.putInto(fillIn, Collections.singletonList(location));
            send(fillIn);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (!anyProviderEnabled()) {
                sendAvailability(false);
            }
        }

        private void sendAvailability(boolean available) {
            Intent fillIn = new Intent();
            LocationAvailability.putInto(fillIn, available);
            send(fillIn);
        }

        /**
         * A cancelled PendingIntent ends its registration, as nobody can receive on it any more.
         */
        private void send(Intent fillIn) {
            try {
                mPendingIntent.send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (sRegistrations) {
                    if (sRegistrations.get(mPendingIntent) == this) {
                        sRegistrations.remove(mPendingIntent);
                    }
                }
                stop();
            }
        }
    }
}
