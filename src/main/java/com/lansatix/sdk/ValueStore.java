package com.lansatix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects reported values into three JSON buckets until flush. The cache map is separate, and
 * flush never clears it.
 */
final class ValueStore {
    private static HashMap cache = new HashMap();
    private static JSONObject values = new JSONObject();
    private static JSONObject errors = new JSONObject();
    private static JSONObject disabled = new JSONObject();

    static @Nullable
    Object get(@NonNull String key) {
        return cache.get(key);
    }

    /**
     * The buckets are replaced in finally, so they are emptied even if building the result fails.
     * The returned object holds the old buckets.
     */
    static JSONObject flush() {
        JSONObject json = new JSONObject();
        try {
            json.put("values", values);
            json.put("errors", errors);
            json.put("disabled", disabled);
        } catch (JSONException ignored) {
        } finally {
            values = new JSONObject();
            errors = new JSONObject();
            disabled = new JSONObject();
        }
        return json;
    }

    static void put(@NonNull String key, @NonNull Object value) {
            cache.put(key, value);
    }

    /**
     * Category 1 goes to values, 0 to errors, and anything else to disabled. Null is stored as the
     * string "null" because JSONObject.put with null removes the key, and a NaN or infinite number
     * as its text because JSONObject.put refuses it.
     */
    static void putCategory(@NonNull String key, Object value, int category) {
        try {
            if (value == null)
                value = "null";
            if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue()))
                value = String.valueOf(value);
            ((category == 1) ? values : (category == 0) ? errors : disabled).put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
