package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base class for holders that can turn off the divider ListRecyclerView draws.
 */
public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Whether ListRecyclerView draws a divider under this row.
     */
    public boolean shouldDecorate() {
        return true;
    }
}
