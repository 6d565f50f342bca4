/*
 * Holds a response's status, unread body stream and headers, fixed at construction.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Stand-in for the AuthProxy plug-in's response: status, body and headers (name to value).
 */
public class RequestResponse {

    private final int status;
    private final InputStream inputStream;
    private final JSONObject responseHeaders;

    RequestResponse(int status, InputStream inputStream, JSONObject responseHeaders) {
        this.status = status;
        this.inputStream = inputStream;
        this.responseHeaders = responseHeaders;
    }

    public int getStatus() {
        return status;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public JSONObject getResponseHeaders() {
        return responseHeaders;
    }
}
