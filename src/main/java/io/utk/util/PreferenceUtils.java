/*
 * Every call fetches the default SharedPreferences for the context, then either reads one typed
 * value or writes one key in its own editor, so two saves are never grouped into one write. A key
 * must be read with the type it was saved with, since SharedPreferences throws ClassCastException
 * when, for example, an int is read as a boolean.
 */
package io.utk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same file the settings screen
 * (R.xml.preferences) uses. save writes synchronously; saveInBackground hands the write to the
 * preferences' own background thread.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void save(Context context, String key, boolean value) {
        // commit blocks the calling thread until the value is on disk, so a call from the main
        // thread waits for the file write.
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public static void saveInBackground(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void saveInBackground(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getSavedBoolean(Context context, String key) {
        // A boolean that was never saved reads as false.
        return getSavedBoolean(context, key, false);
    }

    public static boolean getSavedBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /**
     * The default is returned only when the key is absent.
     */
    public static int getSavedInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    /**
     * Never null: a missing key reads as an empty string.
     */
    public static String getSavedString(Context context, String key) {
        return preferences(context).getString(key, "");
    }
}
