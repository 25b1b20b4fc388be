/*
 * Base activity for list screens built on a ListRecyclerView inside a ViewFlipper. The flipper
 * shows child 1 while loading, child 2 when the list is empty and child 0 otherwise. onCreate
 * inflates a default or given layout, finds the shared views by ID and registers this activity as
 * the list's selection listener. showLoading switches the flipper or the loading bar, and the
 * empty-text setters update the empty view.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public abstract class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener {
    protected ViewFlipper viewFlipper;
    protected TextView emptyTextView;
    protected LinearLayout loadingBar;
    protected ListRecyclerView listView;

    public RecyclerView.Adapter getAdapter() {
        return listView.getAdapter();
    }

    public synchronized void setAdapter(RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout 0 selects the default recycler_list layout.
        onCreate(savedInstanceState, 0);
    }

    /**
     * Subclasses pass their own layout here. It should contain the flipper and the empty view,
     * because later methods use them without null checks.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        if (layout == 0) {
            this.setContentView(R.layout.recycler_list);
        } else {
            this.setContentView(layout);
        }
        viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        emptyTextView = (TextView) findViewById(android.R.id.empty);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        listView = (ListRecyclerView)findViewById(android.R.id.list);
        // The list is optional in a custom layout, so wiring is skipped when it is absent.
        if (listView != null) {
            listView.setOnItemSelectedListener(this);
            listView.setAddDividers(true);
            listView.setEmptyViewFlipper(viewFlipper);
        }
    }

    @Override
    public void setEmptyText(final CharSequence text) {
        // A TextView may only be changed on the main thread, so calls from other threads are
        // posted there.
        if (PLUtil.onMainThread()) {
            emptyTextView.setText(text);
        } else {
            PLUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                emptyTextView.setText(text);
                }
            });
        }
    }

    @Override
    public void setEmptyText(int resourceId) {
        emptyTextView.setText(resourceId);
    }

    private boolean isLoading = false;
    public boolean isLoading() {
        return isLoading;
    }
    /**
     * immediate shows or hides only the loading bar and leaves the flipper alone while loading.
     * Ending a load always picks the list or the empty child by item count, whichever mode is
     * used.
     */
    public void showLoading(boolean isLoading, boolean immediate) {
        if (immediate && loadingBar != null) {
            loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (isLoading) {
            if (!immediate)
                viewFlipper.setDisplayedChild(1);
        } else {
            // A missing adapter counts as empty.
            if (getAdapter() == null || getAdapter().getItemCount() == 0) {
                viewFlipper.setDisplayedChild(2);
            } else {
                viewFlipper.setDisplayedChild(0);
            }
        }
        this.isLoading = isLoading;
    }

    @Override
    public void showLoading(boolean isLoading) {
        showLoading(isLoading, false);
    }
}
