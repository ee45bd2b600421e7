/*
 * Shared, static widget state for the whole process. One part lives in memory only: a per-widget
 * refresh marker, plus lists of location keys that the providers consult. The other part is
 * persisted: each widget's chosen address key and position, stored as one JSON object in a single
 * preference string, keyed by widget id. The class also holds a large-resolution flag and
 * registers a runtime receiver for minute ticks and locale changes. The in-memory maps and lists
 * are lost when the process dies, while the JSON entry survives.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPreferences {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the location key it is refreshing. An empty string means it is idle.
     */
    private static Map<Integer, String> widgetStates = new HashMap<>();

    // Receiver registered for clock ticks, kept so it can be unregistered later
    private static ClockReceiver clockReceiver;

    /**
     * The 5x3 provider skips the automatic refresh of a location that has no weather data when its
     * key is already in loadedLocations.
     */
    public static List<String> loadedLocations = new ArrayList<>();
    public static List<String> hourlyPageRequests = new ArrayList<>();
    public static List<String> dailyPageRequests = new ArrayList<>();


    /**
     * True only when the widget has a non-empty state. An unknown id, or one reset by
     * clearWidgetState, reads as not refreshing.
     */
    public static boolean isRefreshing(int appWidgetId) {
        if (widgetStates.containsKey(appWidgetId)) {
            String state = widgetStates.get(appWidgetId);
            if (!state.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first widget found with this key, in map iteration order, is reset, because the
     * loop stops after one match. Writing to an existing key does not change the map's structure,
     * so iterating keySet stays valid.
     */
    public static void clearWidgetState(String locationKey) {
        for (Integer key : widgetStates.keySet()) {
            String value = widgetStates.get(key);
            if (value.equals(locationKey)) {
                widgetStates.put(key, "");
                break;
            }
        }
    }

    public static void setWidgetState(int appWidgetId, String state) {
        widgetStates.put(appWidgetId, state);
    }

    /**
     * Reads, changes and writes back the whole JSON string, replacing this widget's entry
     * completely. If any step throws, for example on malformed stored JSON, the stored string is
     * left as it was.
     */
    public static void saveWidgetAddress(
            Context context, int appWidgetId, String locationKey, int addressPosition) {
        try {
            String storedIds = SharedPreference.getString(
                    context, "com.alriro.weather.radar.weather.forecast.today.tomorrow.storedIds", "");

            // An empty preference becomes "{}" so that the first save parses and creates the
            // object.
            if (storedIds.isEmpty()) {
                storedIds = "{}";
            }

            JSONObject json = new JSONObject(storedIds);
            JSONObject widgetInfo = new JSONObject();
            widgetInfo.put("address_id", locationKey);
            widgetInfo.put("address_position", addressPosition);

            json.put(String.valueOf(appWidgetId), widgetInfo);

            SharedPreference.setString(context,
                    "com.alriro.weather.radar.weather.forecast.today.tomorrow.storedIds", json.toString());

        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Returns an empty string when the widget has no entry. In that case getJSONObject throws
     * JSONException, which is logged.
     */
    public static String loadWidgetAddress(Context context, int appWidgetId) {
        String addressId = "";
        try {
            String storedIds
                    = SharedPreference.getString(context,
                    "com.alriro.weather.radar.weather.forecast.today.tomorrow.storedIds", "");
            if (storedIds.isEmpty()) {
                storedIds = "{}";
            }

            JSONObject json = new JSONObject(storedIds);

            JSONObject widgetInfo = json.getJSONObject(String.valueOf(appWidgetId));
            addressId = widgetInfo.getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return addressId;
    }

    /**
     * Returns -1 when no entry exists or parsing fails. resolveAddress clamps -1 to 0, and
     * showNextAddress steps from -1 to 0.
     */
    public static int loadWidgetPosition(Context context, int appWidgetId) {
        int addressPosition = -1;
        try {
            String storedIds = SharedPreference.getString(
                    context, "com.alriro.weather.radar.weather.forecast.today.tomorrow.storedIds", "");

            if (storedIds.isEmpty()) {
                storedIds = "{}";
            }

            JSONObject json = new JSONObject(storedIds);

            JSONObject widgetInfo = json.getJSONObject(String.valueOf(appWidgetId));
            addressPosition = widgetInfo.getInt("address_position");
        } catch (Exception ex) {
            // ignore
        }
        return addressPosition;
    }


    /**
     * The flag is stored under its own preference key, apart from the JSON of widget addresses.
     */
    public static void setLargeResolution(Context context, boolean value) {

        SharedPreference.setBoolean(context,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowLARGE_RESOLUTION", value);
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowLARGE_RESOLUTION", false);
    }


    /**
     * ACTION_TIME_TICK, sent once a minute, reaches only receivers registered at runtime, which is
     * why registerReceiver is used here.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(Intent.ACTION_TIME_TICK);
            filters.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the receiver is not registered, unregisterReceiver throws IllegalArgumentException. That
     * is caught and printed, and the stored reference is then kept, because clearing it happens
     * only on success.
     */
    public static void unregisterClockReceiver(Context context) {
        try {
            context.unregisterReceiver(clockReceiver);
            clockReceiver = null;
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

}
