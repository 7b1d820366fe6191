/*
 * Reads account, location and profile values kept under fixed keys in the app's default
 * SharedPreferences, and writes only a flag recording whether the account was migrated. Each
 * getter returns the stored value, or a default when the key is absent: false for flags, 0f for
 * location values and null for strings.
 */
package br.com.ralvefen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StamprMigrator {

    // ====================================
    // SharedPreferences keys
    // ====================================
    public static final String PREFERENCE_TERMS_ACCEPTED_KEY = "termsAccepted";
    /**
     * Public so that other code reading or writing these preferences uses the same keys.
     */
    public static final String PREFERENCE_USER_IS_LOGGED = "isOnline";
    public static final String PREFERENCE_DEVICE_TOKEN = "device_token";
    public static final String PREFERENCE_USER_API_KEY = "user_api_key";
    public static final String PREFERENCE_FACEBOOK_LOGGED = "isFbOnline";
    public static final String PREFERENCE_LATITUDE = "shared_latitude";
    public static final String PREFERENCE_LONGITUDE = "shared_longitude";
    public static final String PREFERENCE_ACCURACY = "shared_accuracy";
    public static final String PREFERENCE_USER_IS_LOCATED = "isuserlocted";
    public static final String PREFERENCE_USER_HAS_KEY = "have_key";

    public static final String FACEBOOK_ACCESS_TOKEN = "access_token";
    public static final String USER_SSN = "ssn";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_BIRTHDAY = "birthday";
    public static final String USER_GENDER = "gender";
    public static final String USER_EMAIL = "email";

    /**
     * The only key this class writes; the package-style prefix keeps it apart from the unprefixed
     * keys above.
     */
    private static final String STAMPR_ACCOUNT_WAS_MIGRATED_KEY = "br.com.ralvefen.account_was_migrated";

    private SharedPreferences sharedPreferences;

    /**
     * Uses the default preferences for the context's package, so it sees the same values as any
     * other code using PreferenceManager defaults.
     */
    public StamprMigrator(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAccountMigrated() {
        // A value stored under this key as another type makes getBoolean throw ClassCastException.
        return sharedPreferences.getBoolean(STAMPR_ACCOUNT_WAS_MIGRATED_KEY, false);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so
     * isAccountMigrated sees the new value immediately.
     */
    public void setAccountIsMigrated(boolean migrated) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(STAMPR_ACCOUNT_WAS_MIGRATED_KEY, migrated);
        editor.apply();
    }

    /**
     * Null means no API key was stored.
     */
    public String getAPIKey() {
        return sharedPreferences.getString(PREFERENCE_USER_API_KEY, null);
    }

    public boolean hasKey() {
        return sharedPreferences.getBoolean(PREFERENCE_USER_HAS_KEY, false);
    }

    public boolean isTermAccepted() {
        return sharedPreferences.getBoolean(PREFERENCE_TERMS_ACCEPTED_KEY, false);
    }

    /**
     * A default of 0f means a missing value cannot be told apart from a stored 0.
     */
    public float getSharedLatitude() {
        return sharedPreferences.getFloat(PREFERENCE_LATITUDE, 0f);
    }

    public float getSharedLongitude() {
        return sharedPreferences.getFloat(PREFERENCE_LONGITUDE, 0f);
    }

    public float getSharedAccuracy() {
        return sharedPreferences.getFloat(PREFERENCE_ACCURACY, 0f);
    }

    public String getDeviceToken() {
        return sharedPreferences.getString(PREFERENCE_DEVICE_TOKEN, null);
    }

    public boolean isUserLogged() {
        return sharedPreferences.getBoolean(PREFERENCE_USER_IS_LOGGED, false);
    }

    public boolean isUserLocated() {
        return sharedPreferences.getBoolean(PREFERENCE_USER_IS_LOCATED, false);
    }

    public boolean isFacebookLogged() {
        return sharedPreferences.getBoolean(PREFERENCE_FACEBOOK_LOGGED, false);
    }

    public String getFacebookAccessToken() {
        return sharedPreferences.getString(FACEBOOK_ACCESS_TOKEN, null);
    }

    /**
     * Profile strings, like the API key and tokens, return null when never stored.
     */
    public String getUserSSN() {
        return sharedPreferences.getString(USER_SSN, null);
    }

    public String getUserFirstName() {
        return sharedPreferences.getString(USER_FIRST_NAME, null);
    }

    public String getUserLastName() {
        return sharedPreferences.getString(USER_LAST_NAME, null);
    }

    public String getUserBirthday() {
        return sharedPreferences.getString(USER_BIRTHDAY, null);
    }

    public String getUserGender() {
        return sharedPreferences.getString(USER_GENDER, null);
    }

    public String getUserEmail() {
        return sharedPreferences.getString(USER_EMAIL, null);
    }

}
