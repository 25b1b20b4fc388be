/*
 * Application subclass that, at process start, installs crash reporting, stores the application
 * context and a database helper in static fields, tags crash reports with the host, login ID and
 * build commit, and sets up fonts. The static getters hand that shared state to the rest of the
 * app, so they return null until onCreate has run. The analytics tracker is built on its first
 * request and the same instance is reused afterward.
 */
package net.dorrilin.common;

import android.app.NotificationManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.fabric.sdk.android.Fabric;

import net.dorrilin.common.model.Data;

public class PLApplication extends MultiDexApplication {
    private static Context appContext;
    private static Data db;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started before the remaining setup steps.
        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();
        // The helper is fetched once and kept in a static field for the life of the process;
        // nothing here releases it.
        db = OpenHelperManager.getHelper(appContext, Data.class);
        Crashlytics.setString("virtual_host", PLUtil.getVirtualHost());
        Crashlytics.setUserIdentifier(PLUtil.getLoginID());
        String commit = getString(R.string.git_commit);
        // If the commit string is null, the crash report gets the literal text "null" instead.
        Crashlytics.setString("commit", commit != null ? commit : "null");
        TypefaceManager.initialize(appContext, R.xml.fonts);
    }

    public static Context getContext() {
        return appContext;
    }

    public static Data getHelper() {
        return db;
    }

    public static NotificationManager getNotificationManager() {
        // This depends on appContext, so it only works after onCreate has run.
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            tracker = analytics.newTracker(R.xml.analytics);
        }
        return tracker;
    }
}
