package net.dorrilin.common.util;

/**
 * A list row: its type (usually an enum, whose ordinal is the row's view type) and its data.
 */
public class RecyclerViewRow<T> {
    /**
     * Public and mutable, so a row can be retyped or given new data in place.
     */
    public T type;
    public Object data;

    public RecyclerViewRow(T type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static <T> RecyclerViewRow<T> wrap(T type, Object data) {
        return new RecyclerViewRow<>(type, data);
    }
}
