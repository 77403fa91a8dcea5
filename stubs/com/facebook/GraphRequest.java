/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook): sends one real HTTPS request to the
 * Graph API host, GET for a path, POST for a graph object, DELETE for an object. Parameters and
 * the access token go in the query; a POST sends its graph object as multipart/form-data, byte[]
 * values as file parts (how a photo's bytes reach the server).
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /**
     * This base URL has no Graph API version segment, unlike the SDK, which by default puts its
     * API version after the host.
     */
    private static final String GRAPH_URL = "https://graph.facebook.com/";

    private final AccessToken accessToken;
    private final String graphPath;
    private final String httpMethod;
    private final JSONObject graphObject;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, String httpMethod, JSONObject graphObject, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.graphObject = graphObject;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, "GET", null, callback);
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, "POST", graphObject, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, "DELETE", null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Never throws: a failed request gives a response whose error carries the failure. */
    public GraphResponse executeAndWait() {
        GraphResponse response;
        try {
            response = send();
        } catch (IOException e) {
            response = new GraphResponse(null, new FacebookRequestError(e));
        }
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    private GraphResponse send() throws IOException {
        StringBuilder url = new StringBuilder(GRAPH_URL).append(graphPath).append("?format=json");
        // In this stub, parameters and the access token always go in the query string, even for
        // POST. The SDK puts them in the request body for a POST.
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                appendQuery(url, key, String.valueOf(parameters.get(key)));
            }
        }
        if (accessToken != null) appendQuery(url, "access_token", accessToken.getToken());
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(httpMethod);
        if (graphObject != null) writeMultipart(connection, graphObject);
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = in == null ? null : readAll(in);
        connection.disconnect();
        return GraphResponse.fromBody(status, body);
    }

    private static void appendQuery(StringBuilder url, String key, String value) throws IOException {
        url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static void writeMultipart(HttpURLConnection connection, JSONObject object) throws IOException {
        String boundary = UUID.randomUUID().toString();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (value instanceof byte[]) {
                body.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
                        + "Content-Type: content/unknown\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write((byte[]) value);
            } else {
                body.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
