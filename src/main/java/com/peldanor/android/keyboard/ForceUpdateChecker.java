/*
 * Compares the remote config's required version with the installed version code and, when an
 * update is flagged and the remote version is higher, passes the configured store link to the
 * listener. Calls chain as with, then onUpdateNeeded, then check. check reads the values already
 * active in remote config and fetches nothing itself.
 */
package com.peldanor.android.keyboard;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldanor.android.keyboard.util.AppConstant;

/**
 * Tells the listener the store link when the remote config requires an update to a version above
 * the installed one.
 */
public class ForceUpdateChecker {

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private final Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    /**
     * Returns this so it can be chained between with and check.
     */
    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // All three conditions must hold, and the link is read only when they do. Without a
        // listener nothing happens.
        if (remoteConfig.getBoolean(AppConstant.KEY_UPDATE_REQUIRED)
                && remoteConfig.getLong(AppConstant.KEY_CURRENT_VERSION) > getAppVersion()
                && onUpdateNeededListener != null) {
            onUpdateNeededListener.onUpdateNeeded(remoteConfig.getString(AppConstant.KEY_UPDATE_URL));
        }
    }

    private int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any failure reads as version 0, so any positive remote version then counts as newer.
            return 0;
        }
    }
}
