/*
 * Base for the app's Volley requests. Every constructor installs a DefaultRetryPolicy with a 30
 * second timeout and zero retries, and getHeaders adds auth plus app and device headers. The body
 * comes from a ContentBody if one is set, else from an HttpEntity, else from the form params
 * filled by setParams; getBody, getBodyContentType and writeTo all follow that same order. On
 * delivery, requests built with a resource send timing to analytics, then the listener's pre hook
 * runs, then the listener itself. When the listener is a VolleyFuture, get and getOrNull read the
 * parsed result through it.
 */
package net.dorrilin.common.util;

import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class ApiRequest<T> extends Request<T> {
    /**
     * Passed as the initial timeout to every DefaultRetryPolicy built here; the stack uses it to
     * connect and for each read.
     */
    public static final int TIMEOUT_MS = 30000;
    /**
     * Set at construction; it is zero for the listener-only constructor, which also has no
     * resource, so no timing is ever sent for such a request.
     */
    protected final long created;
    protected final PLUtil.Resource resource;
    protected ContentBody contentBody;
    protected Credentials credentials;
    protected HttpEntity entityBody;
    /**
     * Set when a response or an error is delivered; subtracting created gives the duration sent to
     * analytics.
     */
    protected long finished;
    protected VolleyListener<T> listener;
    protected Map<String, String> params;
    protected boolean streamUpload = false;
    protected ProgressListener uploadProgressListener;

    public ApiRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener) {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        resource = null;
        created = System.currentTimeMillis();
        // Zero retries means a single attempt; setMaxRetryCount later replaces this policy while
        // keeping the same timeout.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = resource;
        // Only this constructor logs the outgoing method and URL.
        PLLog.debug("API", ">>> " + method + " " + url);
        created = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(VolleyListener<T> listener) {
        // Volley gets an empty URL and no error listener here; errors still reach listener,
        // because deliverError is overridden and calls listener directly.
        super(Request.Method.GET, "", null);
        this.listener = listener;
        resource = null;
        created = 0L;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    @Override
    public void deliverError(VolleyError error) {
        // Timing example: a request created at 1000 ms whose error arrives at 1450 ms sends 450
        // with the resource name and the label "error".
        finished = System.currentTimeMillis();
        if (resource != null)
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "error");
        // The optional pre hook runs before the logging, the log-out broadcast and the listener's
        // own error handler.
        if (listener.preErrorExtra != null) {
            listener.preErrorExtra.onErrorResponse(error);
        }

        PLLog.error("Volley error", error);
        if (error.networkResponse != null) {
            try {
                // The error body is decoded only for logging, using the charset from the response
                // headers with utf-8 as the fallback; a decoding failure just skips the log line.
                String data = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                PLLog.error("Error Response:\n" + data);
            } catch (UnsupportedEncodingException e) {
            }
        }

        // An auth failure broadcasts a log-out before the listener hears about the error.
        if (error instanceof AuthFailureError) {
            PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
        }

        listener.onErrorResponse(error);
    }

    @Override
    protected void deliverResponse(T response) {
        finished = System.currentTimeMillis();
        if (resource != null)
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "success");


        // The optional pre hook sees the parsed response before the main listener does.
        if (listener.preResponseExtra != null) {
            listener.preResponseExtra.onResponse(response);
        }
        listener.onResponse(response);
    }


    public VolleyFuture<T> getFuture() {
        // The blocking getters below all depend on this check; any listener that is not a
        // VolleyFuture throws an AssertionError here.
        if (!(listener instanceof VolleyFuture)) {
            throw new AssertionError("This method requires a VolleyFuture.");
        }

        return (VolleyFuture<T>) listener;
    }

    public T get() throws InterruptedException, ExecutionException {
        return getFuture().get();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return getFuture().get(timeout, unit);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // If writing the ContentBody or the HttpEntity throws an IOException, the body falls back
        // to Volley's encoded form params without reporting the failure.
        byte[] body = null;
        if (contentBody != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                contentBody.writeTo(out);
                body = out.toByteArray();
            } catch (IOException e) {
                body = super.getBody();
            }
        } else if (entityBody != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                entityBody.writeTo(out);
                body = out.toByteArray();
            } catch (IOException e) {
                body = super.getBody();
            }
        } else
            body = super.getBody();
        return body;
    }

    @Override
    public String getBodyContentType() {
        String contentType;
        // Uses the same precedence as getBody, so the declared type matches the bytes actually
        // sent.
        if (contentBody != null) {
            contentType = contentBody.getMimeType();
        } else if (entityBody != null) {
            contentType = entityBody.getContentType().getValue();
        } else
            contentType = super.getBodyContentType();
        return contentType;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headerParams = new HashMap<>();
        // Without credentials the stored auth token goes in AUTH_TOKEN. With credentials, HTTP
        // Basic auth replaces it: username "user" and password "pass" become "Basic dXNlcjpwYXNz".
        // The bytes come from the platform default charset.
        if (credentials == null) {
            headerParams.put("AUTH_TOKEN", PLUtil.getAuthToken());
        } else
            headerParams.put("Authorization", "Basic " + Base64.encodeToString((credentials.username + ":" + credentials.password).getBytes(), Base64.NO_WRAP));
        // Combines the package name and the build number, for example the package name followed by
        // "-42" when the build number is 42.
        headerParams.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
        headerParams.put("APP_BUILD", String.valueOf(PLUtil.getBuildNumber()));
        headerParams.put("APP_VERSION_STRING", PLUtil.getVersionName());
        headerParams.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        headerParams.put("PL_TRANSLATION_LANGUAGE", PLUtil.getLanguageID());
        return headerParams;
    }

    public T getOrNull() {
        return getFuture().getOrNull();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Stays null until setParams is called, in which case Volley sends no form body.
        return params;
    }


    public void setParams(Api.Parameters params) {
        // Fills a fresh map, so each call replaces earlier params; a name that repeats keeps only
        // its last value.
        this.params = new HashMap<>();
        for (NameValuePair nameValuePair : params) {
            this.params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    public void setContentBody(ContentBody contentBody) {
        this.contentBody = contentBody;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setEntityBody(HttpEntity entityBody) {
        this.entityBody = entityBody;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        // For example, 2 allows up to three attempts; the first uses the 30 second timeout, and
        // each retry grows it by DEFAULT_BACKOFF_MULT.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, maxRetryCount, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void setStreamUpload(boolean enabled) {
        streamUpload = enabled;
    }

    public void setUploadProgressListener(ProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    public boolean useStreamingUpload() {
        return streamUpload;
    }

    /**
     * Streams the body to out using the same precedence as getBody. The fallback calls getBody, so
     * form params are encoded in memory first.
     */
    public void writeTo(OutputStream out) throws IOException, AuthFailureError {
        // With a progress listener set, the stream is wrapped so every write reports the running
        // byte total.
        if (uploadProgressListener != null) {
            out = new CountingOutputStream(out, uploadProgressListener);
        }

        if (contentBody != null) {
            contentBody.writeTo(out);
        } else if (entityBody != null) {
            entityBody.writeTo(out);
        } else {
            out.write(getBody());
        }
    }

    /**
     * Username and password for HTTP Basic auth; once set through setCredentials, they replace the
     * AUTH_TOKEN header.
     */
    public static class Credentials {
        public final String password;
        public final String username;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Receives the running total of bytes written so far, not the size of each chunk.
     */
    public interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passes the whole slice to the wrapped stream instead of FilterOutputStream's default
            // of one write(int) per byte, so each call reports once. For example, writes of 100
            // and then 50 bytes report 100 and then 150.
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }

    }
}
