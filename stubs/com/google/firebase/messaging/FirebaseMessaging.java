// Stand-in for Firebase Cloud Messaging: gives this device's push token, made once per process
// as a random UUID. The real getToken() answers with a Task; this one returns the token itself.
package com.google.firebase.messaging;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
