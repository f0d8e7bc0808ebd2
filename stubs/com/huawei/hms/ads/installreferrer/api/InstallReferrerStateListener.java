/*
 * The stub client never calls the disconnect callback.
 */
package com.huawei.hms.ads.installreferrer.api;

/**
 * Part of the stand-in for Huawei's install referrer client (see InstallReferrerClient).
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
