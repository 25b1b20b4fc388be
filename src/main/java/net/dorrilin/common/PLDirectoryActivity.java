/*
 * Base activity that resolves an organization and a directory from the IDs in its launch intent,
 * then calls directoryLoaded for subclasses to override. setup starts the chain. With no org ID it
 * goes straight to the directory; otherwise it reads the organization from the local database and,
 * if that is absent, requests an organization load that continues in organizationsLoaded. The
 * directory is read from the database unless it is stale; otherwise it is fetched from the API,
 * and the response is saved and timestamped.
 */
package net.dorrilin.common;

import android.os.Bundle;

import com.android.volley.VolleyError;

import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

public abstract class PLDirectoryActivity extends PLActivity {
	protected Directory directory;
	protected Organization org;
	protected int directoryID;
	protected int orgID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero, the default when an extra is absent, means there is no organization or directory.
		directoryID = getIntent().getIntExtra("directoryID", 0);
		orgID = getIntent().getIntExtra("orgID", 0);
	}

	@Override
	protected void onDestroy() {
		// Drops the organization-loaded callback registered under this same tag in initOrg.
		Organization.cancelOrgLoadedCallback("PLDirectoryActivity");
		super.onDestroy();
	}

	protected void setup() {
		super.onStart();
		showLoading(true);
		if (orgID == 0) {
			organizationsLoaded(null);
		} else {
			if (org == null) {
				initOrg(true);
			}
			if (org != null) {
				loadDirectory();
			}
		}
	}

	private void initOrg(boolean firstTime) {
		org = DatabaseUtil.queryForId(Organization.class, orgID);
		// Only the first lookup triggers a network load, so a second miss after loading does not
		// request again.
		if (firstTime && org == null) {
			Organization.loadOrganizationsWithCompletion("PLDirectoryActivity", this);
		}
	}

	@Override
	public void organizationsLoaded(List<Organization> list) {
		// After the load, a missing organization does not stop the chain; the directory is still
		// loaded.
		initOrg(false);
		loadDirectory();
	}

	private void loadDirectory() {
		if (directoryID == 0) {
			directoryLoaded();
		} else {
			if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
				directory = DatabaseUtil.queryForId(Directory.class, directoryID);
			}
			if (directory == null) {
				Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this) {
					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						showError(getString(R.string.unable_to_retrieve, "directory information"));
					}

					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						directory = Directory.fromJSON(response);
						// The update time is recorded only when the save succeeds, so a failed
						// save is not marked fresh.
						if (DatabaseUtil.createOrUpdate(directory)) {
							PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
						}
						directoryLoaded();
					}
				});
			} else {
				directoryLoaded();
			}
		}
	}

	protected void directoryLoaded() {

	}
}
