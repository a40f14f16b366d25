/*
 * Thin wrappers over Android's Log at warning, error and debug levels; the exception form logs the
 * full stack trace under one fixed tag.
 */
package com.pax.communication.utils;

import android.util.Log;

public class LogUtils {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(Exception e) {
        Log.e("LogUtils", Log.getStackTraceString(e));
    }
}
