/*
 * Keeps a map from row ID to row beside the base adapter's list, so rows can be looked up,
 * inserted after, and removed by ID. The adapter sends the matching RecyclerView insert and remove
 * notifications. The map is updated before each list change, and a row whose ID is already present
 * replaces the earlier map entry.
 */
package net.dorrilin.common.util;

import android.support.v7.widget.RecyclerView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class IDRecyclerViewAdapter<RowType extends RecyclerViewIDRow<?>, VH extends RecyclerView.ViewHolder>
        extends PLRecyclerViewAdapter<RowType, VH> {
    protected Map<Integer, RowType> rowIDMap = new HashMap<>();

    @Override
    protected void add(int index, RowType row) {
        rowIDMap.put(row.getRowID(), row);
        super.add(index, row);
        notifyItemInserted(index);
    }

    @Override
    public void add(RowType row) {
        rowIDMap.put(row.getRowID(), row);
        super.add(row);
        // The index is looked up after the base add has placed the row, so the notification points
        // at its actual position.
        notifyItemInserted(this.indexOfRow(row));
    }

    public void addAfterRowWithID(int rowID, RowType row) {
        int index = indexOfRowWithID(rowID);
        // An unknown ID appends the row at the end. Otherwise the row goes right after the match:
        // if the row with ID 7 sits at index 2, the new row goes in at index 3.
        if (index == -1) {
            add(row);
        } else
            add(index + 1, row);
    }

    public RowType getRowWithID(int rowID) {
        return rowIDMap.get(rowID);
    }

    public boolean hasRowWithID(int rowID) {
        return rowIDMap.containsKey(rowID);
    }

    public int indexOfRowWithID(int rowID) {
        return indexOfRow(getRowWithID(rowID));
    }

    @Override
    public boolean remove(RowType row) {
        // The index is taken before removal so the notification names the row's old position; the
        // finally block sends it even if the base remove throws.
        int index = indexOfRow(row);
        if (index != -1) {
            rowIDMap.remove(row.getRowID());
            try {
                return super.remove(row);
            } finally {
                notifyItemRemoved(index);
            }
        } else
            return false;
    }

    @Override
    public boolean removeAll(Collection<RowType> rows) {
        // Each row goes through remove, so the map and the notifications stay in step; the result
        // is true whatever the single removals returned.
        for (RowType row : rows)
            remove(row);
        return true;
    }

    public boolean removeRowWithID(int rowID) {
        return remove(getRowWithID(rowID));
    }
}
