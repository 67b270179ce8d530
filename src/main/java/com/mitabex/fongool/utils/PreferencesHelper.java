/*
 * Reads and writes one private SharedPreferences file, fongool_preferences. It is always opened
 * through the application context, so every caller shares the same instance.
 */
package com.mitabex.fongool.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app, whichever context asks.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "fongool_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putIntValue(Context context, String key, int value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after sees the new value.
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
