/*
 * Checks that AccountInfo, opened with an accountID extra, shows that account's name and title in
 * its two text views.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();

    @Test
    public void showsTheAccountItWasOpenedFor() {
        Intent intent = new Intent().putExtra("accountID", 502);
        AccountInfo screen = Robolectric.buildActivity(AccountInfo.class, intent).setup().get();
        TextView name = screen.findViewById(android.R.id.text1);
        // The name appears some time after setup, so the test waits for text before asserting;
        // checking right away could read an empty view.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Ben Carter", name.getText().toString());
        // The second view holds the title of the same account.
        assertEquals("Grade 3 Teacher", ((TextView) screen.findViewById(android.R.id.text2)).getText().toString());
    }
}
