package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONObject;

/**
 * Stand-in for the AuthProxy plug-in's request description, which no registry serves: what
 * HttpsConnection sends.
 */
public class RequestInfo {

    String method;
    String url;
    String requestBody;
    boolean useCache;
    JSONObject headers;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    /**
     * This stand-in never signs in, so challenges are never handled whatever is set.
     */
    public void setHandleChallenges(boolean handleChallenges) {
    }
}
