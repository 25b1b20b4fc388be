/*
 * Sends real Volley requests through Api and DownloadRequestBuilder to the stub server, then
 * checks what the server recorded: method, headers, query and body. Blocking VolleyFuture.get
 * calls run on a worker thread through inBackground while the test thread idles the main looper,
 * where Volley delivers responses. Called on the test thread, get would never see that delivery.
 * The tests also read the analytics timing hit sent after each call and follow a 401 through to
 * the log-out broadcast. The language setting is "fr", so the translation header can be checked
 * for an exact value.
 */
package net.dorrilin.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.SignedIn;
import net.dorrilin.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = signedIn.server;
        SettingsManager.setString(Setting.LanguageID, "fr");
    }

    /**
     * Runs a blocking call (VolleyFuture.get) on a background thread while the main looper, which
     * Volley delivers on, is idled; 10 s at most.
     */
    static <T> T inBackground(Callable<T> call) throws Exception {
        // A single worker runs the call while this thread idles the main looper every 5 ms, until
        // the call is done or 10 s have passed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(call);
            long end = System.currentTimeMillis() + 10000;
            while (!future.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // A zero wait throws TimeoutException if the call is still running, so a hung call
            // fails the test instead of blocking it. A call that threw comes out as
            // ExecutionException.
            return future.get(0, TimeUnit.MILLISECONDS);
        } finally {
            // shutdownNow interrupts a call that is still running after a timeout.
            executor.shutdownNow();
        }
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private ApiServer.Recorded last() {
        List<ApiServer.Recorded> requests = server.requests();
        // Requests are recorded in order, so this is the most recent one; with none recorded,
        // get(-1) throws.
        return requests.get(requests.size() - 1);
    }

    private static List<String> lastTiming() {
        List<Map<String, String>> hits = PLApplication.getTracker().getSentHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        // These are the measurement-protocol timing category, variable and label of the newest
        // hit, e.g. ["api", "DIRECTORY", "success"].
        return Arrays.asList(hit.get("&utc"), hit.get("&utv"), hit.get("&utl"));
    }

    @Test
    public void resourceCallSendsTokenAppHeadersAndTiming() throws Exception {
        // The stub answers with the directory whose id was asked for.
        JSONObject directory = inBackground(() -> Api.DirectoryGet(7, new VolleyFuture<>()).get());

        assertEquals(7, directory.getInt("id"));
        Map<String, String> headers = last().headers;
        assertEquals(server.authToken(), headers.get("auth_token"));
        // Token auth sends auth_token and no Authorization header.
        assertNull(headers.get("authorization"));
        // app_version is the package name and the build number joined by "-".
        assertEquals(PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber(), headers.get("app_version"));
        assertEquals("fr", headers.get("pl_translation_language"));
        assertTrue(headers.keySet().containsAll(Arrays.asList("app_build", "app_version_string", "android_version")));
        assertEquals(Arrays.asList("api", "DIRECTORY", "success"), lastTiming());
    }

    @Test
    public void basicCredentialsReplaceTheToken() throws Exception {
        // A wrong token shows that credentials replace it: with Basic auth the token is not sent,
        // so the request still succeeds.
        SettingsManager.setString(Setting.AuthToken, "wrong");
        File file = inBackground(() -> DownloadRequestBuilder.with(PLUtil.Resource.ACCOUNT, new VolleyFuture<>())
                .withSubstitutions(501).setCredentials("parent", "s3cret").buildAndAdd().get());

        // Resource ACCOUNT with substitution 501 resolves to accounts/501, and the body is saved
        // to that URL's cache file.
        assertEquals(PLUtil.getCachedFile(server.baseUrl() + "accounts/501"), file);
        assertTrue(read(file).contains("\"accountID\":501"));
        assertFalse(last().headers.containsKey("auth_token"));
        assertTrue(last().headers.get("authorization").startsWith("Basic "));
    }

    @Test
    public void parametersGoInTheQueryForGetAndTheBodyForPostAndPut() throws Exception {
        // A raw future, as OrganizationAccountList passes it, still gives a JSONObject.
        JSONObject found = inBackground(() -> Api.AccountsSearch(1, "1,2", new VolleyFuture()).get());
        assertEquals(2, found.getJSONArray("accounts").length());
        // GET parameters go into the query, URL-encoded: "1,2" becomes 1%2C2.
        assertEquals("orgID=1&roleIDs=1%2C2", last().query);

        inBackground(() -> Api.PushTokenUpdate("tok 1", new VolleyFuture<>()).get());
        String form = new String(last().body, StandardCharsets.UTF_8);
        assertNull(last().query);
        // A POST sends a form body with no query, and the space in "tok 1" is encoded as "+".
        assertTrue(form, form.contains("token=tok+1") && form.contains("deviceType=android"));
        assertTrue(last().headers.get("content-type").startsWith("application/x-www-form-urlencoded"));

        JSONObject prefs = new JSONObject().put("preferences", new JSONArray());
        // This overload takes no future and returns the JSONObject itself. It blocks as well, so
        // it also runs through inBackground.
        assertTrue(inBackground(() -> Api.UserDeliveryPreferencesUpdate(prefs)).getBoolean("success"));
        assertEquals("PUT", last().method);
        // The PUT body is exactly the JSON text of the preferences object.
        assertEquals(prefs.toString(), new String(last().body, StandardCharsets.UTF_8));
        assertTrue(last().headers.get("content-type").startsWith("application/json"));
    }

    @Test
    public void streamedMultipartUploadGoesThroughTheStackWithCumulativeProgress() throws Exception {
        // The listener is called off the test thread, so a copy-on-write list keeps the later
        // reads consistent.
        List<Long> progress = new CopyOnWriteArrayList<>();
        // 20000 bytes is large enough for the upload to report progress more than once.
        byte[] photo = new byte[20000];
        ApiDownloadRequest request = inBackground(() -> {
            ApiDownloadRequest r = DownloadRequestBuilder.with(PLUtil.Resource.PUSH_TOKEN, new VolleyFuture<>())
                    .addTextPart("note", "h\u00e9llo").addBinaryPart("photo", photo, "photo.bin")
                    .useStreamingUpload(true).withUploadProgressListener(progress::add).buildAndAdd();
            r.get();
            // The request is returned so that its body can be compared with what the server
            // received.
            return r;
        });

        byte[] sent = last().body;
        // Streaming leaves the content unchanged: the server got exactly the request's full body.
        assertArrayEquals(request.getBody(), sent);
        // Chunked transfer is used because the body is streamed instead of sent with a known
        // length.
        assertEquals("chunked", last().headers.get("transfer-encoding"));
        assertTrue(last().headers.get("content-type").startsWith("multipart/form-data; boundary="));
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // Progress is cumulative and strictly increasing, and the last value equals the total body
        // length.
        assertEquals(sent.length, (long) progress.get(progress.size() - 1));
    }

    @Test
    public void authFailureLogsOutAndReachesTheListenerAsError() throws Exception {
        // The wrong token makes the stub answer 401.
        SettingsManager.setString(Setting.AuthToken, "wrong");
        List<String> events = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        };
        PLUtil.registerReceiver(receiver, "BROADCAST_LOG_OUT");
        VolleyFuture<JSONObject> future = new VolleyFuture<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                events.add("listener");
                super.onErrorResponse(error);
            }
        };
        // preErrorExtra runs before the listener's onErrorResponse, which sets the order "pre"
        // then "listener".
        future.preErrorExtra = error -> events.add("pre");
        try {
            Throwable failure = inBackground(() -> {
                try {
                    Api.DirectoryGet(7, future).get();
                    return null;
                } catch (ExecutionException e) {
                    // Catching inside the worker returns the cause itself, so the test can read
                    // the 401 from the AuthFailureError.
                    return e.getCause();
                }
            });
            // One more idle lets the log-out broadcast reach the receiver before the order is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(401, ((AuthFailureError) failure).networkResponse.statusCode);
            assertEquals(Arrays.asList("pre", "listener", "BROADCAST_LOG_OUT"), events);
            // After a failure getOrNull gives null instead of throwing.
            assertNull(future.getOrNull());
            assertEquals(Arrays.asList("api", "DIRECTORY", "error"), lastTiming());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the receiver
            // registered for later tests.
            PLUtil.unregisterReceiver(receiver);
        }
    }
}
