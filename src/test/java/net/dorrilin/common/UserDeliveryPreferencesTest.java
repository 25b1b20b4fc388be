/*
 * Drives UserDeliveryPreferences against a local API through the SignedIn rule: loading
 * categories, per-category method buttons and icons, an address list opening under a category row,
 * rules that keep a required method on with an alert, saving by PUT, and the error text after a
 * failed load. The helpers address list children by position, so a category's position moves when
 * an address list opens or closes above it. open() builds a fresh activity each time and waits
 * until the flipper leaves loading (child 1) for the list (0) or the error (2).
 */
package net.dorrilin.common;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.stub.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDeliveryPreferencesTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;
    private UserDeliveryPreferences activity;

    @Before
    public void setUp() throws Exception {
        // The rule's before() runs ahead of @Before methods, so the server has already started.
        server = signedIn.server;
    }

    @Test
    public void loadsShowsTogglesSavesAndKeepsPreferences() throws Exception {
        open();
        // Three categories, one row each, before any address list is open.
        assertEquals(3, list().getChildCount());
        assertEquals("Emergency", ((TextView) row(0).findViewById(R.id.categoryName)).getText().toString());
        // General News has only email addresses; push is always offered
        assertEquals(View.VISIBLE, button(2, R.id.appButton).getVisibility());
        assertEquals(View.GONE, button(2, R.id.phoneButton).getVisibility());
        assertEquals(View.GONE, button(2, R.id.smsButton).getVisibility());
        assertEquals(View.VISIBLE, button(2, R.id.emailButton).getVisibility());
        // icon() returns the resource a button's drawable came from: Emergency's app and email are
        // selected and its SMS shows the required variant, while Attendance (row 1) is unselected.
        assertEquals(R.drawable.deliverymethod_app_selected, icon(0, R.id.appButton));
        assertEquals(R.drawable.deliverymethod_sms_required, icon(0, R.id.smsButton));
        assertEquals(R.drawable.deliverymethod_email_selected, icon(0, R.id.emailButton));
        assertEquals(R.drawable.deliverymethod_app_unselected, icon(1, R.id.appButton));
        assertEquals(R.drawable.deliverymethod_sms_unselected, icon(1, R.id.smsButton));

        // A method tap opens its address list right under the category row, so Emergency's two
        // email addresses become children 1 and 2.
        button(0, R.id.emailButton).performClick();
        assertEquals("parent@example.com", address(1).getText().toString());
        assertEquals("work@example.com", address(2).getText().toString());
        assertFalse(address(2).isChecked());
        address(2).performClick();
        assertTrue(address(2).isChecked());

        // Saving sends a PUT; the screen is expected to finish only after it completes, which the
        // wait relies on.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> activity.isFinishing());
        // The last PUT body is parsed as the JSON the screen sent.
        JSONObject sent = new JSONObject(new String(lastPut().body, StandardCharsets.UTF_8));
        JSONObject emergency = sent.getJSONArray("preferences").getJSONObject(0);
        // The email array now has two entries, the second added by the tap; SMS is unchanged.
        assertEquals("[21,22]", emergency.getJSONArray("email").toString());
        assertEquals("[11]", emergency.getJSONArray("sms").toString());

        // A new activity loads from the server again, so the checked address shows the save
        // persisted.
        open();
        button(0, R.id.emailButton).performClick();
        assertTrue(address(2).isChecked());
    }

    @Test
    public void methodTapsExpandCollapseAndMoveTheAddressList() {
        open();
        // Emergency's SMS list adds two rows: 3 + 2 = 5 children.
        button(0, R.id.smsButton).performClick();
        assertEquals(5, list().getChildCount());
        assertEquals("555-301-1111", address(1).getText().toString());
        // The button whose list is open gets a LightGrey background.
        assertEquals(PLUtil.getColor(R.color.LightGrey), ((ColorDrawable) button(0, R.id.smsButton).getBackground()).getColor());
        // Tapping the same method again closes its list, back to 3 children.
        button(0, R.id.smsButton).performClick();
        assertEquals(3, list().getChildCount());

        button(0, R.id.smsButton).performClick();
        // Phone replaces the open SMS list, leaving one address row: 3 + 1 = 4.
        button(0, R.id.phoneButton).performClick();
        assertEquals(4, list().getChildCount());
        // Attendance is now row 2; its email list replaces Emergency's phone list
        button(2, R.id.emailButton).performClick();
        // Only one list is open at a time, so the count is 3 plus Attendance's two addresses.
        assertEquals(5, list().getChildCount());
        assertEquals("parent@example.com", address(2).getText().toString());
        // The app method shows a single row with the push text, checked because Emergency's push
        // is on.
        button(0, R.id.appButton).performClick();
        assertEquals("Receive push notifications", address(1).getText().toString());
        assertTrue(address(1).isChecked());
    }

    @Test
    public void lastEnabledAddressOfRequiredMethodStaysOn() {
        open();
        button(0, R.id.smsButton).performClick();
        // The first listed number is expected to be the only enabled one, so turning it off is
        // refused with an alert.
        address(1).performClick();
        assertTrue(address(1).isChecked());
        assertEquals("You must select at least one phone number.", alertMessage());

        // Attendance requires email: one of its two may go, the last may not
        button(3, R.id.emailButton).performClick();
        // Tapping Attendance at row 3 closes Emergency's SMS list, which moves Attendance to row 1
        // with its two email addresses at 2 and 3.
        address(2).performClick();
        assertFalse(address(2).isChecked());
        address(3).performClick();
        assertTrue(address(3).isChecked());
        assertEquals("You must select at least one email address.", alertMessage());
    }

    @Test
    public void saveWithRequiredMethodNoneEnabledAlertsAndSendsNothing() throws Exception {
        // Before the screen opens, Emergency's SMS list is emptied on the server, so the required
        // method loads with nothing enabled.
        put("{\"preferences\":[{\"messageCategoryID\":1,\"pushNotification\":true,\"sms\":[]}]}");
        open();
        assertEquals(R.drawable.deliverymethod_sms_unselected_req, icon(0, R.id.smsButton));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.delivery_method_missing), alertMessage());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The only PUT is the one put() made itself; the refused save sent none.
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("PUT")).count());
    }

    @Test
    public void failedLoadShowsErrorText() {
        SettingsManager.setString(Setting.AuthToken, "wrong");
        open();
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        // A wrong token makes the load fail, so the flipper shows the error child 2.
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals("An error occurred.", ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    /** Opens the screen from its intent and waits for the load to end. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDeliveryPreferences.class);
        activity = Robolectric.buildActivity(UserDeliveryPreferences.class, intent).setup().get();
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        // Child 1 is the loading view; any other child means the load ended, whether it succeeded
        // or failed.
        waitFor(() -> flipper.getDisplayedChild() != 1);
    }

    private ViewGroup list() {
        return activity.findViewById(android.R.id.list);
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private ImageView button(int position, int id) {
        return row(position).findViewById(id);
    }

    private int icon(int position, int id) {
        return shadowOf(button(position, id).getDrawable()).getCreatedFromResId();
    }

    private CheckedTextView address(int position) {
        // Address rows are expected to be CheckedTextView children themselves; on a category row
        // this cast throws.
        return (CheckedTextView) row(position);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private ApiServer.Recorded lastPut() {
        // Stays null when no PUT was recorded.
        ApiServer.Recorded put = null;
        for (ApiServer.Recorded r : server.requests()) {
            if (r.method.equals("PUT")) {
                put = r;
            }
        }
        return put;
    }

    /** Changes the server's preferences directly, as another device would. */
    private void put(String json) throws Exception {
        // The request goes straight over HttpURLConnection, bypassing the app, with the token in
        // the AUTH_TOKEN header.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "user/deliveryPreferences").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("AUTH_TOKEN", server.authToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Checking for 200 makes sure the server accepted the change before the screen loads.
        assertEquals(200, c.getResponseCode());
    }
}
