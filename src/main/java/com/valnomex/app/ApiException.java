/*
 * Exception for a failed API call that carries the numeric status and the JSON error body. Its
 * message is taken from the body, and getCode returns the body's "error" field.
 */
package com.valnomex.app;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ApiException extends Exception {
    private final JSONObject body;
    private final int status;

    public ApiException(int status, JSONObject body) {
        super(messageOf(status, body));
        this.status = status;
        this.body = body;
    }

    public final String getCode() {
        // optString returns an empty string when "error" is absent.
        return this.body.optString("error");
    }

    public final int getStatus() {
        return this.status;
    }

    public final JSONObject getBody() {
        return this.body;
    }

    // Prefers the body's "message", then its "error", then a generic text with the status.
    private static final String messageOf(int status, JSONObject body) {
        String message = body.optString("message");
        if (StringsKt.isBlank(message)) {
            // For example, status 404 with an empty body gives "Error 404", and a blank message
            // with error "x" gives "x".
            message = body.optString("error", "Error ".concat(String.valueOf(status)));
        }
        return message;
    }
}
