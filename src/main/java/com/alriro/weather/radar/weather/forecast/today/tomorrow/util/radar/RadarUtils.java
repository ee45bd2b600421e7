/*
 * Maps a radar overlay type to its page key, unit text, URL parameter and title. Every method
 * first passes the type through getOverlayKey, so an unknown type ends up on the default key.
 * getExtraUrlParams builds on getMetricValue, and that reads the unit preferences on each call.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.SharedPreference;

/**
 * The radar page's overlays: the key the page knows each type by, the unit it shows it in and its
 * title. An unknown or empty type is the default radar overlay.
 */
public class RadarUtils {
    public static final String defaultRadarType = "radar";

    public static String getOverlayKey(String radarType) {
        // A null type throws NullPointerException from the String switch; "" and any other text
        // give the default.
        switch (radarType) {
            case "rain":
            case "temp":
            case "wind":
                return radarType;
            default:
                return defaultRadarType;
        }
    }

    /**
     * The page's name for the unit the user chose for this overlay; "" when it has none.
     */
    public static String getMetricValue(Context context, String radarType) {
        switch (getOverlayKey(radarType)) {
            case "rain":
                // Returns the stored enum name as it is, e.g. "mm" or "in"; mm when nothing is
                // stored.
                return SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                // Stored text that names no WindSpeed constant makes valueOf throw; Kmh and any
                // unlisted constant give "km/h".
                switch (WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))) {
                    case Mph:
                        return "mph";
                    case Ms:
                        return "m/s";
                    case Knot:
                        return "kt";
                    default:
                        return "km/h";
                }
            default:
                return "";
        }
    }

    /**
     * The metric as a URL parameter, so the page opens in the user's unit.
     */
    public static String getExtraUrlParams(Context context, String radarType) {
        String metric = getMetricValue(context, radarType);
        // The metric is URL-encoded: "km/h" gives "&metric=km%2Fh", and "°F" gives
        // "&metric=%C2%B0F". The default overlay adds nothing.
        return metric.isEmpty() ? "" : "&metric=" + WeatherUtils.encodeQuery(metric);
    }

    public static String getRadarTitle(Context context, String radarType) {
        // Uses the same key mapping as getOverlayKey, so every unknown type gets the radar title.
        switch (getOverlayKey(radarType)) {
            case "rain":
                return context.getString(R.string.radar_type_rain);
            case "temp":
                return context.getString(R.string.radar_type_temp);
            case "wind":
                return context.getString(R.string.radar_type_wind);
            default:
                return context.getString(R.string.radar_type_radar);
        }
    }
}
