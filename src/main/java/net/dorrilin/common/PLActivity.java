package net.dorrilin.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: the "title" extra, the screen view sent to analytics, tasks cancelled
 * with the screen, and the loading, error and empty states.
 */
public abstract class PLActivity extends Activity {
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (PLUtil.validateString(title)) {
            setTitle(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker tracker = PLApplication.getTracker();
        tracker.setScreenName(getAnalyticsViewTitle());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
        super.onDestroy();
    }

    /**
     * The name of this screen in analytics.
     */
    protected String getAnalyticsViewTitle() {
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
        View loading = findViewById(R.id.loading_bar);
        if (loading != null) {
            loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ends loading and shows the message as the empty text.
     */
    public void showError(String message) {
        setEmptyText(message);
        showLoading(false);
        View empty = findViewById(android.R.id.empty);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    public void setEmptyText(CharSequence text) {
        View empty = findViewById(android.R.id.empty);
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
}
