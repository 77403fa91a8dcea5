/*
 * Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): the "error" object of a
 * Graph answer, or a request that failed before an answer came.
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(JSONObject error) {
        this.errorMessage = error.optString("message", null);
    }

    FacebookRequestError(Exception exception) {
        this.errorMessage = exception.getMessage() != null ? exception.getMessage() : exception.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
