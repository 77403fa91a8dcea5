/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook): the JSON object a Graph request
 * answered with, or its error.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Reads one HTTP answer: an "error" member makes the error, any other JSON object the result. */
    static GraphResponse fromBody(int statusCode, String body) {
        Object value;
        try {
            value = body == null || body.isEmpty() ? null : new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject error = object.optJSONObject("error");
            if (error != null) return new GraphResponse(null, new FacebookRequestError(error));
            return new GraphResponse(object, null);
        }
        if (statusCode >= 400) {
            return new GraphResponse(null, new FacebookRequestError(new FacebookException("HTTP " + statusCode)));
        }
        return new GraphResponse(null, null);
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
