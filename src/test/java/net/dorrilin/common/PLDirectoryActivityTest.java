/*
 * Exercises PLDirectoryActivity through a minimal subclass that calls setup() on start and counts
 * directoryLoaded() calls, with the SignedIn rule giving each test a local API server and matching
 * settings. Tests open the screen with orgID and directoryID extras, run the main looper until the
 * hook fires or error text appears, then check the loaded organization and directory, the error
 * messages and how many requests reached the server. The last test calls Organization's keyed load
 * callbacks directly, with the screens as completion targets.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.dorrilin.common.model.Organization;
import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLDirectoryActivityTest {
    /** The least an app's directory screen does: set up on start and count the hook. */
    public static class DirectoryScreen extends PLDirectoryActivity {
        /**
         * Raised by each directoryLoaded() call; tests compare it with the number of completed
         * loads.
         */
        int loaded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.recycler_list);
        }

        @Override
        protected void onStart() {
            // Starting the load here means Robolectric's setup() already runs it once, before any
            // test code.
            setup();
        }

        @Override
        protected void directoryLoaded() {
            loaded++;
        }
    }

    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;

    @Before
    public void signIn() throws Exception {
        // Runs before each test so organizations saved by an earlier test do not change request
        // counts.
        OrgTestUtil.clearSaved();
        server = signedIn.server;
    }

    private static DirectoryScreen open(int orgID, int directoryID) {
        Intent intent = new Intent().putExtra("orgID", orgID).putExtra("directoryID", directoryID);
        return Robolectric.buildActivity(DirectoryScreen.class, intent).setup().get();
    }

    @Test
    public void orgAndDirectoryAreLoadedThenTheHookRuns() {
        DirectoryScreen screen = open(2, 7);
        // The load is asynchronous, so the test waits on the counter while replies are delivered
        // on the main looper.
        waitFor(() -> screen.loaded == 1);
        assertEquals("Riverside High School", screen.org.getName());
        assertEquals(3, screen.directory.getRoleGroups(2).size());
        // Exactly one request to the directory path is expected per opened screen.
        assertEquals(1, OrgTestUtil.requests(server, "/directories/7"));
    }

    @Test
    public void noOrgNorDirectoryRunsTheHookAtOnce() {
        DirectoryScreen screen = open(0, 0);
        // With both ids 0 the hook has already run during setup without waiting, and no request is
        // sent.
        assertEquals(1, screen.loaded);
        assertNull(screen.org);
        assertEquals(0, server.requests().size());
    }

    @Test
    public void failedLoadsShowTheErrorText() {
        // No organization but directory 99, which is expected to fail with the directory error
        // text.
        DirectoryScreen screen = open(0, 99);
        TextView empty = screen.findViewById(android.R.id.empty);
        waitFor(() -> empty.getText().length() > 0);
        assertEquals("Unable to retrieve directory information.", empty.getText().toString());

        // A wrong token makes the organization request fail, so the schools error shows instead of
        // the directory one.
        SettingsManager.setString(Setting.AuthToken, "wrong");
        DirectoryScreen noOrgs = open(1, 7);
        TextView error = noOrgs.findViewById(android.R.id.empty);
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Unable to retrieve schools.", error.getText().toString());
        // Neither failed screen may run the hook.
        assertEquals(0, screen.loaded + noOrgs.loaded);
    }

    @Test
    public void oneOrgLoadCallsEveryWaitingKeyThenTheDatabaseServes() {
        // Ids 0 make each screen call the hook once during setup, so every count starts at 1.
        DirectoryScreen a = open(0, 0), b = open(0, 0), cancelled = open(0, 0);
        Organization.loadOrganizationsWithCompletion("a", a);
        Organization.loadOrganizationsWithCompletion("b", b);
        Organization.loadOrganizationsWithCompletion("c", cancelled);
        // Cancelling key "c" before the load returns keeps that screen at 1, while a and b still
        // reach 2 from the same single load.
        Organization.cancelOrgLoadedCallback("c");
        waitFor(() -> a.loaded == 2 && b.loaded == 2);
        assertEquals(1, cancelled.loaded);

        // With organizations now loaded, a new request for "a" completes at once (count 3 with no
        // waiting), and the server still saw only one /organizations request.
        Organization.loadOrganizationsWithCompletion("a", a);
        assertEquals(3, a.loaded);
        assertEquals(1, OrgTestUtil.requests(server, "/organizations"));
    }
}
