/*
 * Holds the SDK's remote configuration and session state in static fields shared by every caller.
 * loadConfig parses a server response, or the copy cached in shared preferences when the response
 * is an empty object, through applyConfig. applyConfig decodes the "pc" payload into per-product
 * counts and the list of names allowed in active mode, and sets noStart to 1 on failure. connect
 * fetches the session id, postback URL and optional data token. setStatus selects a product and
 * mode, after which getCurrentValue reads counts from that product's slice, so it returns 0 until
 * setStatus has succeeded once.
 */
package com.lansatix.sdk;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatix.sdk.Draco.DecisionMode;
import com.lansatix.sdk.Draco.Product;
import com.lansatix.sdk.encoding.ApiLevel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RemoteConfig {
    public static final int baseLevel = 0;
    private static Product currentDecision;
    private static DecisionMode currentMode;
    private static JSONObject currentValues = new JSONObject();
    /**
     * Keyed by product name, each entry mapping a key to its count; built by applyConfig
     * regrouping the decoded "sl" object.
     */
    private static JSONObject sliceCounts = new JSONObject();
    private static JSONArray activeNames = null;
    /**
     * 0 means the last config applied without failure; 1 is set on every failure path; any other
     * value comes straight from the "nostart" key.
     */
    private static int noStart = 0;
    private static String sessionId = "";
    private static String postbackUrl = "";
    private static String dataToken = "";
    private static JSONObject extraData = null;
    private static DecisionListener listener = null;

    /**
     * noStart is set from "nostart" first so that a later failure can override it to 1. Only a
     * payload with both "pc" and "pcv" and an "sl" object replaces sliceCounts.
     */
    private static void applyConfig(@NonNull JSONObject json) throws JSONException {
        if (json.has("nostart")) {
            noStart = json.getInt("nostart");
        } else {
            noStart = baseLevel;
        }
        if (json.has("pc") && json.has("pcv")) {
            // The Base64 text becomes bytes, then a string in the platform charset, then goes with
            // the client id to ApiLevel.decode, whose output must parse as JSON.
            byte[] buffer = Base64.decode(json.getString("pc"), Base64.DEFAULT);
            JSONObject newObject = new JSONObject(ApiLevel.decode(new String(buffer), Draco.getClientId()));
            if (newObject.has("sl")) {
                JSONObject countObj = newObject.getJSONObject("sl");
                Iterator<?> keys = countObj.keys();
                JSONObject newCountObj = new JSONObject();
                // Inverts the nesting: "sl" maps each key to per-product counts, and the loop
                // regroups them by product, so {"k":{"P":3}} becomes {"P":{"k":3}}, matching the
                // product-then-key lookup in getCount.
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        JSONObject productCounts = countObj.getJSONObject(key);
                        Iterator<?> slicekeys = productCounts.keys();
                        while (slicekeys.hasNext()) {
                            String slicekey = (String) slicekeys.next();
                            // A product's entry is created on first sight so counts from several
                            // outer keys accumulate under it.
                            if (!newCountObj.has(slicekey)) {
                                newCountObj.put(slicekey, new JSONObject());
                            }
                            newCountObj.getJSONObject(slicekey).put(key, productCounts.getInt(slicekey));
                        }
                    } catch (Exception e) {
                        // One malformed entry abandons the rebuild for every key, not just that
                        // one: the config is not applied and the previous counts stay.
                        newCountObj = null;
                        break;
                    }
                }
                if (newCountObj == null) {
                    noStart = 1;
                    return;
                }
                sliceCounts = newCountObj;
                // activeNames is replaced only when "am" is present, so a config without it keeps
                // the previous list; "am" holds the array as a JSON string that is parsed a second
                // time here.
                if (newObject.has("am")) {
                    String names = newObject.getString("am");
                    activeNames = new JSONArray(names);
                }
            } else {
                // Without "sl" the decoded payload is ignored and the old counts remain.
                noStart = 1;
            }
        } else {
            noStart = 1;
        }
    }

    /**
     * Any parse or decode exception, including one from the cached copy, ends in noStart 1;
     * otherwise noStart keeps whatever applyConfig set.
     */
    static void loadConfig(@Nullable String jsonBody) {
        if (jsonBody == null || jsonBody.equals("")) {
            noStart = 1;
        } else {
            try {
                JSONObject json = new JSONObject(jsonBody);
                // An empty object means no new config was sent, so the last stored one is
                // reapplied and is not written back.
                if (json.length() > 0) {
                    applyConfig(json);
                    // Only a result of noStart 0 is cached; a "nostart" of 2, for example, still
                    // applies the counts but is not saved.
                    if (noStart == 0) {
                        Draco.getContext().getSharedPreferences(Draco.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("rc", json.toString()).apply();
                        Draco.getContext().getSharedPreferences(Draco.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("pcv", json.getString("pcv")).apply();
                    }
                } else {
                    String cached = Draco.getContext().getSharedPreferences(Draco.PREFS_NAME, Context.MODE_PRIVATE).getString("rc", null);
                    applyConfig(new JSONObject(cached));

                }
            } catch (Exception e) {
                noStart = 1;
            }
        }
    }

    /**
     * Returns 0 when the product has no slice, the key is absent or its value is not an int.
     */
    static int getCount(@NonNull Product product, @NonNull String key) {
        if (sliceCounts.has(product.name())) {
            try {
                JSONObject newObject = sliceCounts.getJSONObject(product.name());
                if (newObject.has(key))
                    return newObject.getInt(key);
            } catch (JSONException ignored) {
            }
        }
        return 0;
    }

    @NonNull
    static DracoInfo connect(String connectUrl) {
        // Starts from a connection-failure result and switches to OK only when the body parses and
        // has both "sid" and "postback"; any exception, including one from the request, leaves the
        // failure result.
        DracoInfo dracoInfo = new DracoInfo(DracoInfo.ERROR_CODE_CONNECTION_FAIL, "Unable to connect to the server");
        try {
            String jsonString = HttpRequester.getInstance().fetchBody(connectUrl);
            if (jsonString != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("sid") && jsonObject.has("postback")) {
                    sessionId = jsonObject.getString("sid");
                    postbackUrl = jsonObject.getString("postback");
                    // A response without "datatoken" keeps the token from an earlier connect.
                    if (jsonObject.has("datatoken")) {
                        dataToken = jsonObject.getString("datatoken");
                    }
                    dracoInfo = new DracoInfo(DracoInfo.STATUS_CODE_OK, "Ok");
                }
            }
        } catch (Exception ignored) {
        }
        return dracoInfo;
    }

    static boolean hasDecision(Product product) {
        return sliceCounts.has(product.name());
    }

    /**
     * Switching to active mode needs the product's name in activeNames; if it is absent, the call
     * returns false with neither mode nor product changed.
     */
    static boolean setStatus(@NonNull Product decision, @NonNull DecisionMode mode) {
        if (currentMode != mode) {
            if (mode == DecisionMode.active) {
                JSONArray activeNamesLocal = activeNames;
                String stringval =  decision.name();
                boolean isActive = false;
                if (activeNamesLocal != null) {
                    for (int i = 0; i < activeNamesLocal.length(); i++) {
                        try {
                            if (stringval.equals(activeNamesLocal.getString(i))) {
                                isActive = true;
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (!isActive) {
                    return false;
                }
            }
            // The mode is stored before the product check below, so a false return from that check
            // still leaves the new mode in place.
            currentMode = mode;
        }
        // Calling again with the current product returns true without rereading sliceCounts, so
        // currentValues keeps the slice taken when that product was selected, even after a reload.
        if (currentDecision != decision) {
            if (sliceCounts.has(decision.name())) {
                try {
                    currentValues = sliceCounts.getJSONObject(decision.name());
                    currentDecision = decision;
                    return true;
                } catch (JSONException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A missing or non-integer key yields 0.
     */
    static int getCurrentValue(@NonNull String key) {
        int ret = 0;
        try {
            ret = currentValues.getInt(key);
        } catch (JSONException ignored) {
        }
        return ret;
    }

    @NonNull
    static String getDataToken() {
        return dataToken;
    }

    @Nullable
    static JSONObject getExtraData() {
        return extraData;
    }

    static void setExtraData(@Nullable JSONObject extraData) {
        RemoteConfig.extraData = extraData;
    }

    @NonNull
    static String getPostbackUrl() {
        return postbackUrl;
    }

    @Nullable
    static DecisionListener getListener() {
        return listener;
    }

    static void setListener(@Nullable DecisionListener listener) {
        RemoteConfig.listener = listener;
    }

    static int getNoStart() {
        return noStart;
    }

    @NonNull
    static Product getCurrentDecision() {
        return currentDecision;
    }

    @NonNull
    static DecisionMode getCurrentMode() {
        return currentMode;
    }

    @NonNull
    static String getSessionId() {
        return sessionId;
    }
}
