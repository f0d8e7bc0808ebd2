/*
 * Keeps the keyboard's voice, ad and purchase state in one private SharedPreferences file. Every
 * getter and setter opens that file through getSharedPreference, and each write is committed
 * synchronously. A stored pro level gates the rest: when it is non-zero, canShowS2T returns true
 * and shouldWeShowPopupAd returns false. For other users, two counters in the file drive the
 * limits. One is a voice-click count checked against a fixed limit. The other is a speech usage
 * count, raised by incrementS2TFreeUsageCount and compared with a stored limit that can be
 * changed.
 */
package com.peldanor.android.keyboard.payment.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldanor.android.keyboard.util.MyLg;

public class AppPreference {
    public final static int SPEECH_VERSION_GOOGLE = 1;
    public final static int SPEECH_VERSION_LIV_AI = 2;
    public final static int SPEECH_VERSION_GNANI_AI = 3;

    private final static String KEY = "AppPreference";
    private final static String VOICE_CLICK = "voice_click";
    private final static String PRO_USER = "pro_user";
    private final static String SPEECH_VERSION = "speech_version";
    private final static String SHOW_MIC = "show_mic";
    private final static String SPEECH_FREE_USAGE_LIMIT = "speech_free_usage_limit";
    private final static String SPEECH_FREE_USAGE_TRACKER = "speech_free_usage_tracker";
    public final static String IS_DEVICE_BLACKLISTED = "IS_DEVICE_BLACKLISTED";
    public final static boolean DEFAULT_SHOW_MIC = true;
    /**
     * Limit returned by getS2TFreeUsageLimit until setS2TFreeUsageLimit stores a value.
     */
    private final static int SPEECH_FREE_USAGE_LIMIT_DEFAULT = 12;
    /**
     * Fixed cap on voice clicks for non-pro users; because canShowS2T compares with strict
     * less-than, only the first five clicks are allowed.
     */
    private final static int VOICE_LIMIT = 6;

    /**
     * Same file name and mode on every call, so all keys below share one file.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }


    /**
     * commit writes synchronously and returns whether the write succeeded; canShowS2T ignores that
     * result.
     */
    private static boolean setVoiceClick(Context mContext, int click) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(VOICE_CLICK, click);
        return prefsEditor.commit();
    }


    private static int getVoiceClick(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        return mPrefs.getInt(VOICE_CLICK, 0);
    }

    public static void setProUser(Context mContext, int level) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(PRO_USER, level);
        prefsEditor.commit();
    }

    public static void clearProUser(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(PRO_USER, 0);
        prefsEditor.commit();
    }

    public static boolean isProUser(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        // Level 0 is the default when nothing is stored, so any non-zero value, positive or
        // negative, counts as pro.
        int level = mPrefs.getInt(PRO_USER, 0);
        if (level != 0) {
            MyLg.e(KEY, "isProUser true " + level);
            return true;
        } else {
            MyLg.e(KEY, "isProUser false ");
            return false;
        }
    }

    public static boolean canShowS2T(Context mContext) {

        // Pro users return true without touching the click counter.
        if (isProUser(mContext)) {
            MyLg.e(KEY, "Voice Click Pro");

            return true;
        }
        // The counter is read, incremented and stored before the comparison, so every call from a
        // non-pro user counts, including calls that return false. With a stored count of 5 the new
        // count is 6, and 6 < 6 gives false; the count keeps growing until clearS2TShown sets it
        // back to 0.
        int voiceClick = getVoiceClick(mContext);
        voiceClick += 1;
        MyLg.e(KEY, "Voice Click " + voiceClick);

        setVoiceClick(mContext, voiceClick);
        return (voiceClick < VOICE_LIMIT);
    }

    public static boolean clearS2TShown(Context mContext) {
        return setVoiceClick(mContext, 0);
    }

    public static int getSpeechVersion(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        // Falls back to 3 when no version has been stored.
        return mPrefs.getInt(SPEECH_VERSION, SPEECH_VERSION_GNANI_AI);

    }

    public static void setSpeechVersion(Context mContext, long version) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // The cast narrows the long to int before storage.
        prefsEditor.putInt(SPEECH_VERSION, (int)version);
        prefsEditor.commit();
    }

    public static boolean canShowMic(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        return mPrefs.getBoolean(SHOW_MIC, DEFAULT_SHOW_MIC);
    }

    public static void setShowMic(Context mContext, boolean version) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean(SHOW_MIC, version);
        prefsEditor.commit();
    }

    public static int getS2TFreeUsageLimit(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        return mPrefs.getInt(SPEECH_FREE_USAGE_LIMIT, SPEECH_FREE_USAGE_LIMIT_DEFAULT);
    }

    public static void setS2TFreeUsageLimit(Context mContext, long count) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(SPEECH_FREE_USAGE_LIMIT, (int) count);
        prefsEditor.commit();
    }

    private static boolean setS2TFreeUsageCount(Context mContext, int usageCount) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(SPEECH_FREE_USAGE_TRACKER, usageCount);
        return prefsEditor.commit();
    }

    private static int getS2TFreeUsageCount(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        return mPrefs.getInt(SPEECH_FREE_USAGE_TRACKER, 0);
    }

    /**
     * This check has a side effect: reaching the limit resets the usage count, so two calls in a
     * row at the limit return true and then false.
     */
    public static boolean shouldWeShowPopupAd(Context mContext) {
        if(isProUser(mContext)) {
            MyLg.e(KEY, "Pro User Don't show Popup Ad");
            return false;
        }

        int S2TUsageCount = getS2TFreeUsageCount(mContext);
        int S2TFreeLimit = getS2TFreeUsageLimit(mContext);

        MyLg.e(KEY, "S2T Usage: "+S2TUsageCount+" S2T Free Limit: "+S2TFreeLimit);
        boolean showPopup = false;
        // With the default limit 12, a count of 12 returns true and stores 0, while a count of 11
        // returns false and keeps the count. A stored limit of 0 makes every non-pro call return
        // true.
        if(S2TUsageCount >= S2TFreeLimit) {
            showPopup = true;
            setS2TFreeUsageCount(mContext, 0);
        }

        return showPopup;
    }

    /**
     * Pro status is not checked here, so the count also grows for pro users; shouldWeShowPopupAd
     * ignores it for them.
     */
    public static void incrementS2TFreeUsageCount(Context mContext) {
        int S2TUsageCount = getS2TFreeUsageCount(mContext);
        S2TUsageCount++;
        setS2TFreeUsageCount(mContext, S2TUsageCount);
    }

    /**
     * Only ever sets the flag to true; no method in this class clears it.
     */
    public static void blacklistDevice(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean(IS_DEVICE_BLACKLISTED, true);
        prefsEditor.commit();
    }

    public static boolean isDeviceBlacklisted(Context mContext) {
        SharedPreferences mPrefs = getSharedPreference(mContext);
        return mPrefs.getBoolean(IS_DEVICE_BLACKLISTED, false);
    }
}
