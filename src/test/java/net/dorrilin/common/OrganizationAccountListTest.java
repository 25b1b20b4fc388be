/*
 * Drives the account list screen for organization 1 and directory 7 against the stub server and
 * the local database. Opened without a role group index, it lists every group of the org, fetched
 * by an accounts search and then saved into the directory. Opened for one group whose saved copy
 * is marked fresh, it shows that group from the database and filters it by the search box. A
 * failed request leaves an error message on screen. rows() reads the texts of the laid-out rows,
 * which the tests poll with waitFor.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.stub.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationAccountListTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    /**
     * Headers and accounts as the stub server is expected to return them for org 1, with each
     * header in its own row.
     */
    private static final List<String> ALL_ROWS = Arrays.asList("Administration", "Moreno, Alice", "Teachers", "Carter, Ben", "Nguyen, Chloe");
    private ApiServer server;

    @Before
    public void signIn() throws Exception {
        server = signedIn.server;
        // Org 1 is saved first so the screen can find the organization it is opened for.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{\"id\":1,\"name\":\"Maple Grove Elementary\"}")));
    }

    /**
     * -1 leaves out the roleGroupIndex extra, which opens the screen on every group.
     */
    private static OrganizationAccountList open(int roleGroupIndex) {
        Intent intent = new Intent().putExtra("orgID", 1).putExtra("directoryID", 7);
        if (roleGroupIndex != -1) {
            intent.putExtra("roleGroupIndex", roleGroupIndex);
        }
        return Robolectric.buildActivity(OrganizationAccountList.class, intent).setup().get();
    }

    /** The text of each row: the header itself, or an account row's first line. */
    private static List<String> rows(OrganizationAccountList list) {
        List<String> texts = new ArrayList<>();
        ViewGroup listView = (ViewGroup) list.findViewById(android.R.id.list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Saves directory 7 as fresh, with the given accounts of org 1 in its Teachers group. */
    private static void saveFreshDirectory(String teachers) throws Exception {
        // Role group 0 is Administration with role 1, and group 1 is Teachers with roles 2 and 3;
        // accountDict keys the accounts by org ID, here org 1.
        Directory directory = Directory.fromJSON(new JSONObject("{\"id\":7,\"roleGroups\":["
                + "{\"name\":\"Administration\",\"roleIDs\":\"1\",\"accountDict\":{}},"
                + "{\"name\":\"Teachers\",\"roleIDs\":\"2,3\",\"accountDict\":{\"1\":" + teachers + "}}]}"));
        DatabaseUtil.createOrUpdate(directory);
        // Marks the directory, and the search for org 1 with roles 2,3, as just updated, so the
        // saved group counts as fresh.
        PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, 7);
        PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, 1, "2,3");
    }

    @Test
    public void allGroupsComeFromTheSearchAreSavedAndATapOpensTheAccount() {
        OrganizationAccountList list = open(-1);
        // Coaches applies to org 2 only, so org 1 has no header for it
        waitFor(() -> rows(list).equals(ALL_ROWS));
        // Child 3 is the first Teachers account, and its second line shows that account's role.
        assertEquals("Grade 3 Teacher", ((TextView) ((ViewGroup) list.findViewById(android.R.id.list)).getChildAt(3).findViewById(android.R.id.text2)).getText().toString());

        Directory saved = DatabaseUtil.queryForId(Directory.class, 7);
        // The second saved role group now holds the two Teachers accounts from the search under
        // org key 1, and that search is marked fresh.
        assertEquals(2, saved.getRoleGroups(1).get(1).optJSONObject("accountDict").optJSONArray("1").length());
        assertFalse(PLUtil.isResourceStale(PLUtil.Resource.ACCOUNTS_SEARCH, 1, "2,3"));

        ((ViewGroup) list.findViewById(android.R.id.list)).getChildAt(4).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AccountInfo.class.getName(), started.getComponent().getClassName());
        assertEquals(503, started.getIntExtra("accountID", 0));
        assertEquals(Integer.valueOf(503), SettingsManager.getRecentIntegers(Setting.DirectoryRecentStaff).get(0));
    }

    @Test
    public void oneFreshGroupComesFromTheDirectoryAndTheSearchBoxFilters() throws Exception {
        saveFreshDirectory("[{\"accountID\":900,\"name\":\"Dana Saved\",\"sortName\":\"Saved, Dana\"},"
                + "{\"accountID\":901,\"name\":\"Eli Kept\",\"sortName\":\"Kept, Eli\"}]");
        OrganizationAccountList list = open(1);
        // Only the Teachers group shows, with no header row, and no accounts search is sent.
        waitFor(() -> rows(list).equals(Arrays.asList("Saved, Dana", "Kept, Eli")));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("accounts/search")));

        // The options menu appears later, so the test waits for it before expanding the search
        // item.
        waitFor(() -> shadowOf(list).getOptionsMenu() != null);
        MenuItem search = shadowOf(list).getOptionsMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ELI", false);
        waitFor(() -> rows(list).equals(Arrays.asList("Kept, Eli")));
        search.collapseActionView();
        waitFor(() -> rows(list).equals(Arrays.asList("Saved, Dana", "Kept, Eli")));
    }

    @Test
    public void aFailedSearchShowsTheError() throws Exception {
        saveFreshDirectory("[]");
        server.stop();
        // With the server stopped, the screen ends on its error text in the empty view and on the
        // flipper's third child.
        OrganizationAccountList list = open(1);
        TextView empty = (TextView) list.findViewById(android.R.id.empty);
        waitFor(() -> "Unable to retrieve directory.".equals(empty.getText().toString()));
        assertEquals(2, ((ViewFlipper) list.findViewById(R.id.flipper)).getDisplayedChild());
    }
}
