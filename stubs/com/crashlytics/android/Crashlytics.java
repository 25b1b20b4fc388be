// Stand-in for the Crashlytics SDK: a Fabric kit that keeps the custom keys and user id in memory
// (readable through the static getters) instead of sending them.
// Every static call needs Fabric.with(context, new Crashlytics()) to have run first.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private final Map<String, String> mKeys = new HashMap<>();
    private String mUserIdentifier;

    /**
     * The started kit; throws IllegalStateException when Fabric was not started with one.
     */
    private static Crashlytics started() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            throw new IllegalStateException("Crashlytics must be started with Fabric.with() before use");
        }
        return kit;
    }

    public static void setString(String key, String value) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.mKeys.put(key, value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.mUserIdentifier = identifier;
        }
    }

    public static String getString(String key) {
        Crashlytics kit = started();
        synchronized (kit) {
            return kit.mKeys.get(key);
        }
    }

    public static String getUserIdentifier() {
        Crashlytics kit = started();
        synchronized (kit) {
            return kit.mUserIdentifier;
        }
    }
}
