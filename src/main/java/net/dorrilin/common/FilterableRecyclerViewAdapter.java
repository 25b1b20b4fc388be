package net.dorrilin.common;

import android.support.v7.widget.RecyclerView;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * An adapter that shows either all rows or the last filter result, depending on filtered. filter()
 * sets currentlyFiltering on the main thread, and the run's published results replace the visible
 * list.
 */
public abstract class FilterableRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<RowType, ViewHolderType> {
    protected Filter filter;
    public boolean filtered = false;
    protected boolean currentlyFiltering = false;
    protected CharSequence filterString = null;
    private List<RowType> filteredRows = new ArrayList<>();

    public FilterableRecyclerViewAdapter(List<RowType> rows, final Filter filter) {
        super(rows);

        // The filter is set asynchronously on the main thread, so getFilter() may return null just
        // after construction on another thread.
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {

                // Set filter
                setFilter(filter != null ? filter : new DefaultFilter());
            }
        });
    }

    public FilterableRecyclerViewAdapter() {
        this(new ArrayList<RowType>());
    }

    public FilterableRecyclerViewAdapter(List<RowType> rows) {
        this(rows, null);
    }


    //region Filtering
    public void filter(String constraint) {

        // If constraints are null lets just reset the filter
        if (constraint == null) {
            resetFilter();
            return;
        }

        setCurrentlyFiltering(true);
        // Notifies listeners that filtering has started before the asynchronous filter runs.
        onFilterUpdated();

        getFilter().filter(constraint);
    }

    boolean filterShouldKeep(RowType row) {
        PLFilter.PLFilterable f = getFilterable(row);

        // Subclasses with rows that are not filterable must override this method.
        if (f == null)
            throw new UnsupportedOperationException("filterShouldKeep must be overridden unless getFilterable returns a value");

        // A case-insensitive substring match. filterString must be non-null here; DefaultFilter
        // sets it before calling this.
        return f.getFilterString().toLowerCase().contains(filterString.toString().toLowerCase());
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public CharSequence getFilterString() {
        return filterString;
    }

    protected PLFilter.PLFilterable getFilterable(RowType row) {
        PLFilter.PLFilterable filterable = null;
        if (row instanceof PLFilter.PLFilterable) {
            filterable = (PLFilter.PLFilterable) row;
        } else if (row instanceof RecyclerViewRow) {
            // A wrapped row is filterable through its data object.
            Object o = ((RecyclerViewRow) row).data;
            if (o instanceof  PLFilter.PLFilterable) {
                filterable = (PLFilter.PLFilterable) o;
            }
        }

        return filterable;
    }

    //endregion

    //region Rows

    @Override
    public int getItemCount() {
        if (filtered)
            return filteredRows.size();

        return rows.size();
    }

    @Override
    public RowType getRow(int position) {
        if (filtered)
            return filteredRows.get(position);

        return rows.get(position);
    }

    @Override
    public int indexOfRow(RowType row) {
        if (filtered)
            return filteredRows.indexOf(row);

        return rows.indexOf(row);
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean currentlyFiltering) {
        this.currentlyFiltering = currentlyFiltering;
    }

    @Override
    public boolean isEmpty() {
        return filtered ? filteredRows.isEmpty() : rows.isEmpty();
    }

    public boolean isHeaderRow(RowType row) {
        return (row instanceof HeaderItemRow && ((HeaderItemRow) row).isHeader());
    }

    public void resetFilter() {
        currentlyFiltering = false;
        filtered = false;
        filterString = null;
        onFilterUpdated();
        notifyDataSetChanged();
    }

    public void setFilterResults(CharSequence constraint, List<RowType> filteredRows) {
        setFilterResults(constraint, filteredRows, false);
    }

    public void setFilterResults(CharSequence constraint, List<RowType> filteredRows, boolean partial) {
        // Late, non-partial results are dropped once filtering has been reset or has already
        // finished. Partial results are always applied and keep currentlyFiltering set.
        if (!partial && !currentlyFiltering) {
            PLLog.warn("FilterableRecyclerViewAdapter", "Filter results received when not currently filtering...");
            return;
        }

        if (!partial)
            currentlyFiltering = false;

        // Make sure we have an array to work with
        if (filteredRows != null)
            this.filteredRows = filteredRows;
        else
            this.filteredRows.clear();

        filterString = constraint;
        filtered = true;
        onFilterUpdated();
        notifyDataSetChanged();
    }
    //endregion

    //region Callbacks
    protected void onFilterUpdated() { }
    //endregion

    //region Nested type: DefaultFilter
    public class DefaultFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // This runs on the Filter's worker thread. currentlyFiltering is left to the main
            // thread, so a reset made meanwhile drops this run's results.
            filterString = constraint;

            if (constraint == null)
                return PLFilter.nullResults();

            // Setup our return array and filter
            List<RowType> results = new ArrayList<>();

            // Loop through the full set of rows
            RowType header = null;
            // Each header is emitted at most once, just before the first kept row that follows it.
            // Headers with no matching rows are dropped.
            for (RowType row : rows) {
                // Keep track of headers
                if (isHeaderRow(row)) {
                    header = row;
                    continue;
                }

                // Keep the row if it meets filter requirements
                if (filterShouldKeep(row)) {
                    // If we have a header let's add it to the results first
                    if (header != null) {
                        results.add(header);
                        header = null;
                    }

                    results.add(row);
                }
            }

            return PLFilter.listResults(results);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            setFilterResults(constraint, (List<RowType>) filterResults.values);
        }
    }
    //endregion
}
