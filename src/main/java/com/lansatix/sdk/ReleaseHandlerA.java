/*
 * Callback that counts one finished task down in PendingTaskCounter.
 */
package com.lansatix.sdk;

final class ReleaseHandlerA implements Callback {
    @Override
    public void onComplete() {
        PendingTaskCounter.onTaskFinished();
    }
}
