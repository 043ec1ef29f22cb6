/*
 * Makes a blocking HTTP GET on the calling thread and reads the whole body into memory as UTF-8
 * text. Any IOException is logged and returned as null, so callers must check for null instead of
 * catching.
 */
package com.alrano.util.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {

    /**
     * Returns the response body as UTF-8 text, or null when the request fails.
     */
    public static String doGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for HTTP error statuses, so a 4xx or 5xx body is never read
            // and the method returns null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.e("HttpClient", "doGet failed: " + url, e);
            return null;
        } finally {
            // connection is null only when opening failed, for example on a malformed URL, which
            // is itself an IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
