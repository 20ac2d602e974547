/*
 * Wraps one SharedPreferences file named "prefs" in static typed save and get methods. The field
 * stays null until init runs, so any save or get before init throws a NullPointerException. Each
 * save opens its own editor and applies it, which updates memory at once and writes to disk in the
 * background.
 */
package com.soltania.live.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's shared preferences; {@link #init(Context)} runs once when the app starts.
 */

public class Prefs {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        // apply returns without waiting for the disk write; successive saves to one key keep the
        // last value.
        preferences.edit().putString(key, value).apply();
    }

    public static void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }
}
