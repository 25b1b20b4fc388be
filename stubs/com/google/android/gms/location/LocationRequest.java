// Stand-in for Play services' LocationRequest: holds the settings FusedLocationProviderClient
// uses (the fastest interval is the least time between two delivered fixes).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    long mFastestInterval;
    long mMaxWaitTime;
    /**
     * These are zero by default, unlike Play services' balanced-power, hourly defaults.
     */
    int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    /**
     * Longest a fix may be held back to batch it; this stand-in delivers each fix at once.
     */
    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
