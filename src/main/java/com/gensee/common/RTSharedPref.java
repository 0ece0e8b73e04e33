/*
 * A single wrapper over the "rtsdk_pref" SharedPreferences file, tied to the application Context.
 * Writes use commit, so they finish before returning and report success.
 */
package com.gensee.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 房间设置的持久化，initPref 之前 getIns() 为 null
 */
public class RTSharedPref {
    private static final String NAME = "rtsdk_pref";
    private static RTSharedPref ins;

    private final Context context;
    private final SharedPreferences sp;

    private RTSharedPref(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized RTSharedPref initPref(Context c) {
        // Falls back to the given Context when it has no application Context.
        Context app = c.getApplicationContext() == null ? c : c.getApplicationContext();
        // Compared by identity: the same application Context reuses the instance, and a different
        // one replaces it.
        if (ins == null || ins.context != app) {
            ins = new RTSharedPref(app);
        }
        return ins;
    }

    public static synchronized RTSharedPref getIns() {
        return ins;
    }

    public boolean putInt(String key, int value) {
        // Blocks until the write finishes and returns whether it succeeded.
        return sp.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        try {
            return sp.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue; // 该键存的是其他类型
        }
    }

    public boolean putString(String key, String value) {
        return sp.edit().putString(key, value).commit();
    }

    /**
     * As with getInt, a key that holds another type returns defValue instead of throwing.
     */
    public String getString(String key, String defValue) {
        try {
            return sp.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void clear() {
        // Removes every key in the file, not only those written through this class.
        sp.edit().clear().commit();
    }
}
