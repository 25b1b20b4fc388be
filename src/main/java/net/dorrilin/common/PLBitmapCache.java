package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory caches of decoded bitmaps and the keys they are kept under.
 */
public class PLBitmapCache {
    /** Cannot occur in a URL or a file name, so a key splits back into its parts. */
    private static final String SEPARATOR = "\n";

    /**
     * The key of an image decoded for a size: the file it is kept in on disk, its size and its
     * URL. The file name comes first so the download task can find the file from the key.
     */
    public static String cacheKey(String url, String filename, int width, int height) {
        // cacheKey("u", "abc", 100, 80) gives "abc\n100x80\nu". The same image at another size
        // gets another key but the same file.
        return filename + SEPARATOR + width + "x" + height + SEPARATOR + url;
    }

    /**
     * The file name a key was made with.
     */
    static String filename(String cacheKey) {
        // The key must contain the separator. Otherwise indexOf gives -1 and substring throws.
        return cacheKey.substring(0, cacheKey.indexOf(SEPARATOR));
    }

    /**
     * An LRU cache holding bitmaps up to an eighth of the memory the app may use, counted in
     * bytes.
     */
    public static LruCache<String, Bitmap> buildCache() {
        // A 256 MB limit gives a 32 MB cache. min keeps the value within int when maxMemory
        // reports Long.MAX_VALUE for no limit.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        return new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in bytes to match maxBytes: a 100x100 ARGB_8888 bitmap counts 40,000.
                return bitmap.getByteCount();
            }
        };
    }
}
