/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook): the JSON object a Graph request
 * answered with, or its error.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Reads one HTTP answer: an "error" member makes the error, any other JSON object the result. */
    static GraphResponse fromBody(GraphRequest request, int statusCode, String body) {
        Object value;
        try {
            value = body == null || body.isEmpty() ? null : new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return new GraphResponse(request, null, new FacebookRequestError(e));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject error = object.optJSONObject("error");
            if (error != null) return new GraphResponse(request, null, new FacebookRequestError(statusCode, error));
            return new GraphResponse(request, object, null);
        }
        if (statusCode >= 400) {
            return new GraphResponse(request, null, new FacebookRequestError(new FacebookException("HTTP " + statusCode)));
        }
        return new GraphResponse(request, null, null);
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : graphObject) + "}";
    }
}
