package com.jalrovo.core.utils;

import android.util.Log;

/**
 * Debug log that prints only while enabled; the tag defaults to "CDLog".
 */
public class CDLog {
    private static final String TAG = "CDLog";
    private static boolean enable = true;

    public static void setEnable(boolean enable) {
        CDLog.enable = enable;
    }

    public static void d(String msg) {
        d(msg, TAG);
    }

    public static void d(String msg, String tag) {
        if (enable) {
            Log.d(tag, msg);
        }
    }
}
