package net.dorrilin.common;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;

/**
 * An adapter over a list of rows. The row methods change the list only; callers (or subclasses)
 * send the matching notifications.
 */
public abstract class PLRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<ViewHolderType> {
    /**
     * The list passed to the constructor is held, not copied, so outside changes to it show here.
     */
    protected List<RowType> rows;

    public PLRecyclerViewAdapter() {
        this(new ArrayList<RowType>());
    }

    public PLRecyclerViewAdapter(List<RowType> rows) {
        this.rows = rows;
    }

    public void add(RowType row) {
        rows.add(row);
    }

    /**
     * Inserting at an index is open only to subclasses.
     */
    protected void add(int index, RowType row) {
        rows.add(index, row);
    }

    /**
     * Removes the first row that is equal by equals().
     */
    public boolean remove(RowType row) {
        return rows.remove(row);
    }

    public boolean removeAll(Collection<RowType> rows) {
        // The parameter hides the field; this.rows is the adapter's own list.
        return this.rows.removeAll(rows);
    }

    public void clear() {
        rows.clear();
    }

    public RowType getRow(int position) {
        return rows.get(position);
    }

    public int indexOfRow(RowType row) {
        return rows.indexOf(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * A RecyclerViewRow whose type is an enum gives the type's ordinal; any other row gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        Object row = getRow(position);
        // The ordinal follows declaration order, so reordering the enum renumbers the view types.
        // Rows of any other class all share type 0.
        if (row instanceof RecyclerViewRow && ((RecyclerViewRow<?>) row).type instanceof Enum) {
            return ((Enum<?>) ((RecyclerViewRow<?>) row).type).ordinal();
        }
        return 0;
    }
}
