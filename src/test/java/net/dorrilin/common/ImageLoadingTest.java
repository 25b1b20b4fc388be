/*
 * Checks image loading end to end against the stub server: PLBitmapLoader fetching images, caching
 * them under a key built from URL, file name and size, and handing them to image views, buttons
 * and a callback. Each delivered bitmap is appended to delivered, and each cache key the screen is
 * told of goes to Screen.loaded, so the tests count deliveries, wait on them and compare them.
 * They cover one download shared by concurrent loads, memory and disk reuse, placeholders, oval
 * and rounded crops, borders, and NetworkImageView using the shared Volley image loader.
 */
package net.dorrilin.common;

import static net.dorrilin.common.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives real pixel drawing, which the getPixel checks and the canvas clipping
 * in show need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {
    @Rule
    public final SignedIn signedIn = new SignedIn();
    /** A screen that records the cache keys it is told of. */
    public static class Screen extends PLActivity {
        /**
         * Only loads given this activity through withActivity report their key here; the two loads
         * of one image in the first test leave a single key.
         */
        final List<String> loaded = new ArrayList<>();

        @Override
        public void bitmapLoaded(String cacheKey) {
            loaded.add(cacheKey);
        }
    }

    /**
     * Pixel colours that the stub server's face and organization images are expected to have.
     */
    private static final int FACE = 0xFF2E8B57;
    private static final int ORGANIZATION = 0xFF1E5AA8;
    /**
     * A colour resource, compared through PLUtil.getColor against the placeholder drawable's
     * colour.
     */
    private static final int PLACEHOLDER = R.color.LightGrey;
    private ApiServer server;
    private Screen screen;
    private final List<Bitmap> delivered = new ArrayList<>();
    /**
     * Collects every bitmap passed to the callback, in order, including a null for a failed load,
     * so the tests can wait on the list's size.
     */
    private final PLUtil.BitmapLoadedCallback record = (url, bitmap) -> delivered.add(bitmap);

    @Before
    public void setUp() throws Exception {
        server = signedIn.server;
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    /**
     * Counts GET requests for an exact path, which is how the tests prove an image was downloaded
     * only once.
     */
    private long gets(String path) {
        return server.requests().stream().filter(r -> r.method.equals("GET") && r.path.equals(path)).count();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void downloadsOncePerKeyThenReadsMemoryAndDisk() throws Exception {
        String url = server.fileUrl("face.png");
        LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
        ImageView first = new ImageView(screen);
        ImageView second = new ImageView(screen);
        // Both loads start before anything is awaited, with the same URL and size; only one GET
        // reaches the server, yet both callbacks fire.
        PLBitmapLoader.getLoader(url, 20, 20).withCache(cache).withActivity(screen).intoImageView(first).load(record);
        PLBitmapLoader.getLoader(url, 20, 20).withCache(cache).intoImageView(second).load(record);
        waitFor(() -> delivered.size() == 2);
        String key = PLBitmapCache.cacheKey(url, "face.png", 20, 20);
        assertEquals(1, gets("/files/face.png"));
        assertEquals(List.of(key), screen.loaded);
        assertEquals(FACE, shown(second).getPixel(5, 5));
        // The first delivered bitmap is the very object held in the memory cache, and the download
        // was also written to a file named after the image.
        assertSame(delivered.get(0), cache.get(key));
        assertTrue(PLUtil.getCachedFile("face.png").length() > 0);

        // From memory at once, then from the disk file in the background; no other download.
        PLBitmapLoader.getLoader(url, 20, 20).withCache(cache).load(record);
        // There is no wait before this check: a memory hit reaches the callback at once, with the
        // same bitmap object.
        assertSame(delivered.get(0), delivered.get(2));
        ImageView fromDisk = new ImageView(screen);
        // A 10 x 10 request has a different key and no memory cache is given, so the image is
        // decoded from the saved file in the background at the smaller size, with no second
        // download.
        PLBitmapLoader.getLoader(url, 10, 10).withActivity(screen).intoImageView(fromDisk).load(record);
        waitFor(() -> delivered.size() == 4);
        assertEquals(10, delivered.get(3).getWidth());
        assertEquals(FACE, shown(fromDisk).getPixel(5, 5));
        assertEquals(1, gets("/files/face.png"));
        assertEquals(PLBitmapCache.cacheKey(url, "face.png", 10, 10), screen.loaded.get(1));
    }

    @Test
    public void emptyUrlOrFailedDownloadShowsThePlaceholder() throws Exception {
        ImageView empty = new ImageView(screen);
        // An empty URL sets the placeholder at once; this is checked before any wait.
        PLBitmapLoader.getLoader("", 20, 20).withPlaceholderID(PLACEHOLDER).withActivity(screen).intoImageView(empty).load(record);
        assertEquals(PLUtil.getColor(PLACEHOLDER), ((ColorDrawable) empty.getDrawable()).getColor());
        ImageView missing = new ImageView(screen);
        String url = server.fileUrl("missing.png");
        PLBitmapLoader.getLoader(url, 20, 20).withPlaceholderID(PLACEHOLDER).withActivity(screen).intoImageView(missing).load(record);
        waitFor(() -> delivered.size() == 2);
        assertEquals(PLUtil.getColor(PLACEHOLDER), ((ColorDrawable) missing.getDrawable()).getColor());
        // The failed download delivers null to the callback.
        assertNull(delivered.get(1));
        // The screen is told of both loads, the failed one included.
        assertEquals(2, screen.loaded.size());
        // The pending-task entry for the failed key is removed, so it does not stay registered
        // after the failure.
        assertFalse(PLUtil.loadBitmapTasks.containsKey(PLBitmapCache.cacheKey(url, "missing.png", 20, 20)));
    }

    /** Shows a 40 x 20 image of red, green and blue bands (10, 20 and 10 wide) from memory. */
    private ImageView show(String name, java.util.function.Consumer<PLBitmapLoader> load) {
        Bitmap bands = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bands);
        canvas.drawColor(Color.GREEN);
        // After green fills everything, clipping out 10..30 makes the red fill touch only 0..10
        // and 30..40; intersecting that with 20..40 leaves 30..40 for blue, which gives the red,
        // green and blue bands.
        canvas.clipOutRect(10, 0, 30, 20);
        canvas.drawColor(Color.RED);
        canvas.clipRect(20, 0, 40, 20);
        canvas.drawColor(Color.BLUE);
        // This host never resolves, so the image can only come from the cache entry put in just
        // below under the 40 x 20 key.
        String url = "http://example.invalid/" + name;
        LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
        cache.put(PLBitmapCache.cacheKey(url, name, 40, 20), bands);
        ImageView view = new ImageView(screen);
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        load.accept(PLBitmapLoader.getLoader(url, 40, 20).withCache(cache).intoImageView(view, true));
        return view;
    }

    @Test
    public void ovalAndRoundedFormsCropToTheAspectRatio() {
        // A ratio of 1 on the 40 x 20 image gives a 20 x 20 crop; centred, it spans source x 10 to
        // 30, all green, and the oval leaves the corner pixel transparent.
        Bitmap center = shown(show("c", l -> l.loadOval(1, new Point(0, 0), PLBitmapLoader.Gravity.CENTER)));
        assertEquals(20, center.getWidth());
        assertEquals(Color.GREEN, center.getPixel(3, 10));
        assertEquals(0, Color.alpha(center.getPixel(0, 0)));
        // With TOPLEFT, the 5-pixel offset starts the crop at source x 5: output x 3 is source 8,
        // which is red, and output x 6 is source 11, which is green.
        Bitmap offset = shown(show("o", l -> l.loadOval(1, new Point(5, 0), PLBitmapLoader.Gravity.TOPLEFT)));
        assertEquals(Color.RED, offset.getPixel(3, 10));
        assertEquals(Color.GREEN, offset.getPixel(6, 10));
        // An offset that would carry the crop past the edge is dropped.
        Bitmap tooFar = shown(show("f", l -> l.loadOval(1, new Point(25, 0), PLBitmapLoader.Gravity.TOPLEFT)));
        // Offset 25 would end the 20-wide crop at 45, past the 40-pixel edge, so the crop starts
        // at 0 and output x 8 is source 8, which is red.
        assertEquals(Color.RED, tooFar.getPixel(8, 10));

        // The result is 40 x 10, a 4:1 crop taken from the top; its rounded corner is transparent,
        // and x 35 falls in the blue band.
        ImageView roundedView = show("r", l -> l.loadRounded(4, 4, new Point(0, 0), PLBitmapLoader.Gravity.TOPCENTER));
        Bitmap rounded = shown(roundedView);
        assertEquals(40 + "x" + 10, rounded.getWidth() + "x" + rounded.getHeight());
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.BLUE, rounded.getPixel(35, 5));
        // Unmeasured, the view takes the screen width and the image's aspect.
        int screenWidth = PLUtil.getScreenSize().x;
        assertEquals(screenWidth, roundedView.getLayoutParams().width);
        // The height follows the 4:1 aspect of the 40 x 10 image, so it is a quarter of the width.
        assertEquals(screenWidth / 4, roundedView.getLayoutParams().height);
    }

    @Test
    public void borderTakesItsColourAndAButtonShowsItsImageOrPlaceholder() {
        // Pixel (10, 1) lies in the 4-pixel band at the top of the 20 x 20 oval, so it takes the
        // border colour.
        Bitmap bordered = shown(show("b", l -> l.withBorder(4, Color.MAGENTA).loadOval(1, new Point(0, 0), PLBitmapLoader.Gravity.CENTER)));
        assertEquals(Color.MAGENTA, bordered.getPixel(10, 1));
        ImageButton button = new ImageButton(screen);
        // A button target gets the uncropped image, so its top-left pixel is in the red band.
        show("i", l -> l.intoImageButton(button).load());
        assertEquals(Color.RED, shown(button).getPixel(0, 0));
        // An empty URL puts the placeholder colour on the button as well.
        PLBitmapLoader.getLoader("", 20, 20).withPlaceholderID(PLACEHOLDER).intoImageButton(button).load();
        assertEquals(PLUtil.getColor(PLACEHOLDER), ((ColorDrawable) button.getDrawable()).getColor());
    }

    @Test
    public void networkImageViewsLoadThroughTheSharedImageLoader() throws Exception {
        String url = server.fileUrl("organization.png");
        FrameLayout root = new FrameLayout(screen);
        // The view is attached to the activity's content and given a 40 x 20 size, since
        // NetworkImageView starts its request only when it is laid out with a size.
        screen.setContentView(root);
        NetworkImageView row = new NetworkImageView(screen);
        row.setImageUrl(url, NetworkUtil.getSharedImageLoader());
        root.addView(row, new FrameLayout.LayoutParams(40, 20));
        waitFor(() -> row.getDrawable() instanceof BitmapDrawable);
        assertEquals(ORGANIZATION, shown(row).getPixel(5, 5));

        // A second view of the same image is served from the shared memory cache.
        NetworkImageView page = new NetworkImageView(screen);
        page.setImageUrl(url, NetworkUtil.getSharedImageLoader());
        root.addView(page, new FrameLayout.LayoutParams(40, 20));
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        // Checked both by the identity of the bitmap and by the GET count staying at one.
        assertSame(shown(row), shown(page));
        assertEquals(1, gets("/files/organization.png"));
    }
}
