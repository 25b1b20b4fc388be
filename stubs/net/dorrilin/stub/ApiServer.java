// Stand-in for the organizations' API server, which can't be had: a small HTTP server on
// loopback that answers the app's API calls from the seed data in seed.json and serves the
// files in files/. Used by tests and the README start.
package net.dorrilin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The API server stand-in. Every answer is computed from the seed state, which PUT and POST
 * calls change for the lifetime of the server.
 */
public class ApiServer {
    private static final String SEED = "stubs/net/dorrilin/stub/seed.json";
    private static final String FILES = "stubs/net/dorrilin/stub/files/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final HttpServer server;
    private final JSONObject seed;
    private final Path filesDir = Paths.get(FILES);
    private final List<Recorded> recorded = new ArrayList<>();
    private String pushToken;
    private String pushDeviceType;

    /** One request as the server received it. */
    public static class Recorded {
        public final String method, path, query;
        /** Header names in lower case; repeated headers joined with ", ". */
        public final Map<String, String> headers;
        public final byte[] body;

        Recorded(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private ApiServer(JSONObject seed) throws IOException {
        this.seed = seed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Loads the seed, binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        ApiServer apiServer;
        try {
            apiServer = new ApiServer(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad seed " + SEED, e);
        }
        apiServer.server.start();
        return apiServer;
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return host() + "/api/";
    }

    public String fileUrl(String name) {
        return host() + "/files/" + name;
    }

    public String authToken() {
        return seed.optString("authToken");
    }

    /** Every request received so far, in order. */
    public List<Recorded> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (recorded) {
                recorded.add(new Recorded(method, path, query, Collections.unmodifiableMap(headers), body));
            }

            if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                sendFile(ex, path.substring("/files/".length()), parseForm(query));
            } else if (path.startsWith("/api/")) {
                if (!authorized(headers)) {
                    sendError(ex, 401, "Not authorized");
                } else {
                    synchronized (seed) {
                        api(ex, method, path.substring("/api/".length()), parseForm(query), body);
                    }
                }
            } else {
                sendError(ex, 404, "Not found");
            }
        } catch (JSONException e) {
            sendError(ex, 400, "Bad JSON: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    /** The seed's auth token, or Basic credentials of the seed's basic user. */
    private boolean authorized(Map<String, String> headers) {
        String token = headers.get("auth_token");
        if (token != null && token.equals(seed.optString("authToken"))) {
            return true;
        }
        String auth = headers.get("authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String expected = seed.optString("basicUser") + ":" + seed.optString("basicPassword");
            try {
                String given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                return given.equals(expected);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    private void api(HttpExchange ex, String method, String route, Map<String, String> query, byte[] body) throws IOException, JSONException {
        String[] parts = route.split("/");
        boolean get = method.equals("GET");
        if (get && route.equals("organizations")) {
            sendJson(ex, 200, new JSONObject().put("organizations", seed.getJSONArray("organizations")));
        } else if (get && parts.length == 2 && parts[0].equals("businesses")) {
            sendFound(ex, find(seed.getJSONArray("businesses"), "id", parts[1]));
        } else if (get && parts.length == 2 && parts[0].equals("directories")) {
            sendFound(ex, find(seed.getJSONArray("directories"), "id", parts[1]));
        } else if (get && route.equals("accounts/search")) {
            sendJson(ex, 200, new JSONObject().put("accounts", searchAccounts(query.get("orgID"), query.get("roleIDs"))));
        } else if (get && parts.length == 2 && parts[0].equals("accounts")) {
            sendFound(ex, find(seed.getJSONArray("accounts"), "accountID", parts[1]));
        } else if (get && route.equals("user/deliveryPreferences")) {
            sendJson(ex, 200, seed.getJSONObject("deliveryPreferences"));
        } else if (method.equals("PUT") && route.equals("user/deliveryPreferences")) {
            updatePreferences(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            sendJson(ex, 200, new JSONObject().put("success", true));
        } else if (method.equals("POST") && route.equals("user/pushToken")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            pushToken = form.get("token");
            pushDeviceType = form.get("deviceType");
            sendJson(ex, 200, new JSONObject().put("success", true));
        } else {
            sendError(ex, 404, "Not found");
        }
    }

    /** The object of the array whose field, read as text, equals value; null if none. */
    private static JSONObject find(JSONArray array, String field, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optString(field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Accounts of the org whose roleID is in the comma-separated list. */
    private JSONArray searchAccounts(String orgID, String roleIDs) throws JSONException {
        List<String> roles = new ArrayList<>();
        if (roleIDs != null) {
            for (String r : roleIDs.split(",")) {
                roles.add(r.trim());
            }
        }
        JSONArray accounts = seed.getJSONArray("accounts");
        JSONArray found = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.optString("orgID").equals(orgID) && roles.contains(a.optString("roleID"))) {
                found.put(a);
            }
        }
        return found;
    }

    /**
     * For each sent category: sets pushNotification, and for each method sent, enables exactly
     * the addresses whose id is in the sent list.
     */
    private void updatePreferences(JSONObject sent) throws JSONException {
        JSONArray stored = seed.getJSONObject("deliveryPreferences").getJSONArray("preferences");
        JSONArray categories = sent.getJSONArray("preferences");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject change = categories.getJSONObject(i);
            JSONObject category = find(stored, "messageCategoryID", change.optString("messageCategoryID"));
            if (category == null) {
                continue;
            }
            category.put("pushNotification", change.optBoolean("pushNotification"));
            for (String method : new String[] {"sms", "phone", "email"}) {
                JSONArray ids = change.optJSONArray(method);
                JSONArray addresses = category.optJSONArray(method);
                if (ids == null || addresses == null) {
                    continue;
                }
                List<String> enabled = new ArrayList<>();
                for (int j = 0; j < ids.length(); j++) {
                    enabled.add(ids.optString(j));
                }
                for (int j = 0; j < addresses.length(); j++) {
                    JSONObject address = addresses.getJSONObject(j);
                    address.put("enabled", enabled.contains(address.optString("id")));
                }
            }
        }
    }

    /**
     * Serves a file of files/. {@code disposition=1} adds an attachment Content-Disposition
     * naming the file; any other value of it is used as the file name there.
     */
    private void sendFile(HttpExchange ex, String name, Map<String, String> query) throws IOException {
        Path file = filesDir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            sendError(ex, 404, "No file " + name);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        String disposition = query.get("disposition");
        if (disposition != null) {
            String filename = disposition.equals("1") ? name : disposition;
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, bytes);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "epub": return "application/epub+zip";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private void sendFound(HttpExchange ex, JSONObject found) throws IOException, JSONException {
        if (found == null) {
            sendError(ex, 404, "Not found");
        } else {
            sendJson(ex, 200, found);
        }
    }

    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        try {
            sendJson(ex, code, new JSONObject().put("success", false).put("error", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException, JSONException {
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        send(ex, code, expand(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A copy of the value in which every string starting with "/files/" is made absolute. */
    private Object expand(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            Iterator<String> keys = in.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, expand(in.get(key)));
            }
            return out;
        } else if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(expand(in.get(i)));
            }
            return out;
        } else if (value instanceof String && ((String) value).startsWith("/files/")) {
            return host() + value;
        }
        return value;
    }

    /** Parses name=value pairs joined with '&' (a query or a form body); null gives none. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
