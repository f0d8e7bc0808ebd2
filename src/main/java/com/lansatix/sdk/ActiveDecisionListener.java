/*
 * Adds to the decision callbacks a hook that receives an active decision's payload before it is
 * posted. Both forms do nothing by default.
 */
package com.lansatix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * An active decision also hands over its payload, before it is posted: combined in one string
 * when a subclass declares the two-argument form, otherwise in its parts (see
 * Draco.reportDecision).
 */
public class ActiveDecisionListener extends DecisionListener {
    /**
     * Draco.reportDecision picks which form runs, so a subclass needs to override only the form it
     * wants.
     */
    public void onActiveDecision(@NonNull String data, @Nullable JSONObject extra) {
     // Combined payload
    }
    public void onActiveDecision(@NonNull String sessionId, @NonNull String dataToken,
                                 @NonNull String payload, @Nullable JSONObject extra) {
     // Payload in parts
    }
}
