package net.dorrilin.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dorrilin.stub.ApiServer;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test rule: the API stand-in on this machine, and a signed-in user's settings pointing at it.
 */
public class SignedIn extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        // Each test gets its own server, and the settings point at it before the test body runs.
        server = ApiServer.start();
        SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
        SettingsManager.setString(Setting.AuthToken, server.authToken());
    }

    @Override
    protected void after() {
        // JUnit calls after() even when the test fails, so the server never outlives its test.
        server.stop();
    }

    /**
     * Runs the main looper, where Volley and AsyncTasks deliver, until the condition holds; 10 s
     * at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time; each pass advances the looper 10 ms and then sleeps
        // 5 ms so that server threads can answer.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more so that a timeout fails here with "timed out" rather
        // than at a later, less clear assertion.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
