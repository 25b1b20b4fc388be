package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import net.dorrilin.common.PLUtil;

/**
 * A request whose result is the server's response itself: status, headers and body (e.g. the
 * Content-Type of a HEAD request).
 */
public class ApiRawRequest extends ApiRequest<NetworkResponse> {

    /**
     * Takes no resource, unlike ApiJsonRequest.
     */
    public ApiRawRequest(PLUtil.HttpMethod method, String url, VolleyListener<NetworkResponse> listener) {
        super(method, url, listener);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on unparsed, so the listener sees status and headers even when
        // there is no body.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
