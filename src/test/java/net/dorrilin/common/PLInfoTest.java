/*
 * Checks the PLInfo screen for each market setting: its heading, version text and two link buttons
 * that start ACTION_VIEW intents, plus market cycling on a background tap in developer mode and
 * the dismiss button. The helpers find views by child position in the screen's root layout, so the
 * tests expect the heading at index 0, the links at 2 and 3 and the dismiss button at 4;
 * reordering the layout breaks them.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLInfoTest {

    private PLInfo open(String market) {
        // The market is written before the activity is built because the expected heading and
        // links depend on it from creation.
        SettingsManager.setString(Setting.Market, market);
        return Robolectric.buildActivity(PLInfo.class).setup().get();
    }

    private static ViewGroup root(PLInfo info) {
        // The first child of the content frame is the root of the screen's own layout.
        return (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String heading(PLInfo info) {
        return ((TextView) root(info).getChildAt(0)).getText().toString();
    }

    private static String clickLink(PLInfo info, int button) {
        ((Button) root(info).getChildAt(button)).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // Every link is expected as a view intent; its data string is the URL checked by the
        // caller.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void eachMarketShowsItsLayoutVersionAndLinks() {
        // Each row: market setting, expected heading, first link (index 2), second link (index 3).
        // "SOMETHING_NEW" is expected to show the same heading as "K12".
        String[][] markets = {
                {"SOMETHING_NEW", "For schools and families", "http://www.stonebridge.example/Footer/Terms-of-Use.aspx", "http://www.stonebridge.example/k12/index.aspx"},
                {"GOVERNMENT", "For public bodies", "http://www.brightlane.example/terms", "http://tallpine.example"},
                {"ASSOCIATION", "For associations and members", "http://www.brightlane.example/terms", "http://rivermeadow.example"},
                {"PARLANT", "For messaging", "http://www.brightlane.example/terms", "http://brightlane.example"},
        };
        for (String[] market : markets) {
            PLInfo info = open(market[0]);
            // The market name is the assertion message, so a failure names the row.
            assertEquals(market[0], market[1], heading(info));
            assertEquals("Version 1.0 (1)", ((TextView) info.findViewById(R.id.version)).getText().toString());
            assertEquals(market[2], clickLink(info, 2));
            assertEquals(market[3], clickLink(info, 3));
        }
    }

    @Test
    public void backgroundTapCyclesMarketsOnlyInDeveloperMode() {
        PLInfo info = open("PARLANT");
        // Without developer mode a background tap leaves the market unchanged.
        root(info).performClick();
        assertEquals("PARLANT", PLUtil.getMarket());

        SettingsManager.setString(Setting.DeveloperMode, "true");
        root(info).performClick();
        // With developer mode on, PARLANT is followed by K12 and then GOVERNMENT, and the heading
        // and version update on the same activity without rebuilding it.
        assertEquals("K12", PLUtil.getMarket());
        assertEquals("For schools and families", heading(info));
        root(info).performClick();
        assertEquals("For public bodies", heading(info));
        assertEquals("Version 1.0 (1)", ((TextView) info.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void dismissClosesTheScreen() {
        PLInfo info = open("K12");
        ((Button) root(info).getChildAt(4)).performClick();
        // Dismiss finishes the screen without starting anything.
        assertTrue(info.isFinishing());
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
