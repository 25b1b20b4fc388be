/*
 * Checks NetworkUtil's download and image fetch against files served by the stub server.
 * Downloaded bytes must match the stub's own file on disk, and the default destination is the
 * URL's cache file. Failures arrive either as an ExecutionException on the future or as a null
 * return. Blocking calls run through ApiRequestTest.inBackground so that the main looper is idled
 * while they wait.
 */
package net.dorrilin.common.util;

import static net.dorrilin.common.util.ApiRequestTest.inBackground;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SignedIn;
import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    private ApiServer server;

    @Before
    public void setUp() {
        server = signedIn.server;
    }

    private static byte[] bytes(File file) throws Exception {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadWritesTheBodyToTheUrlsCacheFileOrTheGivenPath() throws Exception {
        String url = server.fileUrl("sample.pdf");
        // The expected bytes come straight from the stub's files directory, relative to the
        // working directory.
        byte[] pdf = bytes(new File("stubs/net/dorrilin/stub/files/sample.pdf"));

        // The one-argument form blocks and returns the file it wrote.
        File cached = inBackground(() -> NetworkUtil.download(url));
        assertEquals(PLUtil.getCachedFile(url), cached);
        assertArrayEquals(pdf, bytes(cached));

        File path = new File(PLUtil.getCache(), "given.pdf");
        // Given a path, the body is written there instead of to the cache file.
        assertEquals(path, inBackground(() -> NetworkUtil.download(url, path.getPath(), new VolleyFuture<>()).get()));
        assertArrayEquals(pdf, bytes(path));
    }

    @Test
    public void failuresReachTheListenerOrGiveNull() throws Exception {
        VolleyFuture<File> future = new VolleyFuture<>();
        NetworkUtil.download("not a url", future);
        // get is called on the test thread with no idling, so the error is already on the future
        // by the time download returns.
        ExecutionException e = assertThrows(ExecutionException.class, future::get);
        // The MalformedURLException is wrapped twice: ExecutionException, then the Volley error.
        assertTrue(e.getCause().getCause() instanceof MalformedURLException);
        assertNull(NetworkUtil.download("not a url"));
        // The blocking form gives null both for a malformed URL and for a file the server does not
        // have.
        assertNull(inBackground(() -> NetworkUtil.download(server.fileUrl("missing.pdf"))));
    }

    @Test
    public void fetchImageDecodesTheServedImage() throws Exception {
        Bitmap image = inBackground(() -> {
            VolleyFuture<Bitmap> future = new VolleyFuture<>();
            NetworkUtil.fetchImage(server.fileUrl("organization.png"), future);
            return future.get();
        });
        // The served PNG decodes to 40 by 20 pixels.
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
    }
}
