/*
 * Lets DecisionReporter start each install referrer lookup and, after the callback, read its
 * result as JSON.
 */
package com.lansatix.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * An install referrer source. start calls the callback once, when its result is in.
 */
interface ReferrerProvider {
    @NonNull
    ReferrerProvider start(@NonNull Context context, @NonNull Callback callback);

    JSONObject toJson();
}
