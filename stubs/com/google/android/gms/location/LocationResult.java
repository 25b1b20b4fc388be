// Stand-in for Play services' LocationResult: the fixes FusedLocationProviderClient puts into the
// Intent it sends to a registered PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    /**
     * The result carried by the intent, or null when it carries none.
     */
    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT, Location.class);
        return locations == null ? null : new LocationResult(locations);
    }

    /**
     * The newest fix (fixes are oldest first), or null for an empty result.
     */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }

    static void putInto(Intent intent, List<Location> locations) {
        intent.putParcelableArrayListExtra(EXTRA_LOCATION_RESULT, new ArrayList<>(locations));
    }
}
