/*
 * Asks the Google Play Install Referrer service for this install's referrer data once and exposes
 * the result as JSON. start stores the callback, builds a client and opens an asynchronous
 * connection. The setup listener either reads the details through readReferrerDetails or records
 * an error status. In both branches the connection is ended before the stored callback is
 * notified. toJson only reads the fields, so a call before setup finishes returns the defaults
 * declared below.
 */
package com.lansatix.sdk;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONException;
import org.json.JSONObject;

final class GooglePlayReferrer implements ReferrerProvider {
    private InstallReferrerClient client;
    private Callback callback;
    private String referrerUrl = "";
    private long clickTimestamp = 0;
    private long installTimestamp = 0;
    private boolean googlePlayInstant = false;
    /**
     * Starts as SERVICE_UNAVAILABLE, so toJson reports that code until the setup listener
     * overwrites it.
     */
    private int status = InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE;

    /**
     * Static helper run from the setup listener once the connection is OK; it copies the referrer
     * fields from the live client. A RemoteException leaves the fields at their previous values
     * and only changes status, so a failed read still yields a complete JSON object.
     */
    static void readReferrerDetails(final GooglePlayReferrer referrer) {
        try {
            ReferrerDetails response = referrer.client.getInstallReferrer();
            referrer.referrerUrl = response.getInstallReferrer();
            // Referrer click timestamp in seconds
            referrer.clickTimestamp = response.getReferrerClickTimestampSeconds();
            // Install begin timestamp in seconds
            referrer.installTimestamp = response.getInstallBeginTimestampSeconds();
            // True if app has been installed through Google Play Instant
            referrer.googlePlayInstant = response.getGooglePlayInstantParam();
            referrer.client.endConnection();
        } catch (RemoteException e) {
            referrer.status = InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR;
            referrer.client.endConnection();
        }
        // Reached after either branch has ended the connection, so the callback sees the final
        // fields and status.
        referrer.callback.onComplete();
    }

    /**
     * The callback must be stored before startConnection, because the listener reads this.callback
     * (through readReferrerDetails) and may run at any point after the connection starts; returns
     * this so the caller can keep the provider for toJson.
     */
    public @NonNull ReferrerProvider start(@NonNull Context context, @NonNull Callback callback) {
        this.callback = callback;
        client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int code) {
                // The raw setup code is kept only when it is OK; every other branch replaces it.
                status = code;
                switch (code) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        readReferrerDetails(GooglePlayReferrer.this);
                        break;
                    // Any code other than OK, listed or not, is folded into DEVELOPER_ERROR, so
                    // for example FEATURE_NOT_SUPPORTED is reported as DEVELOPER_ERROR and the raw
                    // code is lost.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    default:
                        status = InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR;
                        client.endConnection();
                        callback.onComplete();
                }
            }

            // Disconnects are ignored and nothing reconnects, so the callback depends solely on
            // the setup result.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
        return this;
    }

    @Override
    public JSONObject toJson() {
        // A JSONException from put is swallowed and the object built so far is returned; keys come
        // from StringTable and are used as they stand at call time.
        final JSONObject referrerInfo = new JSONObject();
        try {
            referrerInfo.put(StringTable.referrerKey, referrerUrl);
            referrerInfo.put(StringTable.clickTimestampKey, clickTimestamp);
            referrerInfo.put(StringTable.installTimestampKey, installTimestamp);
            referrerInfo.put(StringTable.instantKey, googlePlayInstant);
            referrerInfo.put(StringTable.statusKey, status);
        } catch (JSONException e) {
        }
        return referrerInfo;
    }
}
