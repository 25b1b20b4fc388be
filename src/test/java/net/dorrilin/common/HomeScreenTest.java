/*
 * Exercises the home screen activity against a stub API server supplied by the SignedIn rule. It
 * checks that the title comes from the saved organization name, that the push token is stored and
 * sent to the server, and that the info button opens PLInfo. It also checks that the no-internet
 * warning follows the connection across a stop and start, and that the Market setting picks the
 * info image.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;

import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;

    @Before
    public void signIn() throws Exception {
        server = signedIn.server;
        // Stored before any activity is built, because the title is expected to match it right
        // after setup.
        SettingsManager.setString(Setting.OrgName, "Springfield Elementary");
    }

    /**
     * Drives Robolectric's connectivity shadow: a connected Wi-Fi network when online, and no
     * active network at all when offline.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void homeShowsTheOrgRegistersPushAndOpensInfo() throws Exception {
        HomeScreenBase home = Robolectric.buildActivity(HomeScreenBase.class).setup().get();
        assertEquals("Springfield Elementary", home.getTitle().toString());
        assertEquals(View.GONE, home.findViewById(R.id.no_internet).getVisibility());
        assertEquals(R.drawable.pl_info, shadowOf(((ImageView) home.findViewById(R.id.pl_info)).getDrawable()).getCreatedFromResId());

        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration runs in the background, so the test waits until the saved token matches
        // before looking for the upload.
        waitFor(() -> token.equals(SettingsManager.getString(Setting.PushToken)));
        // The server must have received a request to the push token path whose body carries the
        // same token.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("/user/pushToken") && new String(r.body).contains(token)));

        home.findViewById(R.id.pl_info).performClick();
        assertEquals(PLInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noInternetWarningIsCheckedOnEachStart() {
        // The device is set offline before setup, so the very first check shows the warning.
        setOnline(false);
        ActivityController<HomeScreenBase> controller = Robolectric.buildActivity(HomeScreenBase.class).setup();
        View warning = controller.get().findViewById(R.id.no_internet);
        assertEquals(View.VISIBLE, warning.getVisibility());

        setOnline(true);
        // Runs a full pause, stop, restart, start and resume; the same warning view is hidden
        // afterwards, so the connection is checked again during this cycle and not only at
        // creation.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void otherMarketsShowTheAlternateInfoImage() {
        // With Market set to this value, the info button shows mcs_info instead of the pl_info
        // seen when Market is left unset.
        SettingsManager.setString(Setting.Market, "GOVERNMENT");
        HomeScreenBase home = Robolectric.buildActivity(HomeScreenBase.class).setup().get();
        assertEquals(R.drawable.mcs_info, shadowOf(((ImageView) home.findViewById(R.id.pl_info)).getDrawable()).getCreatedFromResId());
    }
}
