/*
 * Wraps a JSON string with its HMAC-SHA256 under the key supplied at construction, producing a
 * signed envelope the server can check.
 */
package com.lansatix.sdk.encoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a payload with HMAC-SHA256 under a key (the session id), so that the server can check it:
 * {"data": the JSON as given, "hmac": the signature in lower-case hex}.
 */
public final class PayloadSigner {
    private final String key;

    public PayloadSigner(String key) {
        this.key = key;
    }

    public String sign(String json) throws JSONException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes are the MAC key, and the JSON's UTF-8 bytes are what is
            // signed.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lower-case hex digits, so the 32-byte MAC gives 64
                // characters; a byte of -1 prints as ff.
                hex.append(String.format("%02x", b));
            }
            // data holds the JSON as a string, so it arrives escaped inside the outer object, and
            // the signature covers exactly those characters.
            return new JSONObject().put("data", json).put("hmac", hex.toString()).toString();
        } catch (GeneralSecurityException e) {
            // Algorithm or key failures surface as JSONException, so callers handle a single
            // exception type.
            throw new JSONException("Could not sign: " + e);
        }
    }
}
