/*
 * Builds the request URL from the server base and the command number, adding an encoded query
 * string for get. It sends the request with HttpURLConnection and parses the whole reply body as
 * one JSON object. get and postJson both end in send. Any exception on the way, from encoding to
 * an error status or an unparsable reply, is turned by failure into a JSON object with code
 * NO_REPLY, so callers check the code and never catch.
 */
package com.q1.sdk.http;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a command to the account and pay server at AppInfo.getServerUrl() + "api/" + command number and
 * waits for its JSON reply. A request that fails yields code ResponseParser.NO_REPLY instead of throwing.
 */
public final class HttpExecutor {

    private HttpExecutor() {
    }

    public static JSONObject get(int cmd, Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values are URL-encoded but keys are not. For example {"name": "a b"} gives
                // "?name=a+b", and further entries are joined with "&" in the map's iteration
                // order.
                query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            return failure(e);
        }
        return send(cmd, query.toString(), null);
    }

    public static JSONObject postJson(int cmd, Map<String, Object> params) {
        // The parameters go as a JSON body and the query stays empty.
        return send(cmd, "", new JSONObject(params).toString());
    }

    private static JSONObject send(int cmd, String query, String body) {
        String base = AppInfo.getServerUrl();
        try {
            // The slash check means a base of "host/svc" and one of "host/svc/" both give
            // "host/svc/api/41" for command 41.
            URL url = new URL(base + (base.endsWith("/") ? "" : "/") + "api/" + cmd + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Without a body the connection keeps its default GET method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws here for an error status such as 404, so that case ends in
            // failure rather than a parsed body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return failure(e);
        }
    }

    private static JSONObject failure(Exception e) {
        Logger.warn("request failed: " + e);
        JSONObject json = new JSONObject();
        try {
            // String.valueOf turns a null exception message into the text "null", so the message
            // field is always present.
            json.put("code", ResponseParser.NO_REPLY).put("message", String.valueOf(e.getMessage()));
        } catch (Exception ignored) {
            // put only throws for non-finite numbers
        }
        return json;
    }
}
