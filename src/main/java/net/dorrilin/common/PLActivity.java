package net.dorrilin.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Base of every screen: the "title" extra, the screen view sent to analytics, tasks cancelled
 * with the screen, and the loading, error and empty states.
 */
public abstract class PLActivity extends Activity {
    /**
     * Tasks are never removed before onDestroy, so finished ones stay listed until then.
     */
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // A blank or "null" extra keeps the title the activity already has.
        if (PLUtil.validateString(title)) {
            setTitle(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker tracker = PLApplication.getTracker();
        // The screen name is set before the hit is sent so the hit carries it. The tracker also
        // keeps the name for later hits.
        tracker.setScreenName(getAnalyticsViewTitle());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            // true interrupts a running task. A cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, so it no longer updates this screen.
            task.cancel(true);
        }
        tasks.clear();
        // super runs last, after every task is cancelled.
        super.onDestroy();
    }

    /**
     * The name of this screen in analytics.
     */
    protected String getAnalyticsViewTitle() {
        // A null title becomes the text "null".
        return String.valueOf(getTitle());
    }

    /**
     * The task is cancelled when the screen is destroyed.
     */
    public void addTask(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    /**
     * Shows or hides the layout's loading_bar, where it has one.
     */
    public void showLoading(boolean isLoading) {
        // Layouts without a loading_bar are left alone.
        View loading = findViewById(R.id.loading_bar);
        if (loading != null) {
            loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ends loading and shows the message as the empty text.
     */
    public void showError(String message) {
        // The text is set before the empty view is made visible.
        setEmptyText(message);
        showLoading(false);
        View empty = findViewById(android.R.id.empty);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    public void setEmptyText(CharSequence text) {
        View empty = findViewById(android.R.id.empty);
        // An empty view that is not a TextView is only shown, never given text.
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }

    public void setEmptyText(int resourceId) {
        setEmptyText(getText(resourceId));
    }

    /**
     * Called by PLBitmapLoader once the image of the cache key is loaded.
     */
    public void bitmapLoaded(String cacheKey) {
    }

    /**
     * Called by Organization.loadOrganizationsWithCompletion once the organization list is
     * loaded.
     */
    public void organizationsLoaded(List<Organization> orgs) {
    }

    /**
     * Loads the directory, from the database while its saved copy is fresh, else from the
     * server (saved, and marked fresh when the save succeeded), then calls directoryLoaded. A
     * failed load shows the error.
     */
    protected void loadDirectory(final int directoryID) {
        Directory directory = null;
        // A stale or never-fetched directory skips the database even when a saved row exists.
        if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
            directory = DatabaseUtil.queryForId(Directory.class, directoryID);
        }
        // null also when the row is missing or the query fails; both fall through to the server.
        if (directory != null) {
            directoryLoaded(directory);
            return;
        }

        Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                showError(getString(R.string.unable_to_retrieve, "directory information"));
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                Directory directory = Directory.fromJSON(response);
                // Freshness is recorded only for a saved copy, so a failed save means a new fetch
                // next time. The fetched directory is shown either way.
                if (DatabaseUtil.createOrUpdate(directory)) {
                    PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                }
                directoryLoaded(directory);
            }
        });
    }

    /**
     * Called by loadDirectory with the loaded directory.
     */
    protected void directoryLoaded(Directory directory) {
    }
}
