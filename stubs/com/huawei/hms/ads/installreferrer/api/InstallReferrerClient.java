/*
 * newBuilder ignores its Context, and getInstallReferrer always throws RemoteException, unlike the
 * real client, which returns the details once connected.
 */
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Stand-in for Huawei's install referrer client: the store's referrer service is not on this
 * machine, so setup reports SERVICE_UNAVAILABLE and no referrer can be read.
 */
public class InstallReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 1;

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException, IOException {
        throw new RemoteException("Install referrer service not connected");
    }

    public void endConnection() {
    }
}
