/*
 * File helpers built around the app's cache area: byte-for-byte copies, a move that falls back to
 * copy-and-delete, recursive deletion, and creating cache and temp files. getCacheDirectory uses
 * the external cache when storage is mounted and that directory exists, and the internal cache
 * otherwise. clearCacheDirectory removes WebView cookies and then deletes every entry of that
 * directory except "lib". The temp-file helpers place their files in the same directory.
 */
package net.dorrilin.common.util;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

public class Files {

    /**
     * Copies byte for byte, so any kind of file stays as it was.
     */
    public static void copy(File src, File dst) throws IOException {
        try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(src));
             FileOutputStream writer = new FileOutputStream(dst)) {
            // Copies in 2048-byte chunks and writes only the bytes read, so the last partial chunk
            // copies no leftover buffer bytes; dst is truncated first.
            byte[] buffer = new byte[2048];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, read);
            }
        }
    }

    public static void move(File src, File dst) throws IOException {
        // renameTo can fail, for example across file systems; a copy followed by a delete then
        // stands in for it.
        if (!src.renameTo(dst)) {
            copy(src, dst);
            // If the source cannot be deleted, the copy is deleted too so the file does not end up
            // in both places, and the exception names the file that could not be removed.
            if (!src.delete()) {
                if (!dst.delete()) {
                    throw new IOException("Unable to delete " + dst);
                }
                throw new IOException("Unable to delete " + src);
            }
        }
    }

    public static void write(byte[] buffer, File dst) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(dst)) {
            outputStream.write(buffer);
        }
    }

    public static void clearCacheDirectory() {
        // The sync manager instance is created before the CookieManager calls that remove session
        // cookies and then all cookies.
        CookieSyncManager.createInstance(PLApplication.getContext());
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        File file = getCacheDirectory();
        if (file.exists()) {
            String[] children = file.list();
            // Every child except "lib" is removed through deleteDirectory, and its boolean result
            // is ignored.
            for (String child : children) {
                if (!child.equals("lib"))
                    deleteDirectory(new File(file, child));
            }
        }
    }

    // Deletes all files and sub directories under directory
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    public static boolean deleteDirectory(File directory) {
        // Children are removed depth-first before their parent, because File.delete fails on a
        // directory that is not empty. A plain file skips the loop and is deleted directly, and
        // null returns false.
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (String child : children) {
                boolean deleted = deleteDirectory(new File(directory, child));
                if (!deleted) {
                    return false;
                }
            }
        }
        return directory != null && directory.delete();
    }

    public static File getCacheDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            File cacheDir = PLApplication.getContext().getExternalCacheDir();
            // getExternalCacheDir can return null even when the media is mounted, so the internal
            // cache is used in that case.
            if (cacheDir == null)
                cacheDir = PLApplication.getContext().getCacheDir();
            return cacheDir;
        }
        // External storage is unavailable, use the internal cache directory
        else
            return PLApplication.getContext().getCacheDir();
    }

    /**
     * The same argument always gives the same file in the cache, made as a folder when isDir.
     */
    public static File getCachedFile(String name, boolean isDir) throws IOException {
        File file = PLUtil.getCachedFile(name);
        // If mkdir fails, the second check creates a plain file at that path instead of a folder.
        if (isDir && !file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static File createTempFile() throws IOException {
        // The name is the current time in milliseconds, and the folder is the cache directory.
        return createTempFile(String.valueOf(System.currentTimeMillis()), getCacheDirectory());
    }

    public static File createTempFile(String name, File folder) throws IOException {
        Log.d("File name", name);
        Log.d("File folder", folder.toString());
        // The prefix is the md5 of name and the null suffix gives ".tmp"; a folder that does not
        // exist is replaced by the cache directory. File.createTempFile already creates the empty
        // file, so the checks below only act if it has since disappeared.
        File file = File.createTempFile(PLUtil.md5(name), null, folder.exists() ? folder : getCacheDirectory());
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static Uri copyUriToTempFile(Uri uri) {
        // Only the URI's path is used, and it is opened as a local file; if that path is not a
        // readable file, the copy fails.
        String sourcePath = uri.getPath();
        String tempPath;
        try {
            tempPath = createTempFile().getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(sourcePath));
            output = new BufferedOutputStream(new FileOutputStream(tempPath, false));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy errors are only printed; the temp path is still returned, and the file may be
            // empty or partial.
            e.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The Uri is parsed from a bare file path with no scheme; null is returned only when the
        // temp file cannot be created.
        return Uri.parse(tempPath);
    }
}
