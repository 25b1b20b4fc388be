/*
 * Lazily builds a single process-wide holder for one Volley RequestQueue using PLHttpStack, plus
 * an ImageLoader backed by an LRU bitmap cache. Static helpers queue image fetches and file
 * downloads on that queue. download(url, retries) returns the file or null through a VolleyFuture,
 * while the listener variants return the queued request. getInstance creates the holder on first
 * use from the application context.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.PLHttpStack;

public final class NetworkUtil {

    private static NetworkUtil instance;

    private Context context;

    private ImageLoader imageLoader;

    private RequestQueue requestQueue;

    private NetworkUtil(Context context) {
        this.context = context;

        // The queue is built first because the ImageLoader below needs it.
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // One cache per holder, shared by all image loads that go through this loader.
            private final LruCache<String, Bitmap>
                    cache = PLBitmapCache.buildCache();

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static ImageLoader getSharedImageLoader() {
        return getInstance().getImageLoader();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this.context.getApplicationContext(), new PLHttpStack());
        return requestQueue;
    }

    public static ImageRequest fetchImage(String url, VolleyListener<Bitmap> listener) {
        // Bounds of 0 and 0 make Volley's ImageRequest decode the image at full size.
        return fetchImage(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, listener);
    }

    public static ImageRequest fetchImage(String url, RequestFuture<Bitmap> future) {
        // The RequestFuture acts as both the listener and the error listener, so the caller can
        // wait on it for either outcome.
        return fetchImage(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, future, future);
    }

    public static ImageRequest fetchImage(String url, int maxDimension, VolleyListener<Bitmap> listener) {
        // One value bounds both sides; for example, 200 keeps both width and height within 200 px
        // while CENTER_INSIDE keeps the aspect ratio.
        return fetchImage(url, maxDimension, maxDimension, ImageView.ScaleType.CENTER_INSIDE, null, listener);
    }

    public static ImageRequest fetchImage(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, VolleyListener<Bitmap> listener) {
        return fetchImage(url, maxWidth, maxHeight, scaleType, decodeConfig, listener, listener);
    }

    public static ImageRequest fetchImage(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        ImageRequest imageRequest = new ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        getInstance().addToRequestQueue(imageRequest);
        return imageRequest;
    }

    public static File download(String url) {
        // The default of one retry allows up to two attempts.
        return download(url, 1);
    }

    public static File download(String url, Integer retries) {
        VolleyFuture<File> future = new VolleyFuture<File>();

        try {
            ApiDownloadRequest fileRequest = NetworkUtil.download(url, future);
            // Replaces the zero-retry policy set in the constructor with the requested count.
            fileRequest.setMaxRetryCount(retries);
            return fileRequest.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
        }
        return null;
    }

    public static ApiDownloadRequest download(String url, VolleyListener<File> listener) {

        // A null download path makes ApiDownloadRequest save to PLUtil.getCachedFile for the URL.
        return download(url, null, listener);
    }

    public static ApiDownloadRequest download(String url, String downloadPath, VolleyListener<File> listener) {
        try {
            // A malformed URL does not throw to the caller; it yields a short-circuit request that
            // passes the error to the listener.
            URL requestURL = Api.buildRequestURL(url, null, true);
            DownloadRequestBuilder builder = DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, requestURL, listener);
            return builder.toLocalPath(downloadPath).buildAndAdd();
        } catch (MalformedURLException exception) {
            return Api.shortCircuitDownloadRequest(listener, null, new VolleyError(exception));
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NetworkUtil getInstance() {
        if (instance == null)
            instance = new NetworkUtil(PLApplication.getContext());
        return instance;
    }
}
