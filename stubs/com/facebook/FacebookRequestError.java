/*
 * Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): the "error" object of a
 * Graph answer, or a request that failed before an answer came.
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    private final Exception exception;

    FacebookRequestError(int requestStatusCode, JSONObject error) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = error.optInt("code", -1);
        this.errorType = error.optString("type", null);
        this.errorMessage = error.optString("message", null);
        this.exception = null;
    }

    FacebookRequestError(Exception exception) {
        this.requestStatusCode = -1;
        this.errorCode = -1;
        this.errorType = null;
        this.errorMessage = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        this.exception = exception;
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(errorMessage, exception);
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
