/*
 * A static wrapper around Log.e that drops every message unless the debug flag is set.
 */
package com.peldanor.android.keyboard.util;

import android.util.Log;

/**
 * Debug logging, written only when AppConstant.DEBUG is on.
 */
public class MyLg {

    public static void e(String tag, String msg) {
        if (AppConstant.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
