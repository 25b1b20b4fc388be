package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API request whose answer is a JSON object. Not generic, so get() on it gives a JSONObject
 * even when the VolleyFuture passed in is raw.
 */
public class ApiJsonRequest extends ApiRequest<JSONObject> {

    public ApiJsonRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
        super(method, resource, url, listener);
    }

    /**
     * The body read in the response's charset (UTF-8 when none); a body that is not a JSON
     * object is a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A response without a charset header is read as UTF-8. An unknown charset name throws
            // UnsupportedEncodingException, which becomes a ParseError below.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry comes from the response's own headers, so caching follows what the
            // server sent.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A JSON array, plain text or an empty body also ends here, as a JSONException.
            return Response.error(new ParseError(e));
        }
    }
}
