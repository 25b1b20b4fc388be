package net.dorrilin.common.widget;

import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A holder for adapters that mix header and item rows; header rows get no divider.
 */
public abstract class PLHeaderItemRecyclerViewHolder<Row> extends PLRecyclerViewHolder {

    public PLHeaderItemRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract PLRecyclerViewAdapter<Row, ?> getAdapter();

    protected abstract boolean rowIsHeader(Row row);

    @Override
    public boolean shouldDecorate() {
        // Looked up by adapter position when the dividers are drawn, so the holder must be bound
        // to a row at that moment.
        return !rowIsHeader(getAdapter().getRow(getAdapterPosition()));
    }
}
