/*
 * Wraps one app-private SharedPreferences file holding string, int and JSON object values. Each
 * write goes through commit(), which writes synchronously on the calling thread, so the value is
 * on disk before the method returns.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/** Private SharedPreferences file; every write is committed at once. */
public final class SharedPreferencesManager {

    private final SharedPreferences preferences;

    public SharedPreferencesManager(final Context context, final String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // A null value removes the key (SharedPreferences.Editor.putString treats null as remove).
    public final void putString(final String key, final String value) {
        preferences.edit().putString(key, value).commit();
    }

    public final String getString(final String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public final String getString(final String key, final String def) {
        return preferences.getString(key, def);
    }

    public final boolean contains(final String key) {
        return preferences.contains(key);
    }

    public final void remove(final String key) {
        preferences.edit().remove(key).commit();
    }

    public final <T> T getObject(final String key, final Class<T> type) {
        // Parses the stored string with a default Gson. An absent key gives a null string, which
        // Gson turns into a null result, so callers must check for null.
        return new Gson().fromJson(preferences.getString(key, null), type);
    }

    public final int getInt(final String key, final int def) {
        // Throws ClassCastException if the key holds a value that is not an int.
        return preferences.getInt(key, def);
    }

    public final void putInt(final String key, final int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
