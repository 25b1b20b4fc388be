package net.dorrilin.common.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Another app that an organization's directory info links to, named by its package id.
 */
public class ExternalApp {

    /**
     * Opens the app when it is installed, else its page in the app store.
     */
    public static void launch(String id, Activity activity) {
        // This is null when the package is not installed or has no launchable activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(id);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        }
        activity.startActivity(intent);
    }
}
