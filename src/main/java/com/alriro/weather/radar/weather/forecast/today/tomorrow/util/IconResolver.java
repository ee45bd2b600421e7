/*
 * Maps a forecast icon name to a full-screen background drawable. It matches exact, case-sensitive
 * strings, so "Rain" falls to the default. null is checked first because a switch on a null String
 * throws NullPointerException.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;

/**
 * The background picture for a forecast icon name ("clear-day", "rain", ...); bg1 for an unknown
 * or missing name.
 */
public class IconResolver {
    public static int getBackgroundResource(String icon) {
        if (icon == null) return R.drawable.bg1;
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
            // Snow and sleet share one picture.
            case "sleet":
                return R.drawable.bg_snow;
            case "fog":
            // Fog, wind and cloudy all show the cloudy background.
            case "wind":
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }
}
