/*
 * Checks what the application start sets up: Fabric and Crashlytics keys, the database helper with
 * a table for every model class, and the typeface manager. It also checks that the crash keys are
 * read from settings.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.innovattic.font.TypefaceManager;

import io.fabric.sdk.android.Fabric;

import net.dorrilin.common.model.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpCrashReportingDatabaseAndFonts() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PLApplication);
        // Crashlytics refuses keys until Fabric has started it, so the keys prove the order.
        assertTrue(Fabric.isInitialized());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.git_commit), Crashlytics.getString("commit"));

        assertTrue(PLApplication.getHelper().isOpen());
        // Each class in Data.TABLES must have a table; its simple name is the failure message.
        for (Class<?> table : Data.TABLES) {
            assertTrue(table.getSimpleName(), PLApplication.getHelper().getDao(table).isTableExists());
        }

        assertTrue(TypefaceManager.isInitialized());
        // This is the name that FontUtil.actionbarTitleFont looks up.
        assertNotNull(TypefaceManager.getInstance().getTypeface("actionbar_title"));
    }

    @Test
    public void crashKeysComeFromSettings() {
        SettingsManager.setString(Setting.VirtualHost, "springfield.example");
        SettingsManager.setString(Setting.LoginID, "4711");
        ((PLApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("springfield.example", Crashlytics.getString("virtual_host"));
        assertEquals("4711", Crashlytics.getUserIdentifier());
    }
}
