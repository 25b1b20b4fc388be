package net.dorrilin.common.util;

import android.text.TextUtils;

/**
 * Joins the text of items with a separator: {@code Joiner.on(", ").join(list)}.
 */
public class Joiner {
    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    /**
     * Each item as String.valueOf gives it, the separator between two items.
     */
    public String join(Iterable<?> items) {
        // An empty iterable gives "". A single item gives its text with no separator.
        return TextUtils.join(separator, items);
    }
}
