/*
 * Wraps a private SharedPreferences file. getIns returns the instance from the latest initPref
 * call, and null before any call, so initPref must run first.
 */
package com.gensee.fastsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * fastsdk 的本地配置，存于 SharedPreferences
 */
public class PreferUtil {
    private static PreferUtil ins;
    private final SharedPreferences pref;

    private PreferUtil(Context context) {
        // Uses the application context, so the holder does not keep an activity alive.
        pref = context.getApplicationContext().getSharedPreferences("gs_fastsdk", Context.MODE_PRIVATE);
    }

    public static PreferUtil initPref(Context context) {
        ins = new PreferUtil(context);
        return ins;
    }

    public static PreferUtil getIns() {
        return ins;
    }

    public void putInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }
}
