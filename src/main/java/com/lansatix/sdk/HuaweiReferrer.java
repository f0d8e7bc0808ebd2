/*
 * Asks the Huawei HMS install referrer service for this install's referrer data and exposes it as
 * JSON, with the same flow as the Google Play variant. start stores the callback and opens an
 * asynchronous connection. Setup code 0 leads to readReferrerDetails; any other code records
 * status 9. Each path ends the connection, then fires the callback. There is no instant-app flag,
 * and status uses bare integers rather than named constants.
 */
package com.lansatix.sdk;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class HuaweiReferrer implements ReferrerProvider {
    private InstallReferrerClient client;
    private Callback callback;
    private String referrerUrl = "";
    private long clickTimestamp = 0;
    private long installTimestamp = 0;
    /**
     * The literal 1 is what toJson reports if it runs before setup finishes.
     */
    private int status = 1;
    
    /**
     * Copies URL and timestamps from the client. Both RemoteException and IOException set status
     * to 9 and keep the earlier field values, then the connection is ended.
     */
    static void readReferrerDetails(final HuaweiReferrer referrer) {
        try {
            ReferrerDetails response = referrer.client.getInstallReferrer();
            referrer.referrerUrl = response.getInstallReferrer();
            referrer.clickTimestamp = response.getReferrerClickTimestampSeconds();
            referrer.installTimestamp = response.getInstallBeginTimestampSeconds();
            referrer.client.endConnection();
        } catch (RemoteException|IOException e) {
            referrer.status = 9;
            referrer.client.endConnection();
        }

        referrer.callback.onComplete();
    }
    public @NonNull ReferrerProvider start(@NonNull Context context, @NonNull Callback callback) {
        this.callback = callback;
        client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int code) {
                // Only code 0 survives; the default branch overwrites any other code with 9, so
                // for example a code of 2 is reported as 9.
                status = code;
                switch (code) {
                    case 0:
                        HuaweiReferrer.readReferrerDetails(HuaweiReferrer.this);
                        break;
                    default:
                        status = 9;
                        client.endConnection();
                        callback.onComplete();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() { }
        });
        return this;
    }

    @Override
    public JSONObject toJson() {
        // Same JSON layout as the Google Play variant minus the instant flag; a JSONException
        // returns the partial object.
        final JSONObject referrerInfo = new JSONObject();
        try {
            referrerInfo.put(StringTable.referrerKey, referrerUrl);
            referrerInfo.put(StringTable.clickTimestampKey, clickTimestamp);
            referrerInfo.put(StringTable.installTimestampKey, installTimestamp);
            referrerInfo.put(StringTable.statusKey, status);
        } catch (JSONException e) {
        }
        return referrerInfo;
    }
}
