/*
 * Lazily fetches Android system services and package data from Draco's context and keeps each in a
 * static field, so later calls return the same instance without touching the context again.
 * Draco's context must therefore be available before a getter is first called. The class also
 * decides whether a collected value should be skipped, treating counts from RemoteConfig as 1-in-N
 * sampling rates. It records outcomes in ValueStore: collected values go to the values bucket and
 * skipped keys to the disabled bucket.
 */
package com.lansatix.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatix.sdk.encoding.ApiLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

abstract class ServiceCache {
    private static PackageManager packageManager = null;
    private static ApplicationInfo appInfo = null;
    private static PowerManager powerManager = null;
    private static ActivityManager activityManager = null;
    private static KeyguardManager keyguardManager = null;
    private static TelephonyManager telephonyManager = null;
    private static AudioManager audioManager = null;
    private static WifiManager wifiManager = null;
    private static NfcManager nfcManager = null;
    private static BatteryManager batteryManager = null;
    static final Integer apiLevel = ApiLevel.sdkInt;
    private static List activities = null;
    private static ConfigurationInfo configInfo = null;
    static StackTraceElement[] stackTrace;
    static RotationVectorListener rotationListener = null;

    /**
     * Treats val as a sampling rate: 0 or negative always excludes and 1 never does. For val 4,
     * nextInt gives 0 to 3, and only 3 passes the test that adding 1 gives val.
     */
    private static boolean isExcluded(int val) {
        boolean ret = true;
        if (val > 0) {
            // a value above 1 gives a 1-in-val chance of not being excluded
            if (val == 1 || (val > 0 ? new Random().nextInt(val) : 0) + 1 == val) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Uses the key's value in the product chosen by RemoteConfig.setStatus, which is 0, and so
     * always disabled, when no product is chosen or the key is absent. A disabled key is logged in
     * the disabled bucket with the value "disabled". Each call draws again, so repeated calls for
     * one key can disagree.
     */
    static boolean checkDisabled(@NonNull String key) {
        boolean disabled = isExcluded(RemoteConfig.getCurrentValue(key));
        if (disabled)
            ValueStore.putCategory(key, "disabled", -1);
        return disabled;
    }

    /**
     * Re-records a value kept by an earlier storeValue call with unique set, so it appears in the
     * next ValueStore.flush without being collected again; returns false if no value was kept.
     */
    static boolean touch(String key) {
        Object oldValue = ValueStore.get(key);
        if (oldValue != null) {
            ValueStore.putCategory(key, oldValue, 1);
            return true;
        }
        return false;
    }

    /**
     * With unique set, the value is also cached for later touch calls; in both cases it goes into
     * the values bucket, where a later value for the same key replaces it.
     */
    static void storeValue(@NonNull String key, Object value, boolean unique) {
        if (unique)
            ValueStore.put(key, value);
        ValueStore.putCategory(key, value, 1);
    }

    enum ResultCode {
        unknown,
        error,
        no_permission
    }

    static ApplicationInfo getAppInfo() {
        if (appInfo == null)
            appInfo = Draco.getContext().getApplicationInfo();
        return appInfo;
    }

    /**
     * Same sampling as checkDisabled, but it reads the count for any given product rather than the
     * current one, and it records nothing.
     */
    static boolean isExcludedFor(@NonNull Draco.Product product, @NonNull String key) {
        return isExcluded(RemoteConfig.getCount(product, key));
    }

    static ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = (ActivityManager) Draco.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    static
    @Nullable
    List getActivities() {
        // A failed lookup returns null without caching anything, so the next call retries.
        if (activities == null) {
            try {
                activities = Arrays.asList(getPackageManager().getPackageInfo(Draco.getContext().getPackageName(), PackageManager.GET_ACTIVITIES).activities);
            } catch (Exception e) {
                return null;
            }
        }
        return activities;
    }

    static AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) Draco.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    @SuppressLint("InlinedApi")
    static BatteryManager getBatteryManager() {
        // The battery service is requested only on API levels above 20; on lower levels this
        // returns null.
        if (apiLevel > 20 && batteryManager == null) {
            batteryManager = (BatteryManager) Draco.getContext().getSystemService(Context.BATTERY_SERVICE);
        }
        return batteryManager;
    }

    static ConfigurationInfo getConfigInfo() {
            // Built from the cached ActivityManager and kept after the first call.
            if (configInfo == null)
                configInfo = getActivityManager().getDeviceConfigurationInfo();
        return configInfo;
    }

    static KeyguardManager getKeyguardManager() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) Draco.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    static NfcManager getNfcManager() {
        if (nfcManager == null) {
            nfcManager = (NfcManager) Draco.getContext().getSystemService(Context.NFC_SERVICE);
        }
        return nfcManager;
    }

    static PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = Draco.getContext().getPackageManager();
        }
        return packageManager;
    }

    static
    @Nullable PackageInfo getPackageInfo() {
        // Unlike the other getters this is not cached: each call queries the package manager with
        // permissions included, and any failure yields null.
        try {
            return getPackageManager().getPackageInfo(Draco.getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
        }
        catch (Exception ex) {
            return null;
        }
    }

    static PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) Draco.getContext().getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    static TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) Draco.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    static WifiManager getWifiManager() {
        if (wifiManager == null) {
            // The only service taken from the application context rather than from Draco's context
            // directly.
            wifiManager = (WifiManager) Draco.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }
}
