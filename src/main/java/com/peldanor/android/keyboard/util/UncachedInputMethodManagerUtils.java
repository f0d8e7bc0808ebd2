/*
 * Checks whether any enabled input method comes from this app's package, by asking the given
 * InputMethodManager for its enabled list on every call.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Asks the input method manager afresh on each call, so a keyboard enabled in the system settings
 * a moment ago is seen at once.
 */
public class UncachedInputMethodManagerUtils {

    public static boolean isThisImeEnabled(Context context, InputMethodManager imm) {
        final String packageName = context.getPackageName();
        // Matching is by package only, so any input method in this package counts; an empty list
        // gives false.
        for (final InputMethodInfo imi : imm.getEnabledInputMethodList()) {
            if (packageName.equals(imi.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
