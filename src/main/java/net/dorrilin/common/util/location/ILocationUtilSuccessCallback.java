package net.dorrilin.common.util.location;

import android.location.Location;

/**
 * Called by a receiver from LocationUtil.createBroadcastReceiver with each valid location.
 */
public interface ILocationUtilSuccessCallback {

    /**
     * Called once for each valid broadcast, so it may run many times.
     */
    void run(Location location);
}
