package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Hears taps on the rows of a ListRecyclerView.
 */
public interface OnRecyclerViewItemSelectedListener {
    /**
     * position is the holder's adapter position, and id is the adapter's getItemId for that
     * position.
     */
    void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id);
}
