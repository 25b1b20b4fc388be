// Stand-in for the Crashlytics SDK: a Fabric kit that keeps the custom keys, user id, log lines
// and logged exceptions in memory (readable through the static getters) instead of sending them.
// Every static call needs Fabric.with(context, new Crashlytics()) to have run first.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private final Map<String, String> mKeys = new HashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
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

    public static void log(String message) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.mLog.add(message);
        }
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.mExceptions.add(throwable);
        }
        Log.w(TAG, "Non-fatal exception recorded", throwable);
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

    public static List<String> getLogLines() {
        Crashlytics kit = started();
        synchronized (kit) {
            return new ArrayList<>(kit.mLog);
        }
    }

    public static List<Throwable> getLoggedExceptions() {
        Crashlytics kit = started();
        synchronized (kit) {
            return new ArrayList<>(kit.mExceptions);
        }
    }
}
