/*
 * Carries the SDK's HTTP traffic through one private request method: JSON POSTs under serverUrl,
 * GETs with query parameters, file downloads and analytics reports all end there. The shared
 * static state is the server root and the header map, which request applies to every connection
 * when it is non-null. Results come back as an HttpResult rather than as exceptions. An I/O
 * failure gives code -1 with the exception text, and only a 200 carries data.
 */
package com.welronia.captcha.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    // The captcha server's root URL; every request of the SDK goes below it.
    public static String serverUrl = "https://static.captcha-sdk.example/";
    /**
     * Headers added to every request, with null meaning none; the tests show init filling it
     * (User-Agent, x-client-id, x-captcha-id, x-internal-versions) and release setting it back to
     * null.
     */
    public static Map<String, String> requestHeaders;

    /**
     * body stays null unless code is 200 and no file was given; in that case it is the response
     * text decoded as UTF-8.
     */
    public static class HttpResult {
        public int code;
        public String message;
        public Object body;
    }

    public static HttpResult httpPost(String path, JSONObject json) {
        // path is appended to serverUrl as given, so "analytics/collect" under a root ending in
        // "/" becomes that root plus "analytics/collect".
        return request("POST", serverUrl + path, json.toString(), null);
    }

    /**
     * url is a full address, not a path under serverUrl; each map entry is added as an encoded
     * query parameter, and params must not be null.
     */
    public static HttpResult httpGet(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return request("GET", builder.build().toString(), null, null);
    }

    public static boolean downloadFile(String url, File file) {
        // Success means exactly code 200; any other code, including -1 for an I/O failure, returns
        // false.
        return request("GET", url, null, file).code == 200;
    }

    public static void reportAnalytics(Context context, String scene, String msg, String level) {
        // Starts from the device description and adds scene, msg and level; the server's answer is
        // ignored.
        JSONObject json = QPUtils.getDeviceInfos(context);
        try {
            json.put("scene", scene);
            json.put("msg", msg);
            json.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpPost("analytics/collect", json);
    }

    // Sends one request; a 200 body is read whole, then goes to the file when one is given, else into the result.
    private static HttpResult request(String method, String url, String body, File file) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Connecting and reading each wait at most 15 seconds, so an unresponsive server ends
            // in code -1 instead of blocking the calling thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Map<String, String> headers = requestHeaders;
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the shared headers, so it replaces any Content-Type those
                // headers carried.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            result.code = connection.getResponseCode();
            result.message = connection.getResponseMessage();
            if (result.code == 200) {
                // The whole response is read into memory before the file is opened, so a
                // connection that drops mid-read throws before an existing file is touched.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    QPUtils.copyStream(in, data);
                }
                if (file != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        data.writeTo(out);
                    }
                } else {
                    result.body = data.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            result.code = -1;
            result.message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
