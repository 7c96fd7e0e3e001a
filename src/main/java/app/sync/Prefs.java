/*
 * Static wrapper around one private SharedPreferences file, opened by init. Until init runs, every
 * getter returns its default and every setter does nothing.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratazo.viewer.application.Application;

public class Prefs {

    public static SharedPreferences preferences;

    public static void init() {
        preferences = Application.instance.getSharedPreferences("com.beingenious.pandasuiteviewer.prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return preferences != null ? preferences.getString(key, defaultValue) : defaultValue;
    }

    /**
     * The default is unboxed for getBoolean, so a null defaultValue throws NullPointerException
     * once preferences is set.
     */
    public static Boolean getBooleanOrDefault(String key, Boolean defaultValue) {
        return preferences != null ? Boolean.valueOf(preferences.getBoolean(key, defaultValue)) : defaultValue;
    }

    public static void putString(String key, String value) {
        if (preferences != null) {
            // apply updates memory at once and writes to disk asynchronously.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void putBoolean(String key, Boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }
}
