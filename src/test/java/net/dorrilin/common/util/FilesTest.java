/*
 * Checks, under Robolectric, the file helpers in Files: writing, copying and moving bytes in the
 * cache directory, naming temp files, copying a Uri's file to a temp file, and clearing the cache.
 * Each test reads results back through ApiRequestTest.read or checks what the helpers left on
 * disk.
 */
package net.dorrilin.common.util;

import static net.dorrilin.common.util.ApiRequestTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;

import net.dorrilin.common.PLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void writeCopyMoveAndTempFiles() throws Exception {
        File dir = Files.getCacheDirectory();
        File src = new File(dir, "src.txt");
        // The é takes two bytes in UTF-8, so the round trip through write, copy, move and read
        // also checks that no step alters the bytes or how they decode.
        Files.write("caf\u00e9".getBytes("UTF-8"), src);
        File copy = new File(dir, "copy.txt");
        Files.copy(src, copy);
        File moved = new File(dir, "moved.txt");
        Files.move(copy, moved);
        assertFalse(copy.exists());
        assertEquals("caf\u00e9", read(moved));

        // Same name, two files; a missing folder falls back to the cache directory.
        File a = Files.createTempFile("name", dir);
        File b = Files.createTempFile("name", new File(dir, "missing"));
        assertNotEquals(a, b);
        // The name must start with the md5 of the given name, so two calls with the same name can
        // differ only in what follows that prefix.
        assertTrue(a.getName().startsWith(PLUtil.md5("name")));
        assertEquals(dir, b.getParentFile());
        // getCachedFile must put its file directly in PLUtil.getCache().
        assertEquals(PLUtil.getCache(), Files.getCachedFile("x", false).getParentFile());

        // The copy must land at a new path but hold the same bytes as the source.
        Uri temp = Files.copyUriToTempFile(Uri.fromFile(src));
        assertNotEquals(src.getPath(), temp.getPath());
        assertEquals("caf\u00e9", read(new File(temp.getPath())));
    }

    @Test
    public void moveWhereRenameFailsCopiesThenDeletes() throws Exception {
        // A rename across file systems fails; this source refuses it the same way.
        File src = new File(Files.getCacheDirectory(), "far.txt") {
            @Override
            public boolean renameTo(File dest) {
                // Returning false without moving anything forces move onto its copy-then-delete
                // path, which the asserts below check.
                return false;
            }
        };
        Files.write("far".getBytes("UTF-8"), src);
        File dst = new File(Files.getCacheDirectory(), "moved.txt");
        Files.move(src, dst);
        assertFalse(src.exists());
        assertEquals("far", read(dst));
    }

    @Test
    public void clearCacheDirectoryKeepsLibAndClearsCookies() throws Exception {
        File cache = Files.getCacheDirectory();
        File lib = new File(cache, "lib/native.so");
        // Each file holds one byte: a file under lib, a file two folders deep, and a file at the
        // top of the cache.
        for (File file : new File[] {lib, new File(cache, "images/a/b.png"), new File(cache, "top.bin")}) {
            file.getParentFile().mkdirs();
            Files.write(new byte[] {1}, file);
        }
        CookieManager.getInstance().setCookie("http://example.org", "session=1");

        Files.clearCacheDirectory();

        // Only lib may remain, so the whole images tree and top.bin must be gone, folders
        // included.
        assertArrayEquals(new String[] {"lib"}, cache.list());
        assertTrue(lib.exists());
        assertNull(CookieManager.getInstance().getCookie("http://example.org"));
        // deleteDirectory must remove lib together with native.so and report true; for null it
        // must report false rather than throw.
        assertTrue(Files.deleteDirectory(lib.getParentFile()));
        assertFalse(lib.getParentFile().exists());
        assertFalse(Files.deleteDirectory(null));
    }
}
