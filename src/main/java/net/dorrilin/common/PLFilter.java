package net.dorrilin.common;

import android.widget.Filter;

import java.util.List;

/**
 * Filter results for the list adapters, and the interface of rows that can be filtered by text.
 * It extends Filter to reach Filter's protected FilterResults.
 */
public abstract class PLFilter extends Filter {

    /**
     * Results with no values.
     */
    public static FilterResults nullResults() {
        FilterResults results = new FilterResults();
        // Callers must handle null values as well as an empty list.
        results.values = null;
        results.count = 0;
        return results;
    }

    /**
     * Results holding the given list.
     */
    public static FilterResults listResults(List<?> list) {
        FilterResults results = new FilterResults();
        results.values = list;
        // count is taken now; later changes to the list do not update it. A null list throws.
        results.count = list.size();
        return results;
    }

    /**
     * A row (or row data) matched against the filter text.
     */
    public interface PLFilterable {
        String getFilterString();
    }
}
