/*
 * Saves the raw body of a Volley response to a file and delivers that File to the listener. The
 * target is the path given through setDownloadPath, or, when none was set, the file
 * PLUtil.getCachedFile returns for the request's origin URL. A write failure is logged and turned
 * into a ParseError instead of a success.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class ApiDownloadRequest extends ApiRequest<File> {
    private String downloadPath;

    public ApiDownloadRequest(PLUtil.HttpMethod method, String url, VolleyListener<File> listener) {
        super(method, url, listener);
    }

    public ApiDownloadRequest(VolleyListener<File> listener) {
        super(listener);
    }

    public ApiDownloadRequest(PLUtil.Resource resource, String url, VolleyListener<File> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiDownloadRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<File> listener) {
        super(method, resource, url, listener);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        // downloadPath is read here, when the response is parsed, so setDownloadPath has to be
        // called before the request is queued to take effect.
        File file = downloadPath == null ? PLUtil.getCachedFile(getOriginUrl()) : new File(downloadPath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(response.data);
            // The success carries cache headers parsed from the response, so Volley can apply its
            // usual caching rules to this entry.
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            PLLog.error("Error saving downloaded file", e);
            return Response.error(new ParseError(e));
        } finally {
            if (fos != null) {
                try {
                    // A failure while closing does not change the result already returned from the
                    // try or catch block.
                    fos.close();
                } catch (IOException e) {
                    // Nothing to do...
                }
            }
        }
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
