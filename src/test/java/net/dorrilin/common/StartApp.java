/*
 * Starts the app's launcher activity under Robolectric with native graphics against a local
 * ApiServer, and reports what the first screen shows. Settings for a signed-in user are written
 * before launch, so the activity finds the server URL, token, organization name, market and login
 * id. After a second of main looper time it prints the application class, the screen class and
 * title, and the text of every shown TextView, then draws the window at 480x800 into a PNG under
 * target. The finally block stops the server even when launch or drawing throws.
 */
package net.dorrilin.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, as the README gives it: `mvn test -Dtest=StartApp`. The API stand-in runs on
 * this machine, a signed-in user's settings point at it, and the manifest's launcher activity is
 * started; the screen's texts are printed and its picture saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
            SettingsManager.setString(Setting.AuthToken, server.authToken());
            SettingsManager.setString(Setting.OrgName, "Springfield Elementary");
            SettingsManager.setString(Setting.Market, "K12");
            SettingsManager.setString(Setting.LoginID, "4711");

            // The launcher is looked up through the package manager, so the test follows whichever
            // activity the manifest marks as launcher.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Gives queued main-thread work and network replies one second of looper time;
            // anything that arrives later is not printed or drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Screen: " + launcher.getName() + " - " + activity.getTitle());
            printTexts(activity.getWindow().getDecorView());

            View root = activity.getWindow().getDecorView();
            // The decor view is measured and laid out explicitly so drawing has real sizes that
            // match the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false under any hidden ancestor, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in child order, which is the order the texts print in.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
