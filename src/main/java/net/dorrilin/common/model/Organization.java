package net.dorrilin.common.model;

import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An organization (school, body, association or business) as the server sends it, saved in the
 * database. The list is loaded from the server by loadOrganizationsWithCompletion.
 */
@DatabaseTable(tableName = "organization")
public class Organization implements Serializable {
    /**
     * Kept fixed so that serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String email;
    @DatabaseField
    private String url;
    @DatabaseField
    private String address;
    @DatabaseField
    private String city;
    @DatabaseField
    private String state;
    @DatabaseField
    private String zip;
    @DatabaseField
    private String fax;
    @DatabaseField
    private String facebookUrl;
    /** A JSON array of tag names, as text. */
    @DatabaseField
    private String tags;
    @DatabaseField
    private String statusName;
    @DatabaseField
    private String statusDescription;
    /** ISO date-time text. */
    @DatabaseField
    private String statusStartTime;
    @DatabaseField
    private String image;
    @DatabaseField
    private String thumbnail;
    /** The JSON array of {type, label, value[, externalApp]} entries, as text. */
    @DatabaseField
    private String directoryInfo;

    /** The screens waiting for the organization list, by key. Used on the main thread only. */
    private static final Map<String, PLActivity> orgLoadedCallbacks = new LinkedHashMap<>();
    /**
     * True while a server request is in flight, so later callers only queue their callbacks. It is
     * cleared on both success and error.
     */
    private static boolean loading;

    Organization() {
        // for ORMLite
    }

    public Organization(JSONObject json) {
        // optInt gives 0 when "id" is missing or not a number.
        id = json.optInt("id");
        name = text(json, "name");
        description = text(json, "description");
        phone = text(json, "phone");
        email = text(json, "email");
        url = text(json, "url");
        address = text(json, "address");
        city = text(json, "city");
        state = text(json, "state");
        zip = text(json, "zip");
        fax = text(json, "fax");
        facebookUrl = text(json, "facebookUrl");
        tags = text(json, "tags");
        statusName = text(json, "statusName");
        statusDescription = text(json, "statusDescription");
        statusStartTime = text(json, "statusStartTime");
        image = text(json, "image");
        thumbnail = text(json, "thumbnail");
        directoryInfo = text(json, "directoryInfo");
    }

    /** The field's text (an array or object as its JSON), null when missing. */
    private static String text(JSONObject json, String field) {
        // isNull is true both for a missing field and for JSON null, so both give null rather than
        // the text "null".
        return json.isNull(field) ? null : json.optString(field);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getFax() {
        return fax;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTags() {
        return tags;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * The street, then "city, state zip": on one line joined by ", " when singleLine (as a map
     * search takes it), else on two lines. Missing parts are left out.
     */
    public String getAddress(boolean singleLine) {
        // With "Elm St", "Avon", "OH", "44011" this gives "Elm St\nAvon, OH 44011", and with no
        // city it gives "Elm St\nOH 44011".
        String place = joinPresent(", ", city, joinPresent(" ", state, zip));
        return joinPresent(singleLine ? ", " : "\n", address, place);
    }

    private static String joinPresent(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (PLUtil.validateString(part)) {
                present.add(part);
            }
        }
        return Joiner.on(separator).join(present);
    }

    /**
     * The directory info entries, or null when there are none or the text is not a JSON array.
     */
    public JSONArray getDirectoryInfo() {
        if (!PLUtil.validateString(directoryInfo)) {
            return null;
        }
        try {
            return new JSONArray(directoryInfo);
        } catch (JSONException e) {
            PLLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * This organization's status with its description and start time.
     */
    public CharSequence getStatusText() {
        return getStatusText(statusName, statusDescription, statusStartTime, true);
    }

    /**
     * The status on its own, as a list row shows it beside the organization's name.
     */
    public static CharSequence getStatusText(String statusName) {
        return getStatusText(statusName, null, null, false);
    }

    /**
     * The status name, with a smaller second line of the description and, when withStartTime,
     * "Since" the start time in the login organization's zone. An unreadable start time is left
     * out.
     */
    public static CharSequence getStatusText(String status, String description, String startTime, boolean withStartTime) {
        String since = null;
        if (withStartTime && PLUtil.validateString(startTime)) {
            try {
                // The text is parsed as ISO 8601 in the login org's zone. Any other format throws
                // IllegalArgumentException, which is caught below.
                DateTime start = new DateTime(startTime, PLUtil.getLoginOrgTimezone());
                since = PLApplication.getContext().getString(R.string.status_since,
                        DateTimeFormat.forPattern("MMM d, h:mm a").withLocale(Locale.US).print(start));
            } catch (IllegalArgumentException e) {
                PLLog.warn("Unreadable status start time " + startTime);
            }
        }
        String detail = joinPresent(" · ", description, since);
        // A null status shows as empty text.
        String name = status != null ? status : "";
        return detail.isEmpty() ? name : PLUtil.apply2LineStyle(name, detail);
    }

    /**
     * The organizations of the query sorted by name, each run of names with the same first
     * letter led by that letter as a section title ("#" for names not starting with a letter).
     */
    public static List<Object> getSortedOrgList(PreparedQuery<Organization> query) {
        List<Object> list = new ArrayList<>();
        List<Organization> orgs;
        try {
            Dao<Organization, Integer> dao = PLApplication.getHelper().getDao(Organization.class);
            // A failed query gives an empty list rather than throwing.
            orgs = dao.query(query);
        } catch (SQLException e) {
            PLLog.error("Querying organizations failed", e);
            return list;
        }
        // The query's own order is replaced by a case-insensitive sort on the trimmed name.
        Collections.sort(orgs, new Comparator<Organization>() {
            @Override
            public int compare(Organization a, Organization b) {
                return sortName(a).compareToIgnoreCase(sortName(b));
            }
        });

        String section = null;
        for (Organization org : orgs) {
            String name = sortName(org);
            // Upper case follows the default locale. Empty names, digits and symbols go under "#".
            String title = !name.isEmpty() && Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "#";
            if (!title.equals(section)) {
                list.add(title);
                section = title;
            }
            list.add(org);
        }
        return list;
    }

    private static String sortName(Organization org) {
        // A null name counts as empty, so it sorts first.
        return org.name != null ? org.name.trim() : "";
    }

    /**
     * Calls callback.organizationsLoaded with the organization list under the key, replacing
     * any callback already waiting under it. While the saved list is fresh it comes from the
     * database at once; else it is loaded from the server (one load for all waiting keys), saved,
     * and marked fresh when every row was saved. A failed load shows the error on each waiting
     * screen. Call on the main thread.
     */
    public static void loadOrganizationsWithCompletion(String key, PLActivity callback) {
        // Put replaces an earlier callback under the same key, so a screen that asks twice is told
        // once.
        orgLoadedCallbacks.put(key, callback);
        // A load is already running, and its result reaches this callback too.
        if (loading) {
            return;
        }

        // While the saved list is fresh, the answer comes from the database without a request.
        if (!PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)) {
            organizationsLoaded(queryAll());
            return;
        }

        // Set before the request, so calls made while it runs only queue their callbacks.
        loading = true;
        Api.OrganizationsGet(new VolleyListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // Cleared before the callbacks run, so one that starts another load is not held
                // off.
                loading = false;

                List<Organization> orgs = new ArrayList<>();
                JSONArray array = response.optJSONArray("organizations");
                // The updated time is set only when every row was saved, so after a partial save
                // the next call loads again.
                boolean saved = true;
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        Organization org = new Organization(json);
                        orgs.add(org);
                        // Using &= rather than && still saves every row after a failure; only the
                        // flag stays false.
                        saved &= DatabaseUtil.createOrUpdate(org);
                    }
                }
                if (saved) {
                    PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
                }
                // Callers get the parsed list even when saving failed. Rows are only created or
                // updated here, and none is deleted.
                organizationsLoaded(orgs);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                loading = false;

                // Copied and cleared before showing errors, so a screen that asks again is queued
                // for a new load.
                List<PLActivity> waiting = new ArrayList<>(orgLoadedCallbacks.values());
                orgLoadedCallbacks.clear();
                for (PLActivity activity : waiting) {
                    activity.showError(activity.getString(R.string.unable_to_retrieve, PLUtil.getOrgLabel(true).toLowerCase(Locale.getDefault())));
                }
            }
        });
    }

    /**
     * The screen under the key is no longer told when the organizations are loaded.
     */
    public static void cancelOrgLoadedCallback(String key) {
        // A running load still finishes and saves; only this screen is no longer told.
        orgLoadedCallbacks.remove(key);
    }

    private static void organizationsLoaded(List<Organization> orgs) {
        // Copied and then cleared, so callbacks that register again during the loop wait for the
        // next load and the map is not changed while it is iterated.
        List<PLActivity> waiting = new ArrayList<>(orgLoadedCallbacks.values());
        orgLoadedCallbacks.clear();
        for (PLActivity activity : waiting) {
            activity.organizationsLoaded(orgs);
        }
    }

    private static List<Organization> queryAll() {
        try {
            Dao<Organization, Integer> dao = PLApplication.getHelper().getDao(Organization.class);
            return dao.queryForAll();
        } catch (SQLException e) {
            PLLog.error("Reading organizations failed", e);
            // On failure the list is empty, so waiting screens are still told, with no
            // organizations.
            return new ArrayList<>();
        }
    }
}
