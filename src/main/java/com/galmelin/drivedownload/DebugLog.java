/*
 * Sends info messages to Log.i under a static tag that is "DebugUtils" until setTag replaces it
 * for every later call.
 */
package com.galmelin.drivedownload;

import android.util.Log;

abstract class DebugLog {
    private static String tag = "DebugUtils";

    static void setTag(String str) {
        tag = str;
    }

    static void info(String msg) {
        Log.i(tag, msg);
    }
}
