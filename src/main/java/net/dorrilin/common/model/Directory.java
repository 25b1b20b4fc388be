package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A staff directory as the server sends it: {"id", "name", "roleGroups": [{"name", "roleIDs",
 * "orgIDs" (optional: the orgs the group applies to), "accountDict": {orgID: [account...]}}],
 * "vips": {orgID: [account...]}}, where an account has accountID, name, sortName, title and
 * thumbnail. Saved in the database as its JSON text.
 */
@DatabaseTable(tableName = "directory")
public class Directory {
    @DatabaseField(id = true)
    private int id;
    /** The JSON, with the accounts setAccounts wrote. */
    @DatabaseField
    private volatile String json;
    /**
     * This is a parsed cache of json and is not a database column. It is built on first use, and
     * setAccounts keeps the two in step.
     */
    private JSONObject parsed;

    Directory() {
        // for ORMLite
    }

    public static Directory fromJSON(JSONObject json) {
        Directory directory = new Directory();
        // A missing or non-numeric "id" gives 0.
        directory.id = json.optInt("id");
        directory.parsed = json;
        directory.json = json.toString();
        return directory;
    }

    private JSONObject json() {
        if (parsed == null) {
            try {
                // Unreadable text becomes an empty object, so lookups then find no groups or VIPs.
                parsed = new JSONObject(json);
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
                parsed = new JSONObject();
            }
        }
        return parsed;
    }

    /**
     * The role groups that apply to the org: those with no "orgIDs" and those whose "orgIDs"
     * holds it. Indexes into this list are what setAccounts takes.
     */
    public synchronized List<JSONObject> getRoleGroups(int orgID) {
        List<JSONObject> groups = new ArrayList<>();
        JSONArray roleGroups = json().optJSONArray("roleGroups");
        for (int i = 0; roleGroups != null && i < roleGroups.length(); i++) {
            JSONObject group = roleGroups.optJSONObject(i);
            // Non-object entries and groups for other orgs are skipped, so an index counts only
            // the groups that apply.
            if (group != null && appliesTo(group.optJSONArray("orgIDs"), orgID)) {
                groups.add(group);
            }
        }
        return groups;
    }

    private static boolean appliesTo(JSONArray orgIDs, int orgID) {
        if (orgIDs == null) {
            return true;
        }
        for (int i = 0; i < orgIDs.length(); i++) {
            // A non-numeric entry reads as -1, so it matches only orgID -1.
            if (orgIDs.optInt(i, -1) == orgID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the accounts as accountDict[orgID] of the role group at index in
     * getRoleGroups(orgID).
     */
    public synchronized void setAccounts(int index, int orgID, JSONArray accounts) {
        // These group objects belong to the parsed JSON, so editing one edits the directory. An
        // index out of range throws IndexOutOfBoundsException.
        JSONObject group = getRoleGroups(orgID).get(index);
        try {
            JSONObject accountDict = group.optJSONObject("accountDict");
            if (accountDict == null) {
                accountDict = new JSONObject();
                group.put("accountDict", accountDict);
            }
            // This replaces any accounts already stored for the org, keyed by its id as text.
            accountDict.put(String.valueOf(orgID), accounts);
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
        }
        // Re-serialised so the json field holds the change. The database row changes only when
        // this object is saved.
        json = json().toString();
    }

    /**
     * The org's VIP accounts, empty when it has none.
     */
    public synchronized List<JSONObject> getVips(int orgID) {
        List<JSONObject> vips = new ArrayList<>();
        JSONObject byOrg = json().optJSONObject("vips");
        // The org's key is its id as text, e.g. "42".
        JSONArray accounts = byOrg != null ? byOrg.optJSONArray(String.valueOf(orgID)) : null;
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject vip = accounts.optJSONObject(i);
            if (vip != null) {
                vips.add(vip);
            }
        }
        return vips;
    }
}
