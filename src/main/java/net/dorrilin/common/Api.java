package net.dorrilin.common;

import com.android.volley.VolleyError;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.VolleyRequestBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The calls of the app's API. Each resource's method and path come from PLUtil.Resource; the
 * paths are under the base URL stored in Setting.ApiBaseUrl.
 */
public class Api {

    /**
     * Request parameters in the order added; a name may repeat.
     */
    public static class Parameters extends ArrayList<NameValuePair> {
        /**
         * Adds value as text (null stays null).
         */
        public Parameters add(String name, Object value) {
            add(new BasicNameValuePair(name, value == null ? null : String.valueOf(value)));
            return this;
        }
    }

    /**
     * The URL of a resource: its path with each %s replaced by the substitutions in turn, under
     * the base URL. Parameters go into the query unless the resource is a POST or PUT, which
     * sends them in the body. Null when no valid URL can be made (e.g. no base URL is set).
     */
    public static URL urlForResource(PLUtil.Resource resource, Parameters parameters, Object... substitutions) {
        String path = (String) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.PATH);
        // String.format runs only when substitutions are given. A path with %s and no
        // substitutions keeps the literal %s.
        if (substitutions != null && substitutions.length > 0) {
            path = String.format(path, substitutions);
        }
        PLUtil.HttpMethod method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
        boolean bodyParams = method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT;
        try {
            // false: the path is taken as relative to the base URL.
            return buildRequestURL(path, bodyParams ? null : parameters, false);
        } catch (MalformedURLException e) {
            // Callers get null here and must check for it.
            PLLog.error("Bad URL for " + resource, e);
            return null;
        }
    }

    /**
     * A URL with the parameters added to its query. An absolute url is used as it is, any other
     * is a path under the base URL setting.
     */
    public static URL buildRequestURL(String url, Parameters parameters, boolean absolute) throws MalformedURLException {
        if (!absolute) {
            // Plain concatenation, so the base must end in "/"; the resource paths have no leading
            // slash. With no base set, the text begins with "null", has no protocol, and new URL
            // throws.
            url = SettingsManager.getString(Setting.ApiBaseUrl) + url;
        }
        if (PLUtil.validateCollection(parameters)) {
            // Joins with "&" when the URL already has a query. Pairs are form-encoded in UTF-8, so
            // a space becomes "+".
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(parameters, "UTF-8");
        }
        return new URL(url);
    }

    /**
     * A download request that never reaches the network: the listener gets the error at once
     * when there is one, else the file.
     */
    public static ApiDownloadRequest shortCircuitDownloadRequest(VolleyListener<File> listener, File file, VolleyError error) {
        ApiDownloadRequest request = new ApiDownloadRequest(listener);
        // The listener gets the request before anything is delivered to it.
        listener.setRequest(request);
        if (error != null) {
            request.deliverError(error);
        } else {
            // The extra response hook runs before the listener's own onResponse.
            if (listener.preResponseExtra != null) {
                listener.preResponseExtra.onResponse(file);
            }
            listener.onResponse(file);
        }
        return request;
    }

    /**
     * Builds requests of a resource whose answer is a JSON object.
     */
    private static class JsonRequestBuilder extends VolleyRequestBuilder<JSONObject, ApiJsonRequest> {

        JsonRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
            super(resource, listener);
        }

        @Override
        protected ApiJsonRequest initRequest() {
            // Runs after the builder has set url; a null url would throw here.
            return new ApiJsonRequest(method, resource, url.toString(), listener);
        }
    }

    private static JsonRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
        return new JsonRequestBuilder(resource, listener);
    }

    /**
     * Answers {"organizations": [...]}.
     */
    public static ApiJsonRequest OrganizationsGet(VolleyListener<JSONObject> listener) {
        // The SCHOOLS resource is the organization list.
        return with(PLUtil.Resource.SCHOOLS, listener).buildAndAdd();
    }

    public static ApiJsonRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener) {
        // The id fills the path's %s: 42 gives "businesses/42".
        return with(PLUtil.Resource.BUSINESS, listener).withSubstitutions(businessID).buildAndAdd();
    }

    public static ApiJsonRequest DirectoryGet(int directoryID, VolleyListener<JSONObject> listener) {
        return with(PLUtil.Resource.DIRECTORY, listener).withSubstitutions(directoryID).buildAndAdd();
    }

    /**
     * The org's accounts whose role is one of roleIDs (comma-separated): {"accounts": [...]}.
     */
    public static ApiJsonRequest AccountsSearch(int orgID, String roleIDs, VolleyFuture<JSONObject> future) {
        // roleIDs is sent as given, as one query value.
        return with(PLUtil.Resource.ACCOUNTS_SEARCH, future).addParam("orgID", orgID).addParam("roleIDs", roleIDs).buildAndAdd();
    }

    public static ApiJsonRequest AccountGet(int accountID, VolleyListener<JSONObject> listener) {
        // accountID 42 gives the path "accounts/42".
        return with(PLUtil.Resource.ACCOUNT, listener).withSubstitutions(accountID).buildAndAdd();
    }

    public static ApiJsonRequest UserDeliveryPreferencesGet(VolleyFuture<JSONObject> future) {
        return with(PLUtil.Resource.USER_DELIVERY_PREFERENCES, future).buildAndAdd();
    }

    /**
     * Sends the preferences as the JSON body and blocks until the answer, which it returns (null
     * on failure). Must not run on the main thread, which delivers the answer.
     */
    public static JSONObject UserDeliveryPreferencesUpdate(JSONObject preferences) {
        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        with(PLUtil.Resource.USER_DELIVERY_PREFERENCES_UPDATE, future).withJsonObjectBody(preferences).buildAndAdd();
        return future.getOrNull();
    }

    /**
     * Registers this device's push token: token and deviceType=android in the body.
     */
    public static ApiJsonRequest PushTokenUpdate(String token, VolleyListener<JSONObject> listener) {
        // PUSH_TOKEN is a POST, so urlForResource keeps these out of the query.
        return with(PLUtil.Resource.PUSH_TOKEN, listener).addParam("token", token).addParam("deviceType", "android").buildAndAdd();
    }
}
