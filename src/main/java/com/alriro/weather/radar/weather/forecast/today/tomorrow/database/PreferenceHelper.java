/*
 * Wraps the default SharedPreferences in typed getters and setters, so callers share one store and
 * one set of defaults: false for flags, 0 for ints and null for plain strings. Writes use apply,
 * which updates memory at once and writes to disk in the background, so a read right after a save
 * sees the new value. Objects round-trip through Gson JSON kept in string entries.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings in its default SharedPreferences. Each key keeps one type: flags saved with
 * saveBooleanSPR are read with getBooleanSPR, text flags ("true"/"false") with getStringKey.
 * Objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // A flag never saved reads as false, so a feature is off until it is turned on.
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // Reads 0 when the key was never saved.
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object is stored as the text "null", which reads back as null.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * Null when nothing is stored or the stored JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // Catching every exception also turns a key that holds another type, such as a
            // boolean, into null instead of a ClassCastException.
            return new Gson().fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLockScreenEnable(Context context) {
        // Uses the same key that MainActivity sets once the overlay permission is granted.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Marks the current place's weather as needing an update.
     */
    public static void markForUpdate(Context context, String key) {
        saveBooleanSPR(key, true, context);
    }

    /**
     * "" until the weather server has issued a key.
     */
    public static String getApiKeyFindLocation(Context context) {
        return prefs(context).getString("API_KEY_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("API_KEY_FIND_LOCATION", apiKey, context);
    }

    /**
     * "" until a radar type has been chosen.
     */
    public static String getRadarType(Context context) {
        return prefs(context).getString("RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR("RADAR_TYPE", radarType, context);
    }
}
