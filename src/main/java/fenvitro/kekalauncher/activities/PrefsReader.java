/*
 * Wraps the default SharedPreferences so callers name a key by its string resource id. Each getter
 * resolves the id to the key string and returns the stored value, or the given default when none
 * is stored.
 */
package fenvitro.kekalauncher.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the settings screen's preferences by the string resources that name their keys.
 */
public final class PrefsReader {
    private final Context context;
    private final SharedPreferences sharedPreferences;
    public PrefsReader(final Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public final boolean getBoolean(final int keyResId, final boolean defaultValue) {
        return sharedPreferences.getBoolean(context.getString(keyResId), defaultValue);
    }
    public final String getString(final int keyResId, final String defaultValue) {
        return sharedPreferences.getString(context.getString(keyResId), defaultValue);
    }
}
