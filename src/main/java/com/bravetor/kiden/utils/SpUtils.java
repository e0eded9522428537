package com.bravetor.kiden.utils;

import android.content.Context;

/**
 * String values in a SharedPreferences file named by the caller.
 */
public class SpUtils {
    /** The stored value, or null when the key is absent. */
    public static String get(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Stores value (null removes the key). */
    public static void set(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
