/*
 * Covers the organization details page for three ways an organization can reach it. By ID when it
 * is not in the database, it is fetched from the server along with directory rows. By ID from the
 * database, only its present fields show. Passed whole in the intent, it can be refreshed from the
 * menu. The tests click rows and read the next started intent to check the URI or extras it
 * carries. Every activity goes into opened and is destroyed after its test, and saved
 * organizations are cleared first so each test starts from empty tables.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static net.dorrilin.common.OrgTestUtil.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class OrganizationInfoTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;
    private final List<ActivityController<OrganizationInfo>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // Org 1 must be absent here for the first test to fetch it from the server.
        OrgTestUtil.clearSaved();
        server = signedIn.server;
        // The expected status text assumes this organization time zone.
        SettingsManager.setString(Setting.LoginOrgTimezone, "America/Chicago");
    }

    @After
    public void stop() {
        opened.forEach(ActivityController::destroy);
    }

    private OrganizationInfo open(Intent intent) {
        opened.add(Robolectric.buildActivity(OrganizationInfo.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private static String text(OrganizationInfo page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Intent started(OrganizationInfo page, View view) {
        view.performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * The data URI of the intent that a click starts.
     */
    private static String tap(OrganizationInfo page, View view) {
        return started(page, view).getDataString();
    }

    @Test
    public void orgMissingFromDatabaseComesFromServerWithDirectoryRows() throws Exception {
        OrganizationInfo page = open(new Intent().putExtra("orgID", 1).putExtra("directoryID", 7));
        // The org comes from the server, so the page is polled until the name arrives.
        waitFor(() -> text(page, R.id.organization_name).startsWith("Maple"));
        assertEquals("Maple Grove Elementary\nSchool, K12", text(page, R.id.organization_name));
        assertEquals("Open\nRegular schedule · Since Mar 2, 7:30 AM", text(page, R.id.status));
        assertEquals("120 Orchard Lane\nSpringfield, IL 62704", text(page, R.id.organization_address));

        ViewGroup info = page.findViewById(R.id.directoryInfoGroup);
        String[] expected = {"geo:0,0?q=400%20Depot", "tel:555-201-4410", "mailto:nurse@maplegrove.example.org", "http://maplegrove.example.org/lunch", "market://details?id=org.example.library"};
        for (int i = 0; i < expected.length; i++) {
            // Only odd children, 2 * i + 1 = 1, 3, 5, 7, 9, are tapped; each starts an intent
            // whose URI begins with the matching map, phone, mail, web or store prefix.
            assertTrue(tap(page, info.getChildAt(2 * i + 1)).startsWith(expected[i]));
        }

        // Coaches are for org 2 only: Administration, divider, Teachers, divider, the VIP.
        ViewGroup accounts = page.findViewById(R.id.accountGroup);
        assertEquals(5, accounts.getChildCount());
        // Child 2 is the Teachers group: its intent carries org 1, directory 7, group index 1 and
        // the group name as its title.
        Intent list = started(page, accounts.getChildAt(2));
        assertEquals(".OrganizationAccountList 1 7 1 Teachers", list.getComponent().getShortClassName() + " " + list.getIntExtra("orgID", 0)
                + " " + list.getIntExtra("directoryID", 0) + " " + list.getIntExtra("roleGroupIndex", 0) + " " + list.getStringExtra("title"));
        // Child 4, the VIP row, opens AccountInfo for account 501.
        Intent vip = started(page, accounts.getChildAt(4));
        assertEquals(".AccountInfo 501", vip.getComponent().getShortClassName() + " " + vip.getIntExtra("accountID", 0));

        // The org is saved: a broadcast redraws the page from the database.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject().put("id", 1).put("name", "Maple Grove")));
        // A renamed copy of org 1 is saved and ORGS_UPDATED is broadcast; the page picks up the
        // new name and keeps the account group shown, and the server still sees only the one
        // organizations request.
        PLUtil.sendBroadcast("ORGS_UPDATED");
        waitFor(() -> text(page, R.id.organization_name).equals("Maple Grove"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.accountGroup).getVisibility());
        assertEquals(1, requests(server, "/organizations"));
    }

    @Test
    public void orgInDatabaseShowsPresentFieldsOnly() throws Exception {
        // Org 3 has a name and a phone only.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject().put("id", 3).put("name", "Parents").put("phone", "555-0100")));
        OrganizationInfo page = open(new Intent().putExtra("orgID", 3));
        assertEquals("Parents", text(page, R.id.organization_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.phone_group).getVisibility());
        // Every group with no data is hidden, and so is the empty view, because one field is
        // present.
        for (int id : new int[] {R.id.description, R.id.status_group, R.id.email_group, R.id.website_group, R.id.address_group, R.id.faxGroup, android.R.id.empty}) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }

        // An org passed in the intent with nothing but a name shows the empty view, and neither
        // page asked the server for it.
        page = open(new Intent().putExtra("org", new Organization(new JSONObject().put("id", 4).put("name", "Bare"))));
        assertEquals(View.VISIBLE, page.findViewById(android.R.id.empty).getVisibility());
        assertEquals(0, requests(server, "/organizations"));
    }

    @Test
    public void refreshedBusinessShowsItsFacebookAndHandlersStartIntents() throws Exception {
        Organization old = new Organization(new JSONObject().put("id", 100).put("name", "Old name"));
        // The org arrives in the intent flagged as a business; the menu is built on a RoboMenu and
        // refresh is selected by hand, after which the page shows the server's business data,
        // Facebook row included.
        OrganizationInfo page = open(new Intent().putExtra("org", old).putExtra("isBusiness", true));
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        waitFor(() -> text(page, R.id.organization_name).startsWith("Corner Bakery"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.facebookGroup).getVisibility());

        // Each clickable view is paired with the prefix of the URI its tap starts; the image opens
        // the organization picture's server URL.
        int[] handlers = {R.id.phone_group, R.id.email_group, R.id.website_group, R.id.facebookGroup, R.id.address_group, R.id.organization_image};
        String[] expected = {"tel:555-201-7700", "mailto:hello@cornerbakery.example.com", "http://cornerbakery.example.com", "http://facebook.example.com/cornerbakery", "geo:0,0?q=15%20Main", server.fileUrl("organization.png")};
        for (int i = 0; i < handlers.length; i++) {
            assertTrue(tap(page, page.findViewById(handlers[i])).startsWith(expected[i]));
        }

        // Other organizations refresh through the org list, even while it is fresh.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        OrganizationInfo school = open(new Intent().putExtra("org", new Organization(new JSONObject().put("id", 2).put("name", "Old"))));
        // The same RoboMenu is filled again for the second page, and refresh still brings the
        // server's current name.
        school.onCreateOptionsMenu(menu);
        school.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        waitFor(() -> text(school, R.id.organization_name).startsWith("Riverside High School"));
    }
}
