/*
 * Thin logcat wrappers for the room module; String.valueOf prints a null msg as the text null, and
 * w always uses the fixed RTSDK tag.
 */
package com.gensee.utils;

import android.util.Log;

/**
 * 房间模块日志
 */
public class RTLog {
    private static final String TAG = "RTSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
