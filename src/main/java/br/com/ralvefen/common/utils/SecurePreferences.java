package br.com.ralvefen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store for tokens and the cached profile.
 */
public class SecurePreferences {

    private static final String PREFERENCES_NAME = "ralvefen_secure_preferences";

    private final SharedPreferences mPreferences;

    public SecurePreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public boolean containsKey(String key) {
        return mPreferences.contains(key);
    }

    public void removeValue(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
