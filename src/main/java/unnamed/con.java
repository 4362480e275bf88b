package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/** Private SharedPreferences file; every write is committed at once. */
public final class con {

    private final SharedPreferences preferences;

    public con(final Context context, final String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // A null value removes the key (SharedPreferences.Editor.putString treats null as remove).
    public final void ˊ(final String key, final String value) {
        preferences.edit().putString(key, value).commit();
    }

    public final String ˋ(final String key) {
        return preferences.getString(key, null);
    }

    public final String ˋ(final String key, final String def) {
        return preferences.getString(key, def);
    }

    public final boolean ˎ(final String key) {
        return preferences.contains(key);
    }

    public final void ˊ(final String key) {
        preferences.edit().remove(key).commit();
    }

    public final <T> T ˊ(final String key, final Class<T> type) {
        return new Gson().fromJson(preferences.getString(key, null), type);
    }

    public final int ˋ(final String key, final int def) {
        return preferences.getInt(key, def);
    }

    public final void ˊ(final String key, final int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
