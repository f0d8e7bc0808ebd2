package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which is not served here. Defaults, fetched and activated
 * values are kept in the app's own preferences, so every part of the app reads the same ones.
 * Fetched values count only once activateFetched() has run. What a fetch brings is what the
 * server side holds, which only a test or a run sets, with setServerValues.
 */
public class FirebaseRemoteConfig {

    private static final String PREFS = "firebase_remote_config";
    private static final String DEFAULT = "default.";
    private static final String FETCHED = "fetched.";
    private static final String ACTIVE = "active.";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> serverValues = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        // Works with no FirebaseApp set up, unlike the real getInstance, which throws
        // IllegalStateException when the default app is not initialized.
        return instance;
    }

    /** The server side: what the next fetch brings. */
    public static synchronized void setServerValues(Map<String, ?> values) {
        serverValues.clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            serverValues.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void replace(SharedPreferences.Editor editor, String prefix, Map<String, ?> values) {
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            editor.putString(prefix + entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public void setDefaults(Map<String, Object> defaults) {
        SharedPreferences.Editor editor = prefs().edit();
        replace(editor, DEFAULT, defaults);
        editor.commit();
    }

    /** Brings the server side's values; the interval is not kept, every fetch asks. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Map<String, String> values;
        synchronized (FirebaseRemoteConfig.class) {
            values = new HashMap<>(serverValues);
        }
        SharedPreferences.Editor editor = prefs().edit();
        replace(editor, FETCHED, values);
        editor.putBoolean("has_fetched", true);
        editor.commit();
        // Hands back a finished task, so its listeners run at once; the real fetch completes later
        // over the network and can fail or be throttled.
        return Tasks.forResult(null);
    }

    /** Makes the last fetch's values the active ones; false when there was none to activate. */
    public boolean activateFetched() {
        SharedPreferences prefs = prefs();
        if (!prefs.getBoolean("has_fetched", false)) {
            return false;
        }
        Map<String, Object> fetched = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(FETCHED)) {
                fetched.put(entry.getKey().substring(FETCHED.length()), entry.getValue());
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        replace(editor, ACTIVE, fetched);
        replace(editor, FETCHED, new HashMap<String, Object>());
        editor.putBoolean("has_fetched", false);
        editor.commit();
        return true;
    }

    public String getString(String key) {
        SharedPreferences prefs = prefs();
        return prefs.getString(ACTIVE + key, prefs.getString(DEFAULT + key, ""));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)true|1|t|yes|y|on");
    }
}
