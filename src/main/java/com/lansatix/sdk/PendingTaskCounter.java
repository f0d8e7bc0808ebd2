/*
 * Shared static state that counts outstanding tasks down and fires onAllDone when the count
 * reaches zero.
 */
package com.lansatix.sdk;

import java.util.concurrent.atomic.AtomicInteger;

public class PendingTaskCounter {
    static ReferrerProvider primaryProvider;
    static ReferrerProvider fallbackProvider;
    static Callback onAllDone;
    static final AtomicInteger pendingCount = new AtomicInteger();

    /**
     * decrementAndGet is atomic, so with pendingCount at 2 only the second call sees 0 and fires
     * onAllDone. onAllDone must be set before that call.
     */
    static void onTaskFinished() {
        if (pendingCount.decrementAndGet() == 0) {
            onAllDone.onComplete();
        }
    }
}
