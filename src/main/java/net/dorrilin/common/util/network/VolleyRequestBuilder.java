/*
 * Collects the pieces of an HTTP request through chained setters and turns them into the request
 * type R that each concrete builder creates in initRequest. build runs in a fixed order: resolve
 * the URL, create the request, then attach credentials, one kind of body, the streaming flag and
 * the progress listener. A builder starts either from an explicit method and URL, or from a
 * resource whose HTTP method is looked up at once and whose URL is derived later from the
 * resource, parameters and substitutions. buildAndAdd also hands the request to the listener and
 * the NetworkUtil queue.
 */
package net.dorrilin.common.util.network;

import com.android.volley.VolleyError;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.Charsets;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public abstract class VolleyRequestBuilder<T, R extends ApiRequest<T>> {

    // UTF-8 Common Header Content Type
    protected ContentType UTF8ContentType =  ContentType.create("text/plain", Charsets.UTF_8);

    protected PLUtil.HttpMethod method;
    protected PLUtil.Resource resource;
    protected URL url;
    protected VolleyListener<T> listener;
    /**
     * Both constructors create this, so it is non-null unless withParams replaces it; it feeds URL
     * derivation in buildUrl and, for POST or PUT without another body, the request parameters.
     */
    protected Api.Parameters parameters;
    protected Object[] substitutions;
    /**
     * body and bodyBuilder are alternatives: build uses body when set and ignores any multipart
     * parts.
     */
    protected ContentBody body;
    protected MultipartEntityBuilder bodyBuilder;
    protected ApiRequest.ProgressListener progressListener;
    protected ApiRequest.Credentials credentials;
    protected boolean streamUpload;


    protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener) {

        parameters = new Api.Parameters();
        this.method = method;
        this.url = url;
        this.listener = listener;
    }

    protected VolleyRequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener) {

        this.resource = resource;
        this.parameters = new Api.Parameters();
        // The resource's configured HTTP method becomes the default; url stays null here, so
        // buildUrl must derive it.
        method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
        this.listener = listener;
    }

    public VolleyRequestBuilder<T, R> addBinaryPart(String filename, byte[] data) {

        initMultipart();
        bodyBuilder.addBinaryBody(filename, data);

        return this;
    }

    public VolleyRequestBuilder<T, R> addBinaryPart(String filename, byte[] data, String title) {

        initMultipart();
        // In the Apache builder the fourth argument is the part's file name, so filename is sent
        // as the part name and title as the file name.
        bodyBuilder.addBinaryBody(filename, data, ContentType.APPLICATION_OCTET_STREAM, title);

        return this;
    }

    public VolleyRequestBuilder<T, R> addBinaryPart(String filename, byte[] data, ContentType contentType, String title) {

        initMultipart();
        bodyBuilder.addBinaryBody(filename, data, contentType, title);

        return this;
    }

    public VolleyRequestBuilder<T, R> addFilePart(String filename, File file) {

        initMultipart();
        bodyBuilder.addBinaryBody(filename, file);

        return this;
    }

    public VolleyRequestBuilder<T, R> addFilePart(String filename, File file, String title) {

        initMultipart();
        bodyBuilder.addBinaryBody(filename, file, ContentType.APPLICATION_OCTET_STREAM, title);

        return this;
    }

    public VolleyRequestBuilder<T, R> addFilePart(String filename, File file, ContentType contentType, String title) {

        initMultipart();
        bodyBuilder.addBinaryBody(filename, file, contentType, title);

        return this;
    }

    public VolleyRequestBuilder<T, R> addParam(String name, Object value) {

        parameters.add(name, value);

        return this;
    }

    protected void addParametersToBody(ApiRequest<T> req) {
        // Parameters are set only when PLUtil.validateCollection accepts them; build calls this
        // only for POST or PUT requests with neither a JSON body nor multipart parts.
        if (PLUtil.validateCollection(parameters)) {
            req.setParams(parameters);
        }
    }

    public VolleyRequestBuilder<T, R> addTextPart(String filename, String text) {

        initMultipart();
        bodyBuilder.addTextBody(filename, text, UTF8ContentType);

        return this;
    }

    public R build() {

        // buildUrl can throw VolleyError; it is reported through the listener and null is returned
        // instead of a request.
        try {

            // Build URL
            buildUrl();

            // Build object
            R req = initRequest();

            // Set credentials
            if (credentials != null) {

                req.setCredentials(credentials);
            }

            // Set body
            if (body != null) {

                // Precedence: a body from withJsonObjectBody wins over multipart parts, which win
                // over parameters, so at most one is attached. Example: addParam plus addTextPart
                // on a POST sends only the multipart entity.
                req.setContentBody(body);

            } else if (bodyBuilder != null) {

                req.setEntityBody(bodyBuilder.build());

            } else if (method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT) {

                addParametersToBody(req);
            }

            req.setStreamUpload(streamUpload);

            // Set upload progress listener, if any
            req.setUploadProgressListener(progressListener);

            return req;

        } catch (VolleyError e) {

            listener.onErrorResponse(e);
        }

        return null;
    }

    protected abstract R initRequest();

    public R buildAndAdd() {

        R req = build();

        listener.setRequest(req);

        NetworkUtil.getInstance().addToRequestQueue(req);

        return req;
    }

    protected void buildUrl() throws VolleyError {

        // A URL set by the constructor or setURL is kept as is; only when none was given is it
        // derived from the resource, parameters and substitutions.
        if (url == null) {
            url = Api.urlForResource(resource, parameters, substitutions);
        }

        // Build request URL
        if (url == null) {
            throw new VolleyError("Could not create request URL");
        }
    }

    public boolean hasParams() {
        return !parameters.isEmpty();
    }

    protected void initMultipart() {

        if (bodyBuilder == null) {

            // Created once and shared by every add*Part call, so parts accumulate in call order;
            // strict mode, a fixed boundary and UTF-8 apply to all of them.
            bodyBuilder = MultipartEntityBuilder.create()
                    .setStrictMode()
                    .setBoundary("---------------------------14737809831466499882746641449")
                    .setCharset(Charsets.UTF_8);
        }
    }

    public VolleyRequestBuilder<T, R> setCredentials(String username, String password) {

        credentials = new ApiRequest.Credentials(username, password);

        return this;
    }

    public VolleyRequestBuilder<T, R> setURL(URL url) {

        this.url = url;

        return this;
    }

    public VolleyRequestBuilder<T, R> useStreamingUpload(boolean streamUpload) {

        this.streamUpload = streamUpload;

        return this;
    }

    public VolleyRequestBuilder<T, R> withBody(MultipartEntityBuilder body) {

        // Replaces any builder made by earlier add*Part calls, dropping their parts; later
        // add*Part calls append to this one because initMultipart keeps a non-null builder.
        bodyBuilder = body;

        return this;
    }

    public VolleyRequestBuilder<T, R> withJsonObjectBody(JSONObject object) {

        body = new StringBody(object.toString(), ContentType.APPLICATION_JSON);

        return this;
    }

    public VolleyRequestBuilder<T, R> withMethod(PLUtil.HttpMethod method) {

        this.method = method;

        return this;
    }

    public VolleyRequestBuilder<T, R> withParams(Api.Parameters params) {

        parameters = params;

        return this;
    }

    public VolleyRequestBuilder<T, R> withSubstitutions(Object... substitutions) {

        this.substitutions = substitutions;

        return this;
    }

    public VolleyRequestBuilder<T, R> withUploadProgressListener(ApiRequest.ProgressListener progressListener) {

        this.progressListener = progressListener;

        return this;
    }
}
