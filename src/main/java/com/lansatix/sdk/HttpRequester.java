/*
 * Blocking HTTP for the SDK through one shared instance. open makes a connection with the method
 * and both timeouts set. fetchBody runs a GET and returns the body as UTF-8 text or throws;
 * sendRequest writes a JSON body and turns every outcome into a boolean.
 */
package com.lansatix.sdk;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP for the SDK. fetchBody throws on a failure or a status other than 2xx; sendRequest
 * tells whether the server took the body.
 */
final class HttpRequester {
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final HttpRequester instance = new HttpRequester();

    enum Method {
        GET,
        POST
    }

    static HttpRequester getInstance() {
        return instance;
    }

    @NonNull
    String fetchBody(@NonNull String url) throws IOException {
        HttpURLConnection connection = open(url, Method.GET);
        try {
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, while 304
            // gives 3 and 404 gives 4, and both throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            return read(connection.getInputStream());
        } finally {
            // In finally, so the connection is released on the throw and on the return path alike;
            // read has already drained the stream by then.
            connection.disconnect();
        }
    }

    /**
     * Any IOException, from opening, writing or reading the status, becomes false, so callers
     * handle no exceptions. The body is always sent as UTF-8 JSON.
     */
    boolean sendRequest(@NonNull String url, @NonNull Method method, @NonNull String body) {
        try {
            HttpURLConnection connection = open(url, method);
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection open(String url, Method method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered first and decoded as UTF-8 only at the end, so a multi-byte
            // character split across two 4096-byte reads stays whole.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
