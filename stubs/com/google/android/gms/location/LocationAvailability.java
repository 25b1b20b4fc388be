// Stand-in for Play services' LocationAvailability: whether any location source is on, as put
// into the Intent FusedLocationProviderClient sends to a registered PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationAvailability {
    static final String EXTRA_LOCATION_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean mAvailable;

    private LocationAvailability(boolean available) {
        mAvailable = available;
    }

    /**
     * The availability carried by the intent, or null when it carries none.
     */
    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!intent.hasExtra(EXTRA_LOCATION_AVAILABILITY)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(EXTRA_LOCATION_AVAILABILITY, false));
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    static void putInto(Intent intent, boolean available) {
        intent.putExtra(EXTRA_LOCATION_AVAILABILITY, available);
    }
}
