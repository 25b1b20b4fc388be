/*
 * Runs each Volley request over HttpURLConnection and hands the answer back as an Apache
 * HttpResponse for Volley to parse. performRequest opens the connection and sets the request's
 * headers, then additionalHeaders, then the method. Only POST and PUT go through writeBody. After
 * that it reads the status, the body stream and the response headers.
 */
package net.dorrilin.common.util.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.ApiRequest;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * The request queue's HTTP stack, over HttpURLConnection. An ApiRequest whose
 * useStreamingUpload() is true has its body written through ApiRequest.writeTo in chunks, so
 * the upload is not held in memory and its progress listener hears each write; any other body
 * is sent from getBody().
 */
public class PLHttpStack implements HttpStack {

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // The request's timeout is used twice: once for connecting and again as the limit on each
        // read, so a 2500 ms request may wait 2500 ms to connect and up to 2500 ms on every read.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // The request's headers are copied into a new map so putAll leaves them untouched; on a
        // shared key the value from additionalHeaders replaces the request's own.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }

        // methodName throws for any method it does not know before a body is written or a
        // connection is made.
        connection.setRequestMethod(methodName(request.getMethod()));
        // GET, DELETE and HEAD never send a body, even when getBody would return one.
        if (request.getMethod() == Request.Method.POST || request.getMethod() == Request.Method.PUT) {
            writeBody(connection, request);
        }

        // getResponseCode sends the request if nothing has been sent yet; it returns -1 when the
        // reply has no readable HTTP status.
        int code = connection.getResponseCode();
        if (code == -1) {
            throw new IOException("Could not read the response code");
        }
        // The status line always says HTTP/1.1, whatever protocol version the server answered
        // with.
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), code, connection.getResponseMessage()));
        if (hasBody(request.getMethod(), code)) {
            response.setEntity(entity(connection));
        }
        // Only the first value of each header field is copied, so a field the server repeats keeps
        // just its first occurrence.
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes under the null key.
            if (field.getKey() != null) {
                response.addHeader(field.getKey(), field.getValue().get(0));
            }
        }
        return response;
    }

    /**
     * Content-Type is set only when a body goes out, and try-with-resources closes the output
     * stream after each write path.
     */
    private static void writeBody(HttpURLConnection connection, Request<?> request) throws IOException, AuthFailureError {
        if (request instanceof ApiRequest && ((ApiRequest<?>) request).useStreamingUpload()) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", request.getBodyContentType());
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, and no
            // Content-Length is needed up front.
            connection.setChunkedStreamingMode(0);
            try (OutputStream out = connection.getOutputStream()) {
                ((ApiRequest<?>) request).writeTo(out);
            }
            return;
        }
        // A null body sends nothing, so a POST or PUT with no body goes out without Content-Type.
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", request.getBodyContentType());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
    }

    /**
     * Maps Volley's method constants to HTTP verbs; any other Volley method, such as PATCH or
     * OPTIONS, throws IllegalStateException.
     */
    private static String methodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            default:
                throw new IllegalStateException("Unknown method " + method);
        }
    }

    /**
     * HEAD answers, 1xx, 204 and 304 carry no body.
     */
    private static boolean hasBody(int method, int code) {
        // For example, a GET answered 200 or 404 has a body, while 101, 204, 304 and any HEAD
        // answer do not.
        return method != Request.Method.HEAD && !(code >= 100 && code < 200) && code != 204 && code != 304;
    }

    /**
     * The body as a stream; an error status gives the error stream.
     */
    private static BasicHttpEntity entity(HttpURLConnection connection) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream in;
        // getInputStream throws for an error status such as 404, so the error stream is used
        // instead and the error body can still reach Volley.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        entity.setContent(in);
        // getContentLength is -1 when the server sends no length.
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }
}
