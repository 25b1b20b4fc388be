package net.dorrilin.common.util.location;

/**
 * Called by a receiver from LocationUtil.createBroadcastReceiver when a broadcast is not valid.
 */
public interface ILocationUtilFailureCallback {

    /**
     * Takes no argument: an invalid broadcast carries no usable location.
     */
    void run();
}
