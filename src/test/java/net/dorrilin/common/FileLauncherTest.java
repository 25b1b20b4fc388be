/*
 * Runs FileLauncher against the stub ApiServer from the SignedIn rule. It covers choosing a file
 * type handler, cached downloads, starting the viewer, reporting failures to the callback and then
 * to the handler's dialogs, and cancelling. launch starts a launcher and returns once its task has
 * finished. requests counts the calls the server saw for one method and path, and calls records
 * each callback call in order.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileLauncherTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    /** Records each call and declines it, so the handler's own fallback runs. */
    private final FileLauncher.FileLauncherCallback callback = new FileLauncher.FileLauncherCallback() {
        // ArrayList.add returns true, so each of these records the call and then returns false,
        // which leaves the handler to run its own fallback.
        @Override public boolean noPotentialActivities() { return calls.add("no viewer") && false; }
        @Override public void noFileTypeHandlerFound() { calls.add("no handler"); }
        @Override public boolean exceptionThrown(Exception e) { return calls.add(e.getClass().getSimpleName()) && false; }
    };

    @Before
    public void signIn() throws Exception {
        server = signedIn.server;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Makes an app on the device the viewer of mimeType. */
    static void installViewer(String mimeType) {
        // Registers a ResolveInfo for ACTION_VIEW with this MIME type, so the package manager
        // reports a viewer for it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType(mimeType), info);
    }

    private FileLauncher launch(String url) throws InterruptedException {
        FileLauncher launcher = PLUtil.executeSerialAsyncTask(new FileLauncher(url, activity, callback));
        // Waiting for FINISHED means every assertion after a launch sees the final outcome,
        // including the started intent.
        waitFor(() -> launcher.getStatus() == AsyncTask.Status.FINISHED);
        return launcher;
    }

    private long requests(String method, String path) {
        return server.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
    }

    @Test
    public void handlerByExtensionElseContentTypeDownloadsOnceAndOpensTheViewer() throws Exception {
        installViewer("application/pdf");
        installViewer("application/epub+zip");
        String pdf = server.fileUrl("sample.pdf");
        // The .pdf extension picks the PDF handler without a HEAD request.
        launch(pdf);
        File file = PLUtil.getCachedFile(pdf);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        // The cached file must be the same size as the stub's sample.pdf, so it was downloaded in
        // full.
        assertEquals(new File("stubs/net/dorrilin/stub/files/sample.pdf").length(), file.length());
        // A second launch of the same URL reuses the cached file: after both launches the server
        // has seen one GET and no HEAD.
        launch(pdf);
        assertEquals(Uri.fromFile(file), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, requests("GET", "/files/sample.pdf"));
        assertEquals(0, requests("HEAD", "/files/sample.pdf"));

        // With a query after the file name, the handler comes from the Content-Type of one HEAD
        // request; the count shows the query is not part of the path.
        launch(server.fileUrl("book.epub") + "?disposition=1");
        assertEquals(1, requests("HEAD", "/files/book.epub"));
        assertEquals("application/epub+zip", shadowOf(activity).getNextStartedActivity().getType());

        launch(server.fileUrl("page.html"));
        // page.html has no handler, so no activity starts and only noFileTypeHandlerFound runs.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The list holds just that one entry, so the PDF and epub launches did not call the
        // callback at all.
        assertEquals(List.of("no handler"), calls);
    }

    @Test
    public void failuresGoToTheCallbackThenToTheHandler() throws Exception {
        String url = server.fileUrl("sample.pdf");
        launch(url);
        // No viewer is installed yet, so noPotentialActivities is declined and the handler shows
        // the no_pdf_viewer dialog.
        assertEquals(activity.getString(R.string.no_pdf_viewer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        installViewer("application/pdf");
        // With activity checking on, starting the view intent throws ActivityNotFoundException;
        // the callback declines it and the could_not_open_file dialog follows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch(url);
        assertEquals(activity.getString(R.string.could_not_open_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A download refused with an HTTP error reaches only the callback.
        SettingsManager.setString(Setting.AuthToken, "expired");
        launch(server.baseUrl() + "report.pdf");
        // One entry per launch, in order; the refused download adds HttpException and shows no
        // dialog.
        assertEquals(List.of("no viewer", "ActivityNotFoundException", "HttpException"), calls);
    }

    @Test
    public void cancellingTheProgressDialogDeletesTheDownload() throws Exception {
        // Holds the launcher after its download, so the dialog is cancelled before it finishes.
        CountDownLatch release = new CountDownLatch(1);
        // This handler blocks in potentialLaunchActivities, which runs after the download, for at
        // most 10 seconds until released.
        FileLauncher.FileTypeHandler held = new EpubFileTypeHandler() {
            @Override
            public List<ResolveInfo> potentialLaunchActivities() {
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
                return super.potentialLaunchActivities();
            }
        };
        // Put at the front so it is tried before the stock epub handler; the finally block removes
        // it so other tests see the list unchanged.
        FileLauncher.fileTypes.add(0, held);
        try {
            String url = server.fileUrl("book.epub");
            FileLauncher launcher = PLUtil.executeSerialAsyncTask(new FileLauncher(url, activity, callback));
            Dialog loading = ShadowDialog.getLatestDialog();
            // A newer dialog replaces the first one once the download is done, and by then the
            // file must be in the cache.
            waitFor(() -> ShadowDialog.getLatestDialog() != loading);
            assertTrue(PLUtil.getCachedFile(url).exists());

            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the cancel click on the main looper before the blocked task is released.
            shadowOf(Looper.getMainLooper()).idle();
            release.countDown();
            waitFor(() -> launcher.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(launcher.isCancelled());
            // Cancelling deletes the download, starts no viewer and calls nothing on the callback.
            assertFalse(PLUtil.getCachedFile(url).exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(calls.isEmpty());
        } finally {
            // Counting down again on a zero count does nothing, but if an assertion failed first
            // it frees the blocked background thread.
            release.countDown();
            FileLauncher.fileTypes.remove(held);
        }
    }
}
