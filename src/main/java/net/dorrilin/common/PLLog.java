/*
 * Thin wrappers over android.util.Log. Messages go under the tag "Dorrilin" unless a debug or warn
 * overload is given its own tag. Error calls may carry a throwable, whose stack trace Log appends
 * to the message.
 */
package net.dorrilin.common;

import android.util.Log;

/**
 * The app's logging, over android.util.Log with one tag unless a caller names its own.
 */
public class PLLog {
    public static final String TAG = "Dorrilin";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void printStackTrace(Throwable t) {
        // Logs only the trace, at error level, with no message of its own.
        Log.e(TAG, Log.getStackTraceString(t));
    }
}
