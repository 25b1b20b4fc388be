/*
 * App-wide helpers: they read the logged-in state from SettingsManager, start intents with
 * fallbacks, move work between threads, send analytics hits, download and decode images into the
 * cache directory, and describe each API resource. Api reads each resource's method and path
 * through getResourceInfo. isResourceStale, setUpdatedTime and clearUpdatedTime share one JSON map
 * of fetch times kept in the ResourceUpdateTimes setting. LoadBitmapTask removes its own key from
 * the static loadBitmapTasks map when it finishes, and addCallback lets several callers wait on a
 * single download.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: the logged-in state from settings, intents, threads, analytics, the cache
 * and the API's resource table.
 */
public class PLUtil {
    /**
     * The market assumed whenever no market is stored.
     */
    public static final String MARKET_K12 = "K12";

    //region Settings

    public static String getMarket() {
        String market = SettingsManager.getString(Setting.Market);
        // A null setting counts as K12, so isK12Market is true until another market is stored.
        return market != null ? market : MARKET_K12;
    }

    public static boolean isK12Market() {
        return MARKET_K12.equals(getMarket());
    }

    public static boolean isDeveloperMode() {
        // parseBoolean is true only for "true" in any case; null or any other text gives false.
        return Boolean.parseBoolean(SettingsManager.getString(Setting.DeveloperMode));
    }

    public static String getOrgName() {
        return SettingsManager.getString(Setting.OrgName);
    }

    /**
     * What the market calls an organization: a school in K12, else an organization.
     */
    public static String getOrgLabel(boolean plural) {
        Context context = PLApplication.getContext();
        // The label comes from string resources, so it follows the device language.
        if (isK12Market()) {
            return context.getString(plural ? R.string.Schools : R.string.School);
        }
        return context.getString(plural ? R.string.Organizations : R.string.Organization);
    }

    public static String getVirtualHost() {
        return SettingsManager.getString(Setting.VirtualHost);
    }

    public static String getLoginID() {
        return SettingsManager.getString(Setting.LoginID);
    }

    public static String getAuthToken() {
        return SettingsManager.getString(Setting.AuthToken);
    }

    public static String getLanguageID() {
        return SettingsManager.getString(Setting.LanguageID);
    }

    /**
     * The zone of the logged-in organization, or the device's when none is stored.
     */
    public static DateTimeZone getLoginOrgTimezone() {
        String zone = SettingsManager.getString(Setting.LoginOrgTimezone);
        // A blank or "null" setting uses the device zone. An unknown zone id makes
        // DateTimeZone.forID throw IllegalArgumentException.
        return validateString(zone) ? DateTimeZone.forID(zone) : DateTimeZone.getDefault();
    }

    //endregion

    //region Values

    public static boolean validateString(String s) {
        // Whitespace-only text counts as empty. Only the exact lowercase "null" is rejected: "  "
        // and "null" give false, while "NULL" gives true.
        return s != null && s.trim().length() > 0 && !"null".equals(s);
    }

    public static boolean validateCollection(Collection<?> c) {
        // A null collection and an empty one both count as invalid.
        return c != null && !c.isEmpty();
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        // The copy is resizable, unlike the fixed-size list that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Null for an ordinal outside the enum.
     */
    public static <E extends Enum<E>> E enumFromOrdinal(int ordinal, Class<E> cls) {
        E[] values = cls.getEnumConstants();
        // Guards both ends of the range. With three constants, ordinal 3 or -1 gives null and
        // ordinal 2 gives the last constant.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    public static String md5(String text) {
        try {
            // Hashes the UTF-8 bytes, so the same text gives the same digest on every device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte as two lowercase hex digits, treating negative bytes as
                // unsigned (-1 becomes "ff"). The 16-byte digest therefore becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must support both MD5 and UTF-8, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Quotes the characters a URL may not hold (spaces, for one); a text that isn't a URL comes
     * back as it was.
     */
    public static String safeUrl(String url) {
        try {
            URL u = new URL(url);
            return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
        } catch (Exception e) {
            // Malformed input of either kind comes back unchanged instead of throwing.
            return url;
        }
    }

    //endregion

    //region App and device

    public static int getBuildNumber() {
        PackageInfo info = getPackageInfo();
        // 0 when the package info cannot be read.
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // Empty text when the package info cannot be read.
        return info != null ? info.versionName : "";
    }

    public static String getFormattedVersionString() {
        return PLApplication.getContext().getString(R.string.version_format, getVersionName(), getBuildNumber());
    }

    private static PackageInfo getPackageInfo() {
        Context context = PLApplication.getContext();
        try {
            // Looks up the app's own package, so NameNotFoundException is not expected in
            // practice.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkOn() {
        ConnectivityManager cm = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network; that case counts as
        // offline.
        return info != null && info.isConnected();
    }

    public static Point getScreenSize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) PLApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        // The size in pixels for the current rotation.
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    //endregion

    //region Views and dialogs

    public static int getColor(int colorResID) {
        // Context.getColor(int) exists only from API level 23.
        return PLApplication.getContext().getColor(colorResID);
    }

    public static void setTextAppearance(TextView textView, int styleResID) {
        // The single-argument setTextAppearance exists only from API level 23.
        textView.setTextAppearance(styleResID);
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // The dialog shows an endless spinner, not a progress value. It is only built here; the
        // caller shows it.
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * The first line as it is, the second smaller beneath it.
     */
    public static CharSequence apply2LineStyle(String line1, String line2) {
        SpannableStringBuilder text = new SpannableStringBuilder(line1);
        text.append("\n");
        // The span starts after the newline, so only the second line is resized.
        int start = text.length();
        text.append(line2);
        // The second line is drawn at 0.8 of the normal size. Exclusive bounds keep text later
        // inserted at either edge out of the span.
        text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    //endregion

    //region Intents

    /**
     * With no app to handle the intent, the user is told so instead.
     */
    public static void startActivityOrAlert(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; the message dialog opens on the same
            // context.
            getAlertDialogBuilder(context).setMessage(R.string.no_app_found_for_url).show();
        }
    }

    public static void callPhone(String phone, Activity activity) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        startActivityOrAlert(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void sendEmail(String email, Activity activity) {
        startActivityOrAlert(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public static void viewAddress(String address, String label, Activity activity) {
        // Builds a geo search query with the label in parentheses, for example "1 Main St
        // (Office)", and encodes it with Uri.encode.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address + " (" + label + ")"))));
    }

    /**
     * An address without a scheme is taken as http.
     */
    public static void visitWebsite(String url, Activity activity) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void viewImage(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*"));
    }

    //endregion

    //region Local broadcasts

    public static void sendBroadcast(String action) {
        // Local broadcasts reach only receivers in this process that were registered through
        // registerReceiver.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(new Intent(action));
    }

    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // One filter matches every action given; with no actions it matches nothing.
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // Must receive the same receiver object that was registered, or nothing is removed.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
    }

    //endregion

    //region Analytics

    /**
     * The event's category is the screen's analytics title.
     */
    public static void analyticsTrackEvent(Activity activity, String action) {
        // Screens that are not PLActivity fall back to their class's simple name as the category.
        String category = activity instanceof PLActivity ? ((PLActivity) activity).getAnalyticsViewTitle() : activity.getClass().getSimpleName();
        PLApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public static void analyticsSendTiming(String category, long milliseconds, String name, String label) {
        // The timing hit's value is the duration in milliseconds.
        PLApplication.getTracker().send(new HitBuilders.TimingBuilder().setCategory(category).setValue(milliseconds).setVariable(name).setLabel(label).build());
    }

    //endregion

    //region Threads

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean onMainThread() {
        // Compares loopers; a thread without a looper gets null, so it counts as off the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void executeOnMainThread(Runnable runnable) {
        if (onMainThread()) {
            // On the main thread the runnable finishes before this returns. From any other thread
            // it runs later, after the caller continues.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void execute(Runnable runnable) {
        // The shared pool gives no ordering between runnables.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Runs the task after those started before it, one at a time.
     */
    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> T executeSerialAsyncTask(T task, P... params) {
        // SERIAL_EXECUTOR runs tasks one at a time, app-wide, in submission order. AsyncTask
        // requires this call on the main thread, and a task can be executed only once.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        return task;
    }

    /**
     * Runs the task beside others, on the shared pool.
     */
    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> T executePooledAsyncTask(T task, P... params) {
        // Pooled tasks may run at the same time and finish in any order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return task;
    }

    //endregion

    //region Cache

    public static File getCache() {
        return Files.getCacheDirectory();
    }

    /**
     * The file that holds a URL's download: the same URL always maps to the same file.
     */
    public static File getCachedFile(String url) {
        // The name is the URL's 32-character MD5 hex, so repeated calls for one URL give the same
        // file without any lookup.
        return new File(getCache(), md5(url));
    }

    //endregion

    //region Bitmaps

    public interface BitmapLoadedCallback {
        /** bitmap is null when the image could not be had. */
        void bitmapLoaded(String imageUrl, Bitmap bitmap);
    }

    /** The running image downloads by cache key, so loaders of one key share one download. */
    public static final Map<String, LoadBitmapTask> loadBitmapTasks = new ConcurrentHashMap<>();

    /**
     * Downloads an image into the cache file of the key's file name (where PLBitmapLoader looks
     * for it), decodes it for the asked size, then tells every callback and the activity.
     */
    public static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final String imageUrl;
        private final String cacheKey;
        /**
         * 0 for either width or height makes decodeFile keep the full size.
         */
        private final int width;
        private final int height;
        /**
         * Copy-on-write, so addCallback can run during onPostExecute's loop without
         * ConcurrentModificationException; the loop uses the list as it was when the loop began.
         */
        private final List<BitmapLoadedCallback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * May be null, in which case no activity is told.
         */
        private final PLActivity activity;

        public LoadBitmapTask(String imageUrl, String cacheKey, int width, int height, BitmapLoadedCallback callback, PLActivity activity) {
            this.imageUrl = imageUrl;
            this.cacheKey = cacheKey;
            this.width = width;
            this.height = height;
            this.activity = activity;
            addCallback(callback);
        }

        public void addCallback(BitmapLoadedCallback callback) {
            callbacks.add(callback);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The file name comes from the key's first part, not from the URL, so the file lands
            // where the key says.
            File file = getCachedFile(PLBitmapCache.filename(cacheKey));
            VolleyFuture<File> future = new VolleyFuture<>();
            // The download is asynchronous; the future receives its result or its error.
            NetworkUtil.download(imageUrl, file.getPath(), future);
            try {
                // Blocks this background thread until the download ends. A failed download arrives
                // as ExecutionException.
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                PLLog.error("Image download failed: " + imageUrl, e);
                // The null result still reaches onPostExecute, so callbacks hear of the failure.
                return null;
            }
            // Returns null too when the download left no file or the data cannot be decoded.
            return decodeFile(file, width, height);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Removed before the callbacks run, so by then the key no longer maps to this finished
            // task.
            loadBitmapTasks.remove(cacheKey);
            for (BitmapLoadedCallback callback : callbacks) {
                // Runs on the main thread; bitmap may be null.
                callback.bitmapLoaded(imageUrl, bitmap);
            }
            if (activity != null) {
                activity.bitmapLoaded(cacheKey);
            }
        }
    }

    /**
     * Decodes an image file at the largest power-of-two reduction that still covers width x
     * height (full size when either is 0); null for a missing or undecodable file.
     */
    public static Bitmap decodeFile(File file, int width, int height) {
        // A missing file gives null without any decode attempt.
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        decodeStream(file, options);
        int sampleSize = 1;
        // Doubles the sample size while the next halving still covers the request. A 2000x1500
        // image asked at 400x300 goes 1, 2, 4 and stops, because 2000/8 = 250 < 400; the result is
        // 500x375. If the bounds could not be read, the sizes are not positive and the sample
        // stays 1.
        while (width > 0 && height > 0
                && options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // Fresh options turn inJustDecodeBounds off, so this pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decodeStream(file, options);
    }

    private static Bitmap decodeStream(File file, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(file)) {
            // decodeStream returns null for undecodable data. Try-with-resources closes the stream
            // on every path.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            PLLog.error("Cannot read " + file, e);
            // An unreadable file gives null, just as undecodable data does.
            return null;
        }
    }

    //endregion

    //region API resources

    public enum HttpMethod {
        /**
         * Each constant carries Volley's int code for the same method.
         */
        GET(Request.Method.GET),
        POST(Request.Method.POST),
        PUT(Request.Method.PUT),
        DELETE(Request.Method.DELETE),
        HEAD(Request.Method.HEAD);

        private final int volleyMethod;

        HttpMethod(int volleyMethod) {
            this.volleyMethod = volleyMethod;
        }

        public int volleyMethod() {
            return volleyMethod;
        }
    }

    /**
     * The keys accepted by getResourceInfo.
     */
    public enum ResourceSetting {
        HTTP_METHOD,
        PATH,
        /** Milliseconds a saved copy stays fresh. */
        STALE_TIME
    }

    /**
     * 3,600,000 milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * The API's calls: method, path under the base URL (with %s for substitutions) and how long a
     * saved copy stays fresh.
     */
    public enum Resource {
        /**
         * 24 * HOUR is 86,400,000 ms, so a saved copy is reused for a day.
         */
        SCHOOLS(HttpMethod.GET, "organizations", 24 * HOUR),
        /**
         * A stale time of 0 makes a saved copy stale once a single millisecond passes, because the
         * check uses a strict >.
         */
        BUSINESS(HttpMethod.GET, "businesses/%s", 0),
        DIRECTORY(HttpMethod.GET, "directories/%s", 24 * HOUR),
        ACCOUNTS_SEARCH(HttpMethod.GET, "accounts/search", 24 * HOUR),
        ACCOUNT(HttpMethod.GET, "accounts/%s", 0),
        USER_DELIVERY_PREFERENCES(HttpMethod.GET, "user/deliveryPreferences", 0),
        /**
         * PUT, so Api.urlForResource leaves parameters out of the query and the request body
         * carries them.
         */
        USER_DELIVERY_PREFERENCES_UPDATE(HttpMethod.PUT, "user/deliveryPreferences", 0),
        PUSH_TOKEN(HttpMethod.POST, "user/pushToken", 0);

        final HttpMethod method;
        /**
         * Each %s is filled in order by the substitutions given to Api.urlForResource.
         */
        final String path;
        final long staleTime;

        Resource(HttpMethod method, String path, long staleTime) {
            this.method = method;
            this.path = path;
            this.staleTime = staleTime;
        }
    }

    /**
     * Callers cast the result: HttpMethod, String, or a boxed Long for STALE_TIME.
     */
    public static Object getResourceInfo(Resource resource, ResourceSetting setting) {
        switch (setting) {
            case HTTP_METHOD:
                return resource.method;
            case PATH:
                return resource.path;
            default:
                // The default branch serves STALE_TIME.
                return resource.staleTime;
        }
    }

    private static String resourceKey(Resource resource, Object... ids) {
        // DIRECTORY with id 12 gives "DIRECTORY/12"; with no ids the key is just "SCHOOLS". Each
        // id is written with its toString.
        StringBuilder key = new StringBuilder(resource.name());
        for (Object id : ids) {
            key.append('/').append(id);
        }
        return key.toString();
    }

    private static JSONObject updateTimes() {
        // Read from the setting on every call: one JSON object mapping resource key to
        // milliseconds since the epoch.
        String stored = SettingsManager.getString(Setting.ResourceUpdateTimes);
        try {
            return stored != null ? new JSONObject(stored) : new JSONObject();
        } catch (JSONException e) {
            // Unparsable stored text counts as an empty map. Every resource then looks stale, and
            // the next setUpdatedTime overwrites the text.
            return new JSONObject();
        }
    }

    /**
     * Stale when never fetched, or fetched longer ago than the resource's fresh time.
     */
    public static synchronized boolean isResourceStale(Resource resource, Object... ids) {
        // A missing key reads as 0, meaning never fetched.
        long updated = updateTimes().optLong(resourceKey(resource, ids), 0);
        // A DIRECTORY saved 25 hours ago has 90,000,000 ms elapsed, which exceeds 86,400,000, so
        // it is stale.
        return updated == 0 || System.currentTimeMillis() - updated > resource.staleTime;
    }

    /**
     * A read-modify-write of one shared setting. Synchronizing with the other two methods stops
     * concurrent updates from dropping each other's keys.
     */
    public static synchronized void setUpdatedTime(Resource resource, Object... ids) {
        JSONObject times = updateTimes();
        try {
            // Stores the current time under the key, replacing any earlier time.
            times.put(resourceKey(resource, ids), System.currentTimeMillis());
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
        }
        SettingsManager.setString(Setting.ResourceUpdateTimes, times.toString());
    }

    public static synchronized void clearUpdatedTime(Resource resource, Object... ids) {
        JSONObject times = updateTimes();
        // Without the key, the next isResourceStale for it returns true.
        times.remove(resourceKey(resource, ids));
        SettingsManager.setString(Setting.ResourceUpdateTimes, times.toString());
    }

    //endregion
}
