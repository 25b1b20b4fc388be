package net.dorrilin.common;

import net.dorrilin.common.model.Organization;

/**
 * A row of OrganizationRecyclerViewAdapter: the type, and data that is a CharSequence for
 * HEADER, an AllStatusRow for ALL_STATUS and an Organization for ORG_STATUS and ORGANIZATION.
 * The filter matches on the organization's name.
 */
public class OrganizationAdapterRow implements PLFilter.PLFilterable {
    public final OrganizationRecyclerViewAdapter.RowType type;
    /**
     * Its class must agree with type; nothing here checks that it does.
     */
    public final Object data;

    public OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static OrganizationAdapterRow headerRow(CharSequence title) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.HEADER, title);
    }

    public static OrganizationAdapterRow organizationRow(Organization organization) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORGANIZATION, organization);
    }

    /**
     * The organization of an ORG_STATUS or ORGANIZATION row, else null.
     */
    public Organization getAsOrganization() {
        // Checks the data's class, not the row type, so null data also gives null.
        return data instanceof Organization ? (Organization) data : null;
    }

    /**
     * The organization's name; rows without one match no filter text.
     */
    @Override
    public String getFilterString() {
        Organization organization = getAsOrganization();
        // Never null: rows with no organization, or one with no name, give "".
        return organization != null && organization.getName() != null ? organization.getName() : "";
    }
}
