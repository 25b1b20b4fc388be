// Stand-in for Firebase Instance ID: gives this device's push token, made once per process as a
// random UUID.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        // This is never null here, unlike Firebase, whose token can be null before it is ready.
        return mToken;
    }
}
