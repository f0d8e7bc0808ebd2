/*
 * Base callbacks for one decision's life: its start, its successful send and its failure. Each is
 * empty, so a caller overrides only the ones it needs.
 */
package com.lansatix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A decision's callbacks, each with the extra data the decision was started with. onDecisionStart
 * runs on the caller's thread; the others may run on the worker thread.
 */
public class DecisionListener {
    public void onDecisionStart(@Nullable JSONObject extra) {
     // Decision started
    }
    public void onDecisionEnd(@Nullable JSONObject extra) {
     // Decision sent
    }
    public void onDecisionError(@NonNull DracoInfo info, @Nullable JSONObject extra) {
     // Decision failed
    }
}
