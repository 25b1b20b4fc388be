package net.dorrilin.common;

/**
 * The data of an ALL_STATUS row of OrganizationRecyclerViewAdapter: a status that applies to
 * every organization, shown with Organization.getStatusText.
 */
public class AllStatusRow {
    /**
     * Plain public fields, null until set.
     */
    public String status;
    public String statusDescription;
    /** ISO date-time text. */
    public String statusStartTime;
}
