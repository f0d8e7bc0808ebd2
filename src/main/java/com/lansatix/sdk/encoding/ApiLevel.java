/*
 * Holds the device's API level, read once when the class loads, with helpers that turn JSON into
 * Base64 and text into URL-encoded form for the SDK's requests.
 */
package com.lansatix.sdk.encoding;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The device's API level, and the encodings the SDK's requests use.
 */
public final class ApiLevel {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;

    private ApiLevel() {
    }

    /**
     * Gives the text back as it is: this build has no decoder for the SDK's own texts.
     */
    public static String decode(String text, String key) {
        return text;
    }

    /**
     * The Base64 of the JSON, on one line.
     */
    public static String encode(JSONObject json) {
        // For example, {"a":1} becomes eyJhIjoxfQ==.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The text, URL-encoded as UTF-8.
     */
    public static String encode(String text) {
        try {
            // UTF-8 is always available on Java, so the checked exception cannot occur and is
            // rethrown as an AssertionError.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
