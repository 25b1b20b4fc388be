package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The memory caches of decoded images.
 */
public class PLBitmapCache {

    /**
     * An LRU cache of bitmaps sized to an eighth of the memory the process may use, counted in
     * kilobytes.
     */
    public static LruCache<String, Bitmap> buildCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        return new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }
}
