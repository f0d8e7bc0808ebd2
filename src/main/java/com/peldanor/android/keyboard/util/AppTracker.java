/*
 * Wraps Firebase Analytics so callers can log fixed-name events without building Bundles. Each
 * method fills a fresh Bundle with its arguments under fixed parameter names and sends it under
 * one event name. The instance from the constructor is reused for every call.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppTracker {

    private FirebaseAnalytics logger;

    public AppTracker(Context context) {
        this.logger = FirebaseAnalytics.getInstance(context);
    }

    // Event 1
    public void logUSED_WITH_APPEvent(String packageName,String applicationName){

            Bundle used_with_appBundle = new Bundle();
            used_with_appBundle.putString("PACKAGE_NAME",packageName);
            used_with_appBundle.putString("APPLICATION_NAME",applicationName);
            logger.logEvent("USED_WITH_APP", used_with_appBundle);
    }
    // Event 2
    public void logWORD_COUNTEvent(String language,String criteria){
            Bundle word_countBundle = new Bundle();
            word_countBundle.putString("LANGUAGE", language);
            // The criteria argument is sent under the parameter name RANGE, not CRITERIA.
            word_countBundle.putString("RANGE",criteria);
            logger.logEvent("WORD_COUNT",word_countBundle);
    }
    // Event 3
    public void logKBD_SETUPEvent(String key){
        Bundle kbdSetupBundle = new Bundle();
        kbdSetupBundle.putString("STEP", key);
        logger.logEvent("KBD_SETUP",kbdSetupBundle);

    }

    // Event 4
    public void logVOICE_TYPINGEvent(String language){
            Bundle voiceTypingBundle = new Bundle();
            voiceTypingBundle.putString("LANGUAGE", language);
            logger.logEvent("VOICE_TYPING",voiceTypingBundle);
    }
    // Event 5
    public void logS2TErrorEvent(String errorName){
            Bundle s2tErrorEventBundle = new Bundle();
            s2tErrorEventBundle.putString("ERROR", errorName);
            // This is logged as VOICE_TYPING_ERRORS, a name that does not follow the method's
            // name.
            logger.logEvent("VOICE_TYPING_ERRORS",s2tErrorEventBundle);
    }
    // Event 6
    public void logS2TSuccessEvent(String updateConfig){

            Bundle updateConfigBundle = new Bundle();
            // Unlike the other events, the argument becomes the parameter name itself with value
            // 1, so logS2TSuccessEvent("x") sends VOICE_TYPING_SUCCESS with x=1.
            updateConfigBundle.putInt(updateConfig,1);
            logger.logEvent("VOICE_TYPING_SUCCESS",updateConfigBundle);
    }
}
