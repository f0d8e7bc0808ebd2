/*
 * Declares one no-argument hook, onComplete, that implementers supply for notification.
 */
package com.lansatix.sdk;

public interface Callback {
    void onComplete();
}
