package net.dorrilin.common.util;

/**
 * A row with an ID, for IDRecyclerViewAdapter's lookups.
 */
public class RecyclerViewIDRow<T> extends RecyclerViewRow<T> {
    /**
     * Fixed at construction, while type and data stay public and mutable in the base class.
     */
    private final int rowID;

    public RecyclerViewIDRow(int rowID, T type, Object data) {
        super(type, data);
        this.rowID = rowID;
    }

    public int getRowID() {
        return rowID;
    }
}
