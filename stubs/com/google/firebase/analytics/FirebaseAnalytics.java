package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which is not served here. It sends nothing: it keeps the events
 * it is given, in order, so that they can be read back.
 */
public final class FirebaseAnalytics {

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private final List<Event> events = new ArrayList<>();

    /**
     * Ignores context, so null works here; the real getInstance needs a non-null Context.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
    }

    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
