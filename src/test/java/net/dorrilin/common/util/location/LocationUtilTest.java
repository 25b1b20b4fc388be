/*
 * Drives LocationUtil under Robolectric through a shadow LocationManager: each test simulates
 * fixes or provider changes, idles the main looper so posted broadcasts are delivered, and counts
 * what the receiver from createBroadcastReceiver passes to its success and failure callbacks.
 * setUp grants both location permissions and registers that receiver with LocalBroadcastManager
 * for the INTENT_NAME action. tearDown stops updates, clears the stored last-known location and
 * unregisters, because these static LocationUtil calls act on state that outlives a single test.
 */
package net.dorrilin.common.util.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    private Application app;
    private ShadowLocationManager locationManager;
    /**
     * Filled by the receiver's success and failure callbacks. JUnit makes a new instance per test,
     * so both start empty.
     */
    private final List<Location> received = new ArrayList<>();
    private int failures;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The receiver gets two callbacks: received::add for each valid location, and a counter
        // bump for each failure.
        receiver = LocationUtil.createBroadcastReceiver(received::add, () -> failures++);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LocationUtilBroadcastReceiver.INTENT_NAME));
    }

    @After
    public void tearDown() {
        LocationUtil.stopLocationUpdates();
        LocationUtil.clearLastKnownLocation();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** A platform fix goes through the PendingIntent, the manifest receiver and the local broadcast. */
    @Test
    public void fixReachesReceiverAndBecomesLastKnown() {
        LocationUtil.startLocationUpdates(app);
        Location fix = fix(1, 45.5, -73.6);

        locationManager.simulateLocation(fix);
        // LocalBroadcastManager posts each delivery to the main looper, so nothing reaches the
        // receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(45.5, received.get(0).getLatitude(), 0);
        // The same fix must also be stored as the last-known location, checked here through its
        // longitude.
        assertEquals(-73.6, LocationUtil.getLastKnownLocation().getLongitude(), 0);
        assertEquals(0, failures);
    }

    /** A second start replaces the first (one delivery per fix); stop ends deliveries. */
    @Test
    public void restartReplacesAndStopUnregisters() {
        LocationUtil.startLocationUpdates(app);
        // Had the second start added a second registration, the one fix below would arrive twice
        // and received would hold two entries.
        LocationUtil.startLocationUpdates(app);
        locationManager.simulateLocation(fix(1, 1, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        LocationUtil.stopLocationUpdates();
        // Fix 2's elapsed time is 6,000,000,000 ns against fix 1's 3,000,000,000, so a
        // fastest-interval limit cannot be what keeps received at one.
        locationManager.simulateLocation(fix(2, 2, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    /** Without location permission the start throws. */
    @Test
    public void startWithoutPermissionThrows() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once both permissions are denied, the start must raise SecurityException rather than
        // fail silently.
        assertThrows(SecurityException.class, () -> LocationUtil.startLocationUpdates(app));
    }

    /** A null context throws and leaves the running registration in place. */
    @Test
    public void nullContextThrowsAndKeepsRegistration() {
        LocationUtil.startLocationUpdates(app);
        try {
            // Starting with null must throw without tearing down the registration made just above,
            // so the fix that follows still arrives once.
            LocationUtil.startLocationUpdates(null);
            fail();
        } catch (NullPointerException expected) {
        }
        locationManager.simulateLocation(fix(1, 3, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    /** When the last provider is turned off the provider says location is unavailable: broadcast as invalid. */
    @Test
    public void unavailableLocationIsBroadcastInvalid() {
        Location previous = fix(1, 5, 5);
        LocationUtil.setLastKnownLocation(previous);
        // With the network provider already off, turning GPS off below leaves no enabled provider.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationUtil.startLocationUpdates(app);
        // Idled so that events queued by the start are delivered before GPS is turned off.
        shadowOf(Looper.getMainLooper()).idle();

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, failures);
        assertEquals(0, received.size());
        // An unavailable notice must leave the previous fix in place, neither clearing nor
        // replacing it.
        assertSame(previous, LocationUtil.getLastKnownLocation());
    }

    /** A receiver calls failure for a broadcast not marked valid, and ignores other actions. */
    @Test
    public void invalidBroadcastCallsFailure() {
        // Called directly, not through the broadcast manager, so the failure is counted at once
        // without idling. The bare intent carries no validity mark.
        receiver.onReceive(app, new Intent(LocationUtilBroadcastReceiver.INTENT_NAME));
        assertEquals(1, failures);

        // A fresh manifest receiver given an unrelated action must neither broadcast a failure nor
        // store a location.
        new LocationUtilBroadcastReceiver().onReceive(app, new Intent("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures);
        assertNull(LocationUtil.getLastKnownLocation());
    }

    /** A GPS fix taken n * 3 s after boot, so fixes are further apart than the fastest interval. */
    private static Location fix(int n, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // For n = 1 and 2 this gives 3,000,000,000 and 6,000,000,000 ns. The L suffix makes the
        // product a long, since 3e9 is beyond the range of int.
        location.setElapsedRealtimeNanos(n * 3_000_000_000L);
        return location;
    }
}
