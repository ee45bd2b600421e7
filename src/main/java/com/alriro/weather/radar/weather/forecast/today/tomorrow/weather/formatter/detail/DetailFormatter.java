/*
 * Handles a pressure unit change: each fragment that notifyFragments visits notes the settings
 * change, and then redraws its pressure text.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.detail;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * Pressures: the pressure unit changed.
 */
public class DetailFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        notifyFragments(fragment -> {
            fragment.onSettingsChanged();
            fragment.refreshPressureText();
        });
    }
}
