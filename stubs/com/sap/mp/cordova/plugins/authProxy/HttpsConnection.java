/*
 * Sends the described request with HttpURLConnection and wraps its status, body stream and headers
 * in a RequestResponse; any I/O or JSON failure becomes an AuthProxyException.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AuthProxy plug-in's HTTP client, which no registry serves: the request goes
 * out through java.net.HttpURLConnection as described, with no sign-in.
 */
public class HttpsConnection {

    public static RequestResponse getResponse(RequestInfo requestInfo) throws AuthProxyException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestInfo.url).openConnection();
            connection.setRequestMethod(requestInfo.method);
            connection.setUseCaches(requestInfo.useCache);
            if (requestInfo.headers != null) {
                Iterator<String> names = requestInfo.headers.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    connection.setRequestProperty(name, requestInfo.headers.getString(name));
                }
            }
            if (requestInfo.requestBody != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(requestInfo.requestBody.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            JSONObject responseHeaders = new JSONObject();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            return new RequestResponse(status, in, responseHeaders);
        } catch (IOException | JSONException e) {
            throw new AuthProxyException("request to " + requestInfo.url + " failed: " + e, e);
        }
    }
}
