/*
 * Wraps a view's touch listener so that each press can record a touch sample and start a decision
 * for the given product and mode. The prior listener is looked up once, by reflection when needed,
 * kept in a weak map, and still receives every event. restoreTouchListener puts that prior
 * listener back and forgets the view. decide routes to the same public calls a caller would make,
 * so the kill switch, status checks and listener callbacks behave the same way.
 */
package com.lansatix.sdk;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts a listener on a view that records each press, as its product samples the touch, and starts a
 * decision through the product's own public call, and still hands every touch to the view's own
 * touch listener, which restoreTouchListener gives back.
 */
final class TouchTracker {
    /**
     * Weak keys let a hooked view be collected even without restoreTouchListener. The value is the
     * listener the view had before its first hook, possibly null.
     */
    private static final Map<View, View.OnTouchListener> ownListeners = new WeakHashMap<>();

    private TouchTracker() {
    }

    static void hookTouchListener(@NonNull View view,
                                  @NonNull final Draco.Product product,
                                  @NonNull final Draco.DecisionMode mode,
                                  @Nullable final JSONObject extra,
                                  @Nullable final DecisionListener listener) {
        // Hooking a view twice keeps the listener it had before the first hook.
        final View.OnTouchListener ownListener = ownListeners.containsKey(view)
                ? ownListeners.get(view) : getTouchListener(view);
        // Stored even when null, so containsKey marks the view as hooked and a restore can put
        // back the absence of a listener.
        ownListeners.put(view, ownListener);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN comes only from the first finger, so one press records and decides
                // once, however many move events follow.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // isExcludedFor can drop the touch sample for a product; the decision below
                    // starts anyway.
                    if (!ServiceCache.isExcludedFor(product, StringTable.textT)) {
                        recordTouch(event);
                    }
                    decide(product, mode, extra, listener);
                }
                // Returns whatever the prior listener returns, so whether the event is consumed
                // stays the same. With no prior listener it returns false and leaves the event to
                // the view.
                return ownListener != null && ownListener.onTouch(v, event);
            }
        });
    }

    /**
     * Does nothing for a view that was never hooked. Removing the entry means a later hook reads
     * the view's listener afresh.
     */
    static void restoreTouchListener(@NonNull View view) {
        if (ownListeners.containsKey(view)) {
            view.setOnTouchListener(ownListeners.remove(view));
        }
    }

    /** The same kill and status checks, and listener answers, as the product's public call. */
    private static void decide(Draco.Product product, Draco.DecisionMode mode,
                               @Nullable JSONObject extra, @Nullable DecisionListener listener) {
        // Any mode other than active takes the plain decision call.
        boolean active = mode == Draco.DecisionMode.active;
        switch (product) {
            case ads:
                if (active) {
                    Draco.Ads.activeDecision(extra, (ActiveDecisionListener) listener);
                } else {
                    Draco.Ads.decision(extra, listener);
                }
                break;
            case mkt:
                if (active) {
                    Draco.Mkt.activeDecision(extra, (ActiveDecisionListener) listener);
                } else {
                    Draco.Mkt.decision(extra, listener);
                }
                break;
            // Every product other than ads and mkt goes through App.
            default:
                if (active) {
                    Draco.App.activeDecision(extra, (ActiveDecisionListener) listener);
                } else {
                    Draco.App.decision(extra, listener);
                }
        }
    }

    private static void recordTouch(MotionEvent event) {
        try {
            // Raw screen coordinates, pressure and event time in uptime milliseconds, stored with
            // unique false like any value that may change.
            ServiceCache.storeValue(StringTable.textT, new JSONObject()
                    .put("x", event.getRawX())
                    .put("y", event.getRawY())
                    .put("p", event.getPressure())
                    .put("t", event.getEventTime()), false);
        } catch (JSONException e) {
            // A JSON failure is recorded as an error category under the same key, as
            // DecisionReporter.collect does.
            ValueStore.putCategory(StringTable.textT, ServiceCache.ResultCode.error.name(), 0);
        }
    }

    /**
     * View has no getter for its touch listener; it is read from the view's listener info.
     */
    @Nullable
    private static View.OnTouchListener getTouchListener(View view) {
        try {
            // Reads fields of View by name. A missing field or refused access raises a
            // ReflectiveOperationException, which gives null, and the hook treats that as no prior
            // listener.
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            // A view with no listener info has no touch listener to keep.
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField("mOnTouchListener");
            listenerField.setAccessible(true);
            return (View.OnTouchListener) listenerField.get(info);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
