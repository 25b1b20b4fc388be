/*
 * Shows the details of one organization: image, name with a tag line, description, status, contact
 * fields, per-entry directory info rows and, once a directory is loaded, role-group and VIP rows
 * that open further screens. onCreate takes the org from the intent or from the database by ID. If
 * neither has it, loadOrganizationsWithCompletion is called and organizationsLoaded finishes setup
 * when the result arrives. With a directoryID, loadDirectory runs first and directoryLoaded calls
 * setupPage, so the page is built with the directory present. The refresh menu item and an
 * ORGS_UPDATED broadcast both reload through the same callback tag, which onDestroy cancels.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationInfo extends PLActivity {

	/**
	 * Set only in onCreateOptionsMenu, so it is null until the menu exists; organizationsLoaded
	 * checks for that.
	 */
	private MenuItem refreshItem;
	private Organization org;
	/**
	 * Comes from the "orgID" extra, else the intent org's id, else 0; used for the database
	 * lookup, the business fetch and the directory's role groups and VIPs.
	 */
	private int orgID;
	/**
	 * Static, so it reflects the most recent onResume or onPause of any instance, not of one in
	 * particular.
	 */
	public static boolean		isOnScreen;
	/**
	 * Set only by directoryLoaded; while null, setupPage leaves the account group untouched.
	 */
	private Directory	directory;
	/**
	 * 0 means no directory, and setupPage then runs without waiting for loadDirectory.
	 */
	private int directoryID;
	/**
	 * Chooses the refresh path in refreshOrgs; setupPage reads the same extra again into a local
	 * of the same name.
	 */
	private boolean isBusiness;
	private OrganizationsChangedReceiver mBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only when the intent has no valid "title" does the screen get the generic info title
		// built from the org label.
		if (!PLUtil.validateString(getIntent().getStringExtra("title"))) {
			setTitle(getString(R.string.placeholder_info, PLUtil.getOrgLabel(false)));
		}

		setContentView(R.layout.organization_info);
		// A serialized org in the intent skips the database lookup and supplies the default orgID.
		org = (Organization) getIntent().getSerializableExtra("org");
		orgID = getIntent().getIntExtra("orgID", (org != null) ? org.getId() : 0);
		isBusiness = getIntent().getBooleanExtra("isBusiness", false);
		directoryID = getIntent().getIntExtra("directoryID", 0);

		// initOrg(true) reads the database and, if the org is absent there, asks for a load whose
		// result comes to organizationsLoaded.
		if (org == null) {
			initOrg(true);
		}

		// Checked again rather than using else, since initOrg may have filled org. If it is still
		// null the page waits for organizationsLoaded.
		if (org != null) {
			if (directoryID != 0) {
				loadDirectory(directoryID);
			} else {
				setupPage();
			}
		}

		// set up the BroadcastReceiver for listening to when organizations have been updated in the background, so that we can update the UI in real time
		mBroadcastReceiver = new OrganizationsChangedReceiver();
		PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
	}


	@Override
	protected String getAnalyticsViewTitle() {
		return getIntent().getBooleanExtra("isBusiness", false) ? "Place Info" : "Directory - Organization Info";
	}


	// fetch the up to date org object from the database
	private void initOrg(boolean loadIfMissing) {
		// Overwrites org even with null, so a caller that must keep a shown org saves it first, as
		// organizationsLoaded does.
		org = DatabaseUtil.queryForId(Organization.class, orgID);

		// if the org doesn't exist in the database yet, kick off a background load request if requested
		if (loadIfMissing && org == null) {
			Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id R.id.menu_refresh is what onOptionsItemSelected matches to start
		// refreshOrgs.
		refreshItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.Refresh);
		refreshItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}


	@Override
	protected void onDestroy() {
		// make sure the current class's callback for org loading is removed
		Organization.cancelOrgLoadedCallback("OrganizationInfo");

		// Pairs with the registration at the end of onCreate.
		PLUtil.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			refreshOrgs();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		isOnScreen = false;
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		isOnScreen = true;
	}

	@Override
	protected void directoryLoaded(Directory directory) {
		this.directory = directory;
		setupPage();
	}


	@Override
	public void organizationsLoaded(List<Organization> orgs) {
		// Clears the progress view that refreshOrgs put on the menu item; the menu may not have
		// been built yet.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		// loadIfMissing is false here so that a completed load that still lacks the org does not
		// start another load in a loop. An org shown already (a business, say) stays when the
		// list lacks it; with none at all, the page tells so.
		Organization shown = org;
		initOrg(false);
		if (org == null) {
			org = shown;
		}
		if (org == null) {
			showError(getString(R.string.unable_to_retrieve, "organization"));
			return;
		}

		// Same branch as onCreate: with a directoryID, loadDirectory is called again on every
		// completed org load and the page is rebuilt in directoryLoaded.
		if (directoryID != 0) {
			loadDirectory(directoryID);
		} else {
			setupPage();
		}
	}

	/**
	 * Puts a progress view on the menu item, which every response path clears; refreshItem is
	 * assumed set because this is reached only from the menu. Businesses are fetched one by one by
	 * orgID; other orgs clear the SCHOOLS updated time and reload the whole list, answered in
	 * organizationsLoaded.
	 */
	private void refreshOrgs() {
		refreshItem.setActionView(R.layout.abs_refresh);

		if (isBusiness) {
			Api.BusinessGet(orgID, new VolleyListener<JSONObject>(this) {
				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					refreshItem.setActionView(null);
				}


				@Override
				public void onResponse(JSONObject response) {
					super.onResponse(response);
					refreshItem.setActionView(null);
					// The new Organization replaces the current one entirely; directory is kept,
					// so setupPage still shows account rows from the last loaded directory.
					org = new Organization(response);

					// imageURL is applied only when valid, leaving whatever image the constructor
					// set otherwise.
					if (PLUtil.validateString(response.optString("imageURL"))) {
						org.setImage(response.optString("imageURL"));
					}
					setupPage();
				}
			});
		} else {
			// this forces a refresh of the org list
			PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
			Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
		}
	}


	/**
	 * Takes a View so it can serve as a click handler; uses the current org's phone.
	 */
	public void callPhone(View v) {
		PLUtil.callPhone(org.getPhone(), this);
	}


	public void sendEmail(View v) {
		PLUtil.sendEmail(org.getEmail(), this);
	}


	/**
	 * Rebuilds the whole page from org and directory and may run many times. Each optional group
	 * is shown only when its value passes validateString and hidden otherwise, so a refresh that
	 * drops a value hides its row. didShow records whether any group appeared; if none did, the
	 * empty view is shown.
	 */
	private void setupPage() {
		showLoading(false);

		boolean didShow = false;
		NetworkImageView image = (NetworkImageView) findViewById(R.id.organization_image);

		// Default and error images are set first so a missing or failed load shows
		// organization_default.
		image.setDefaultImageResId(R.drawable.organization_default);
		image.setErrorImageResId(R.drawable.organization_default);

		if (PLUtil.validateString(org.getImage())) {
			image.setImageUrl(org.getImage(), NetworkUtil.getSharedImageLoader());
		}

		// show the org categories if they exist
		if (PLUtil.validateString(org.getTags())) {
			// Tags hold a JSON array string; for ["Sports","Music"] the name gets "Sports, Music"
			// as its second line. If parsing fails, only the name is shown and the error is
			// logged.
			try {
				JSONArray tags = new JSONArray(org.getTags());
				List<String> tagList = new ArrayList<String>();

				for (int i=0; i<tags.length(); i++) {
					tagList.add(tags.getString(i));
				}

				( (TextView) findViewById(R.id.organization_name)).setText(PLUtil.apply2LineStyle(org.getName(), Joiner.on(", ").join(tagList)));
			} catch (JSONException e) {
				((TextView) findViewById(R.id.organization_name)).setText(org.getName());
				PLLog.printStackTrace(e);
			}
		} else {
			((TextView) findViewById(R.id.organization_name)).setText(org.getName());
		}

		// Shadows the field; both come from the same extra.
		boolean isBusiness = getIntent().getBooleanExtra("isBusiness", false);

		if (PLUtil.validateString(org.getDescription())) {
			( (TextView) findViewById(R.id.description)).setText(Html.fromHtml(org.getDescription()));
			findViewById(R.id.description).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.description).setVisibility(View.GONE);
		}

		// Visibility depends on the status name, while the text shown comes from getStatusText.
		if (PLUtil.validateString(org.getStatusName())) {
			( (TextView) findViewById(R.id.status)).setText(org.getStatusText());
			findViewById(R.id.status_group).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.status_group).setVisibility(View.GONE);
		}

		if (PLUtil.validateString(org.getPhone())) {
			( (TextView) findViewById(R.id.organization_phone)).setText(org.getPhone());
			findViewById(R.id.phone_group).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.phone_group).setVisibility(View.GONE);
		}

		if (PLUtil.validateString(org.getEmail())) {
			( (TextView) findViewById(R.id.organization_email)).setText(org.getEmail());
			findViewById(R.id.email_group).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.email_group).setVisibility(View.GONE);
		}

		if (PLUtil.validateString(org.getUrl())) {
			( (TextView) findViewById(R.id.organization_url)).setText(org.getUrl());
			findViewById(R.id.website_group).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.website_group).setVisibility(View.GONE);
		}

		if (PLUtil.validateString(org.getAddress(false))) {
			( (TextView) findViewById(R.id.organization_address)).setText(org.getAddress(false));
			findViewById(R.id.address_group).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.address_group).setVisibility(View.GONE);
		}

		// The Facebook row appears only for businesses, even when a URL is present.
		if (isBusiness && PLUtil.validateString(org.getFacebookUrl())) {
			( (TextView) findViewById(R.id.facebookUrl)).setText(org.getFacebookUrl());
			findViewById(R.id.facebookGroup).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.facebookGroup).setVisibility(View.GONE);
		}

		if (PLUtil.validateString(org.getFax())) {
			( (TextView) findViewById(R.id.organizationFax)).setText(org.getFax());
			findViewById(R.id.faxGroup).setVisibility(View.VISIBLE);
			didShow = true;
		} else {
			findViewById(R.id.faxGroup).setVisibility(View.GONE);
		}

		// create the directory info data group
		JSONArray directoryInfo = org.getDirectoryInfo();

		// Each entry becomes a header with its label and a row with its value; ADDRESS uses a
		// wrapping layout. Views are removed first because setupPage repeats, and the else clears
		// rows when the org has no info.
		if (directoryInfo != null) {
			final ViewGroup infoGroup = (ViewGroup) findViewById(R.id.directoryInfoGroup);
			infoGroup.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(infoGroup.getContext());

			for (int i=0; i<directoryInfo.length(); i++) {
				final JSONObject jsonObject = directoryInfo.optJSONObject(i);

				if (jsonObject == null) {
					continue;
				}

				// optString returns "" for a missing key, so the switch in onClick never receives
				// null, and an unknown type makes a tap do nothing.
				final String type = jsonObject.optString("type");
				final String label = jsonObject.optString("label");
				final String value = jsonObject.optString("value");

				TextView header = (TextView) inflater.inflate(R.layout.new_list_header_light, infoGroup, false);
				TextView row = (TextView) inflater.inflate("ADDRESS".equals(type) ? R.layout.new_list_row_wrap : R.layout.new_list_row_oneline, infoGroup, false);

				header.setText(jsonObject.optString("label"));
				row.setText(value);

				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (type) {
							case "ADDRESS":
								PLUtil.viewAddress(value, label, OrganizationInfo.this);
								break;
							case "PHONE":
								PLUtil.callPhone(value, OrganizationInfo.this);
								break;
							case "EMAIL":
								PLUtil.sendEmail(value, OrganizationInfo.this);
								break;
							case "URL":
								PLUtil.visitWebsite(value, OrganizationInfo.this);
								break;
							case "EXTERNAL_APP":
								// EXTERNAL_APP rows launch only when a non-empty externalApp id is
								// present.
								String externalAppId = jsonObject.optString("externalApp");
								if (PLUtil.validateString(externalAppId)) {
									ExternalApp.launch(externalAppId, OrganizationInfo.this);
								}
								break;
						}
					}
				});
				infoGroup.addView(header);
				infoGroup.addView(row);
				didShow = true;
			}
		} else {
			((ViewGroup) findViewById(R.id.directoryInfoGroup)).removeAllViews();
		}

		// create the organization account list group
		if (directory != null) {
			// A divider is inflated after each row but added only before the next one, so there is
			// none before the first or after the last row; role groups A and B give A, divider, B.
			final ViewGroup accountGroup = (ViewGroup) findViewById(R.id.accountGroup);
			accountGroup.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(accountGroup.getContext());
			View divider = null;
			final List<JSONObject> roleGroups = directory.getRoleGroups(orgID);
			final List<JSONObject> vips = directory.getVips(orgID);

			if (!roleGroups.isEmpty()) {
				for (int i=0; i<roleGroups.size(); i++) {
					final int index = i;
					final JSONObject roleGroup = roleGroups.get(i);

					if (roleGroup == null) {
						continue;
					}

					if (divider != null) {
						accountGroup.addView(divider);
					}

					TextView row = (TextView) inflater.inflate(R.layout.new_list_row_oneline, accountGroup, false);

					row.setText(roleGroup.optString("name"));
					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrganizationInfo.this, OrganizationAccountList.class);

							intent.putExtra("orgID", org.getId());
							intent.putExtra("directoryID", directoryID);
							// index counts null entries skipped above, so it matches the position
							// in the list from getRoleGroups(orgID).
							intent.putExtra("roleGroupIndex", index);
							intent.putExtra("title", roleGroup.optString("name"));

							startActivity(intent);
						}
					});
					accountGroup.addView(row);
					divider = inflater.inflate(R.layout.list_divider_manual, accountGroup, false);
					didShow = true;
				}
			}

			if (!vips.isEmpty()) {
				// With role groups present, a fresh divider separates the last role group from the
				// first VIP; without them the first VIP gets none.
				divider = !roleGroups.isEmpty() ? inflater.inflate(R.layout.list_divider_manual, accountGroup, false) : null;

				for (int i=0; i<vips.size(); i++) {
					JSONObject vip = vips.get(i);

					if (vip == null) {
						continue;
					}

					if (divider != null) {
						accountGroup.addView(divider);
					}

					String name = vip.optString("name");
					String title = vip.optString("title");
					String thumbnail = vip.optString("thumbnail");

					final View row = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, accountGroup, false);

					((TextView) row.findViewById(android.R.id.text1)).setText(name);

					if (PLUtil.validateString(title)) {
						((TextView) row.findViewById(android.R.id.text2)).setText(title);
					} else {
						row.findViewById(android.R.id.text2).setVisibility(View.GONE);
					}

					NetworkImageView vipImage = (NetworkImageView) row.findViewById(R.id.image);

					vipImage.setDefaultImageResId(R.drawable.account_default);
					vipImage.setErrorImageResId(R.drawable.account_default);

					vipImage.setImageUrl(thumbnail, NetworkUtil.getSharedImageLoader());
					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewVip(row);
						}
					});
					// The tag carries the VIP JSON that viewVip reads accountID from; the view id
					// holds the same accountID.
					row.setId(vip.optInt("accountID"));
					row.setTag(vip);

					accountGroup.addView(row);
					divider = inflater.inflate(R.layout.list_divider_manual, accountGroup, false);
					didShow = true;
				}
			}

			// The group is hidden only when both lists are empty.
			if (vips.isEmpty() && roleGroups.isEmpty()) {
				accountGroup.setVisibility(View.GONE);
			} else {
				accountGroup.setVisibility(View.VISIBLE);
				didShow = true;
			}
		}

		if ( !didShow) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
	}


	public void viewAddress(View v) {
		PLUtil.viewAddress(org.getAddress(true), org.getName(), this);
	}


	public void viewImage(View v) {
		PLUtil.viewImage(this, org.getImage());
	}

	/**
	 * Expects the tag set in setupPage to be the VIP's JSONObject.
	 */
	public void viewVip(View v) {
		JSONObject vip = (JSONObject) v.getTag();
		Intent intent = new Intent(this, AccountInfo.class);

		intent.putExtra("accountID", vip.optInt("accountID"));
		intent.putExtra("inDirectory", true);
		startActivity(intent);
	}

	public void visitFacebook(View v) {
		PLUtil.visitWebsite(org.getFacebookUrl(), this);
	}


	public void visitWebsite(View v) {
		PLUtil.visitWebsite(org.getUrl(), this);
	}

	/**
	 * Any ORGS_UPDATED broadcast reloads the org list, and organizationsLoaded then rebuilds the
	 * page.
	 */
	private class OrganizationsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Organization.loadOrganizationsWithCompletion("OrganizationInfo", OrganizationInfo.this);
		}
	}
}
