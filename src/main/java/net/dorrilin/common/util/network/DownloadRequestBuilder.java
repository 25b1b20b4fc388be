/*
 * Builds ApiDownloadRequest objects whose result is a File, adding only an optional local
 * destination path to the shared builder logic. Callers start from a static with factory, chain
 * options, then call build or buildAndAdd on the parent, which calls initRequest.
 */
package net.dorrilin.common.util.network;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

public class DownloadRequestBuilder extends VolleyRequestBuilder<File, ApiDownloadRequest> {

    protected String localPath;

    protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener) {
        super(method, url, listener);
    }
    protected DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener) {
        super(resource, listener);
    }

    public DownloadRequestBuilder toLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    @Override
    protected ApiDownloadRequest initRequest() {

        // url is read here without a null check, so this relies on build having run buildUrl
        // first, which either fills url or throws before this point.
        ApiDownloadRequest req = new ApiDownloadRequest(method, resource, url.toString(), listener);

        if (localPath != null) req.setDownloadPath(localPath);

        return req;
    }


    public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener) {
        return new DownloadRequestBuilder(resource, listener);
    }
    public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener) {
        return new DownloadRequestBuilder(method, url, listener);
    }
}
