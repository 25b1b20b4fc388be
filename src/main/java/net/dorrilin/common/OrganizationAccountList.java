/*
 * Shows the accounts in one organization's directory, grouped under role-group headers, with a
 * search box that filters rows by account name. onCreate reads the organization and directory IDs
 * from the intent and asks the base activity to load the directory, whose directoryLoaded callback
 * starts one LoadRoleGroup background task per role group (or one task when a single group index
 * was passed). Each task takes the group's accounts from the cached directory when they are fresh,
 * otherwise from the account search API, saving fetched results back into the directory and
 * database. The tasks share a completion counter, and rows are built only once every started task
 * has finished; tapping an account opens its details screen.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationAccountList
    extends PLRecyclerViewActivity
    implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{
    /**
     * Row kinds for the adapter; onCreateViewHolder maps a viewType back through
     * values()[viewType], so view types must be these ordinals.
     */
    private static enum AccountListRowType
    {
        HEADER, ACCOUNT
    }

    private Organization org;
    private int orgID;
    private int directoryID;
    private String orgName;
    /**
     * Index of the single role group to show, or -1 to show every role group of the organization
     * with headers.
     */
    private int roleGroupIndex;
    private AccountListAdapter adapter;
    private Directory directory;
    private List<JSONObject> directoryRoleGroups = new ArrayList<>();
    /**
     * Number of LoadRoleGroup tasks started for the current directory; onPostExecute waits until
     * numGroupsLoaded reaches it before building rows.
     */
    private int numGroupsToLoad;
    private int numGroupsLoaded;

    @Override
    protected void directoryLoaded(Directory directory)
    {
        this.directory = directory;
        numGroupsLoaded = 0;
        directoryRoleGroups = directory.getRoleGroups(orgID);

        // Load role groups
        if (roleGroupIndex != -1)
        {
            numGroupsToLoad = 1;
            // The passed index must be within the directory's role-group list, otherwise get
            // throws before any task starts.
            this.addTask(PLUtil.executePooledAsyncTask(new LoadRoleGroup(roleGroupIndex, directoryRoleGroups.get(roleGroupIndex))));
        }
        else
        {
            // One task per role group; the counter below must reach this size before any rows are
            // built. With zero role groups no task runs, so loading ends here on the empty text.
            numGroupsToLoad = directoryRoleGroups.size();
            if (numGroupsToLoad == 0)
            {
                showLoading(false);
            }
            for (int i = 0; i < directoryRoleGroups.size(); i++)
            {
                addTask(PLUtil.executePooledAsyncTask(new LoadRoleGroup(i, directoryRoleGroups.get(i))));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.No_accounts_found);

        showLoading(true);

        // Both extras default to -1 when absent; an orgID of -1, or one with no stored
        // Organization, means no directory load starts and no rows are ever built.
        orgID = getIntent().getIntExtra("orgID", -1);
        directoryID = getIntent().getIntExtra("directoryID", -1);

        // See if we have an organization defined
        if (orgID != -1)
        {
            org = DatabaseUtil.queryForId(Organization.class, orgID);

            if (org != null)
            {
                orgName = org.getName();
                // roleGroupIndex is read only after the organization is found, and is used later
                // by directoryLoaded and by each task's onPostExecute.
                roleGroupIndex = getIntent().getIntExtra("roleGroupIndex", -1);
                loadDirectory(directoryID);
            }
        }
    }

    /**
     * Produces the account array for one role group: cached data when the resource is fresh,
     * otherwise an API fetch; returns null when the fetch is interrupted or fails, or when the
     * response has no accounts array.
     */
    private class LoadRoleGroup
        extends AsyncTask<Void, Void, JSONArray>
    {
        private int index;
        private JSONObject roleGroup;
        public LoadRoleGroup(int index, JSONObject roleGroup)
        {
            this.index = index;
            this.roleGroup = roleGroup;
        }

        @Override
        protected JSONArray doInBackground(Void... params)
        {
            // The roleIDs value keys both the staleness check and the account search request for
            // this group.
            String roleIDs = roleGroup.optString("roleIDs");
            JSONArray accounts = new JSONArray();

            if (roleIDs != null)
            {
                // If the cached accounts are still fresh, take them from the directory
                if (PLUtil.isResourceStale(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs))
                {
                    // A stale cache is skipped by setting accounts to null, which forces the API
                    // call below.
                    accounts = null;
                }
                else
                {
                    try
                    {
                        // A missing accountDict or organization entry throws and leaves accounts
                        // as the empty array, so the API call below still runs.
                        JSONObject accountDict = roleGroup.getJSONObject("accountDict");
                        accounts = accountDict.getJSONArray(String.valueOf(orgID));
                    }
                    catch (JSONException e)
                    {
                        PLLog.printStackTrace(e);
                    }
                }

                // If we didn't get anything from the directory, try the actual account search API call
                if ((accounts == null) || (accounts.length() == 0))
                {
                    try
                    {
                        // Blocks this background thread on the Volley request until it completes,
                        // so it must not run on the UI thread.
                        JSONObject response = Api.AccountsSearch(orgID, roleIDs, new VolleyFuture()).get();
                        JSONArray full_accounts = response.optJSONArray("accounts");
                        if (full_accounts != null)
                        {
                            // Stores the fetched accounts in the directory under this group's
                            // index and organization, which the all-groups branch of onPostExecute
                            // reads back.
                            directory.setAccounts(index, orgID, full_accounts);

                            // The updated time is recorded only when the directory is saved, so a
                            // failed save leaves the resource stale and the next visit fetches
                            // again.
                            if (DatabaseUtil.createOrUpdate(directory))
                            {
                                PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs);
                            }
                        }

                        // A response without an accounts array leaves full_accounts null, which
                        // onPostExecute turns into the error message.
                        accounts = full_accounts;

                    }
                    catch (InterruptedException | ExecutionException  e)
                    {
                        return null;
                    }
                }
            }

            return accounts;
        }

        @Override
        protected void onPostExecute(JSONArray accounts)
        {
            // onPostExecute runs on the UI thread, so the shared counter is updated without races
            // between tasks.
            numGroupsLoaded += 1;
            // Wait till all role groups are loaded
            if (numGroupsLoaded >= numGroupsToLoad)
            {
                // Only the result of the task that completes the count is checked here; the
                // results of the other tasks are not looked at.
                if (accounts == null)
                {
                    showError(getString(R.string.unable_to_retrieve, "directory"));
                }
                else
                {
                    List<RecyclerViewRow<AccountListRowType>> rowList = new ArrayList<>();

                    // With a single group the rows come straight from this task's result, with no
                    // header row.
                    if (roleGroupIndex != -1)
                    {
                        // Just a single list
                        for (int i = 0; i < accounts.length(); i++)
                        {
                            JSONObject accountObject = accounts.optJSONObject(i);
                            if (accountObject != null)
                            {
                                rowList.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(accountObject)));
                            }
                        }
                    }
                    else
                    {
                        // With all groups, rows are rebuilt from the directory's role groups
                        // rather than from the per-task results. A group whose accountDict lacks
                        // this organization is skipped, header included, while an empty array
                        // still gets a header; for example, group A with two accounts and group B
                        // with no entry give HEADER A, ACCOUNT, ACCOUNT.
                        directoryRoleGroups = directory.getRoleGroups(orgID);

                        for (int i = 0; i < directoryRoleGroups.size(); i++)
                        {
                            JSONObject roleGroup = directoryRoleGroups.get(i);
                            JSONObject accountDict = roleGroup.optJSONObject("accountDict");
                            if (accountDict != null)
                            {
                                JSONArray accountArray = accountDict.optJSONArray(String.valueOf(orgID));
                                if (accountArray != null)
                                {
                                    rowList.add(RecyclerViewRow.wrap(AccountListRowType.HEADER, roleGroup.optString("name")));

                                    for (int j = 0; j < accountArray.length(); j++)
                                    {
                                        JSONObject accountObject = accountArray.optJSONObject(j);
                                        if (accountObject != null)
                                        {
                                            rowList.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(accountObject)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each completed load replaces the adapter, so any filter applied to an
                    // earlier adapter is dropped.
                    adapter = new AccountListAdapter(rowList);
                    setAdapter(adapter);

                    showLoading(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.searchview, menu);

        // Get the SearchView and listen for query changes
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (searchItem != null)
        {
            // The expand listener is registered so that collapsing the search view resets the
            // filter and hides the keyboard.
            searchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null)
            {
                searchView.setOnQueryTextListener(this);
            }
        }

        return true;
    }

    /**
     * Wraps an account so the filter matches on its name field, while rows display its sortName.
     */
    private class RoleGroupAccount implements PLFilter.PLFilterable
    {
        public JSONObject account;

        public RoleGroupAccount(JSONObject obj)
        {
            account = obj;
        }

        @Override
        public String getFilterString()
        {
            return account.optString("name");
        }
    }


    private class AccountListAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<AccountListRowType>, AccountListAdapter.ViewHolder> {


        public AccountListAdapter(List<RecyclerViewRow<AccountListRowType>> rowList){
            super(rowList);
        }

        @Override
        public boolean isHeaderRow(RecyclerViewRow<AccountListRowType> row) {
            return row.type == AccountListRowType.HEADER;
        }

        @Override
        public void onBindViewHolder(AccountListAdapter.ViewHolder holder, int position) {

            RecyclerViewRow<AccountListRowType> row = getRow(position);
            switch(row.type)
            {
                case HEADER:
                {
                    // Header rows carry the role-group name as a String.
                    holder.title.setText((String) row.data);
                }
                break;
                case ACCOUNT:
                {
                    JSONObject accountObject = ((RoleGroupAccount)row.data).account;

                    // Fill the views in the view holder
                    holder.title.setText(accountObject.optString("sortName"));
                    // Visibility is set in both branches because recycled holders keep the
                    // previous row's state.
                    if (PLUtil.validateString(accountObject.optString("title")))
                    {
                        holder.subtext.setText(accountObject.optString("title"));
                        holder.subtext.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.subtext.setVisibility(View.GONE);
                    }

                    String thumbnailURL = accountObject.optString("thumbnail");
                    if (PLUtil.validateString(thumbnailURL))
                    {
                        holder.image.setImageUrl(thumbnailURL, NetworkUtil.getSharedImageLoader());
                    }
                    else
                    {
                        // Clearing the URL stops a recycled row from keeping the previous
                        // account's thumbnail.
                        holder.image.setImageUrl(null, null);
                    }
                }
                break;
            }
        }

        @Override
        public AccountListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // For example, viewType 0 gives HEADER and 1 gives ACCOUNT.
            AccountListRowType rowType = AccountListRowType.values()[viewType];
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            //Initialize the view holder based on the row type
            switch (rowType)
            {
                case HEADER:
                {
                     return new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
                }
                case ACCOUNT:
                {
                     return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
                }
            }
            // Reached only if a new row type is added without a case above.
            return null;
        }

        @Override
        protected void onFilterUpdated() {

            // Shows the loading indicator while a filter pass is running and hides it when it
            // ends.
            showLoading(this.isCurrentlyFiltering());
        }

        class ViewHolder extends PLRecyclerViewHolder {

            final AccountListRowType rowType;
            TextView title;
            TextView subtext;
            NetworkImageView image;

            public ViewHolder(View itemView, AccountListRowType rowType) {

                super(itemView);
                this.rowType = rowType;

                switch(rowType)
                {
                    case HEADER:
                    {
                        // The header layout's root view is itself the TextView.
                        title = (TextView) itemView;
                    }break;
                    case ACCOUNT:
                    {
                        title = (TextView) itemView.findViewById(android.R.id.text1);
                        subtext = (TextView) itemView.findViewById(android.R.id.text2);
                        image = (NetworkImageView) itemView.findViewById(R.id.image);
                        // Accounts with no thumbnail, or whose image fails to load, show the
                        // default account drawable.
                        image.setDefaultImageResId(R.drawable.account_default);
                        image.setErrorImageResId(R.drawable.account_default);
                    }break;
                }
            }

            @Override
            public boolean shouldDecorate()
            {
                // Header rows are left undecorated; only account rows get the row decoration.
                return (rowType != AccountListRowType.HEADER);
            }
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        // The position is looked up through the adapter so that it refers to the row currently
        // shown, including header rows, which are ignored.
        RecyclerViewRow<AccountListRowType> row = adapter.getRow(position);
        if (row.type == AccountListRowType.ACCOUNT)
        {
            JSONObject accountObject = ((RoleGroupAccount)row.data).account;
            Intent intent = new Intent(this, AccountInfo.class);
            intent.putExtra("accountID", accountObject.optInt("accountID"));
            intent.putExtra("inDirectory", true);
            startActivity(intent);

            // Records the opened account among the recent directory staff entries.
            SettingsManager.addRecentInteger(Setting.DirectoryRecentStaff, accountObject.optInt("accountID"));
        }
    }


    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        if (adapter != null)
        {
            // Restores the full row list; adapter is null until the first load completes.
            adapter.resetFilter();
        }

        // The keyboard is hidden using the collapsing search view's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting behaves the same as typing, filtering on the full query.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        if (adapter != null)
        {

            adapter.filter(query);
        }

        return true;
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        // Screen name reported to analytics for this activity.
        return "Directory - Account List";
    }
}
