/*
 * Adapter for organization lists with four row kinds: section headers, an all-status summary,
 * organizations with a status line, and plain organizations. Each row's RowType ordinal is its
 * view type; onCreateViewHolder maps it back to choose a layout, the ViewHolder finds the views
 * that layout has, and onBindViewHolder fills them. setOrganizations turns a query's sorted list
 * into header and organization rows, and tapping an organization row opens OrganizationInfo.
 * Filter changes are passed on to an optional Delegate.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class OrganizationRecyclerViewAdapter extends FilterableRecyclerViewAdapter<OrganizationAdapterRow, OrganizationRecyclerViewAdapter.ViewHolder> implements OnRecyclerViewItemSelectedListener {

    /**
     * Ordinals serve as view types and are turned back with enumFromOrdinal, so both directions
     * rely on this order.
     */
    public enum RowType {
        HEADER,
        ALL_STATUS,
        ORG_STATUS,
        ORGANIZATION
    }

    /**
     * -1 means no directory; onItemSelected then leaves out the extra and OrganizationInfo falls
     * back to 0.
     */
    public int directoryID = -1;

    public OrganizationRecyclerViewAdapter() {
        super();
    }

    public OrganizationRecyclerViewAdapter(PreparedQuery<Organization> organizationQuery) {
        super();

        setOrganizations(organizationQuery);
    }

    /**
     * Inserts into rows without sending a change notification, so the caller must notify.
     */
    public void addRow(OrganizationAdapterRow row, int index) {
        rows.add(index, row);
    }

    public void addRows(List<OrganizationAdapterRow> rows, int index) {
        this.rows.addAll(index, rows);
    }

    @Override
    public int getItemViewType(int position) {
        return getRow(position).type.ordinal();
    }

    @Override
    public boolean isHeaderRow(OrganizationAdapterRow row) {
        return row.type == RowType.HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrganizationAdapterRow row = getRow(position);
        String imageUrl = null;

        switch (row.type) {
            case HEADER:
                // Header rows carry a CharSequence; ALL_STATUS rows carry an AllStatusRow.
                holder.text1.setText((CharSequence) row.data);
                break;
            case ALL_STATUS: {
                AllStatusRow data = (AllStatusRow) row.data;
                holder.text1.setText(Organization.getStatusText(data.status, data.statusDescription, data.statusStartTime, true));
                break;
            }
            case ORG_STATUS: {
                Organization organization = row.getAsOrganization();
                holder.text1.setText(organization.getName());
                holder.text2.setText(Organization.getStatusText(organization.getStatusName()));

                imageUrl = organization.getThumbnail();
                break;
            }
            case ORGANIZATION: {
                Organization organization = (Organization) row.data;
                holder.text1.setText(organization.getName());

                imageUrl = organization.getThumbnail();
                break;
            }
        }

        // Header and all-status holders have no image view. Setting a null URL keeps a recycled
        // holder from showing the image of the organization it held before.
        if (holder.imageView != null) {
            if (PLUtil.validateString(imageUrl)) {
                holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
            } else {
                holder.imageView.setImageUrl(null, null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The default branch returns null for any ordinal that is not one of the four types.
        RowType type = PLUtil.enumFromOrdinal(viewType, RowType.class);
        View view;

        switch (type) {
            case HEADER:
                view = inflater.inflate(R.layout.new_list_header, parent, false);
                break;
            case ALL_STATUS:
                view = inflater.inflate(R.layout.new_list_row_wrap, parent, false);
                break;
            case ORG_STATUS:
                view = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                break;
            case ORGANIZATION:
                view = inflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
                break;
            default:
                return null;
        }

        return new ViewHolder(view, type);
    }

    @Override
    protected void onFilterUpdated() {
        super.onFilterUpdated();

        // The delegate is told after the base class has handled the filter change.
        if (mDelegate != null) {
            mDelegate.onFilterUpdated();
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        OrganizationAdapterRow row = getRow(position);

        // Header and all-status rows ignore taps.
        switch (row.type) {
            case ORGANIZATION:
            case ORG_STATUS: {
                Organization organization = row.getAsOrganization();
                Intent intent = new Intent(parent.getContext(), OrganizationInfo.class);
                // OrganizationInfo reads this with getSerializableExtra, which lets it skip its
                // database lookup.
                intent.putExtra("org", organization);

                if (directoryID != -1) {
                    intent.putExtra("directoryID", directoryID);
                }

                parent.getContext().startActivity(intent);
                break;
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The filter is reset before rows are cleared and rebuilt. CharSequence items become headers,
     * Organization items become rows, and anything else is dropped; ["A", X, Y, "B", Z] gives
     * header A, X, Y, header B, Z.
     */
    public void setOrganizations(PreparedQuery<Organization> organizationQuery) {
        List<Object> organizations = Organization.getSortedOrgList(organizationQuery);

        resetFilter();
        clear();

        for (Object object : organizations) {
            if (object instanceof CharSequence) {
                add(OrganizationAdapterRow.headerRow((CharSequence) object));
            } else if (object instanceof Organization) {
                add(OrganizationAdapterRow.organizationRow((Organization) object));
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<OrganizationAdapterRow> {
        public TextView text1;
        public TextView text2;
        public NetworkImageView imageView;

        /**
         * Only the fields used by the layout of the given type are set; the rest stay null, which
         * is why onBindViewHolder checks imageView.
         */
        ViewHolder(View v, RowType type) {
            super(v);

            switch (type) {
                case HEADER: {
                    text1 = (TextView) v;
                    break;
                }
                case ALL_STATUS:
                    text1 = (TextView) v;
                    break;
                case ORG_STATUS: {
                    text1 = (TextView) v.findViewById(android.R.id.text1);
                    text2 = (TextView) v.findViewById(android.R.id.text2);
                    imageView = (NetworkImageView) v.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                }
                case ORGANIZATION: {
                    text1 = (TextView) v.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView) v.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                }
            }
        }

        @Override
        protected PLRecyclerViewAdapter<OrganizationAdapterRow, ?> getAdapter() {
            return OrganizationRecyclerViewAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(OrganizationAdapterRow row) {
            // Same test as isHeaderRow, used by the base holder class.
            return row.type == RowType.HEADER;
        }
    }

    /**
     * Lets the screen that owns the list react when filtering changes its rows.
     */
    public interface Delegate {
        void onFilterUpdated();
    }

    private Delegate mDelegate;
}
