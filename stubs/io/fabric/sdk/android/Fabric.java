// Stand-in for the Fabric SDK: with() records that it was started and with which kits; kits such
// as Crashlytics refuse to work until it has been.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(Kit[] kits) {
        mKits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /**
     * Starts Fabric with the given kits; a later call (a new Application) replaces the earlier
     * start, kits included.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        sInstance = new Fabric(kits);
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * The started kit of the given class, or null when Fabric was not started or not with it.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        if (sInstance == null) {
            // This gives null here, whereas the real Fabric throws IllegalStateException before
            // with().
            return null;
        }
        for (Kit kit : sInstance.mKits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
