/*
 * Supplies header and text rows for the list tests: headers hold a String and items a PLFilterable
 * lambda that returns the text, so the filter sees item text. Each row is bound to a TextView 40
 * px tall, the view type is mapped back to Kind with enumFromOrdinal, and Holder tells the base
 * holder which rows are headers and which adapter it belongs to. onFilterUpdated records each
 * state it sees for tests to compare.
 */
package net.dorrilin.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

/** A minimal filterable list of header and text rows, for the list tests. */
class TextRowAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<TextRowAdapter.Kind>, TextRowAdapter.Holder> {
    /**
     * enumFromOrdinal maps the view type back by position, so the order of these constants
     * matters.
     */
    enum Kind { HEADER, ITEM }

    /** What each onFilterUpdated saw: "filtering", or the number of rows shown. */
    final List<String> updates = new ArrayList<>();

    TextRowAdapter(List<RecyclerViewRow<Kind>> rows) {
        super(rows);
    }

    static RecyclerViewRow<Kind> header(String text) {
        return RecyclerViewRow.wrap(Kind.HEADER, text);
    }

    static RecyclerViewRow<Kind> item(final String text) {
        // Only items are PLFilterable, so filtering reads item texts while headers hold plain
        // strings.
        return RecyclerViewRow.wrap(Kind.ITEM, (PLFilter.PLFilterable) () -> text);
    }

    static String text(RecyclerViewRow<Kind> row) {
        // The cast follows the row type; a HEADER row holding anything but a String, or an ITEM
        // row that is not PLFilterable, throws ClassCastException.
        return row.type == Kind.HEADER ? (String) row.data : ((PLFilter.PLFilterable) row.data).getFilterString();
    }

    List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            // Reads positions 0 to getItemCount() - 1, so the list follows whatever count the base
            // adapter reports.
            texts.add(text(getRow(i)));
        }
        return texts;
    }

    @Override
    public boolean isHeaderRow(RecyclerViewRow<Kind> row) {
        return row.type == Kind.HEADER;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // The fixed 40 px height gives the divider positions 80 and 120 asserted in
        // PLRecyclerViewActivityTest.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        return new Holder(view, PLUtil.enumFromOrdinal(viewType, Kind.class));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(text(getRow(position)));
    }

    @Override
    protected void onFilterUpdated() {
        // For example, three unfiltered rows record "3".
        updates.add(isCurrentlyFiltering() ? "filtering" : String.valueOf(getItemCount()));
    }

    class Holder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<Kind>> {
        final Kind kind;

        Holder(View view, Kind kind) {
            super(view);
            this.kind = kind;
        }

        @Override
        protected PLRecyclerViewAdapter<RecyclerViewRow<Kind>, ?> getAdapter() {
            // Holder is an inner class, so it can return its enclosing adapter.
            return TextRowAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(RecyclerViewRow<Kind> row) {
            return row.type == Kind.HEADER;
        }
    }
}
