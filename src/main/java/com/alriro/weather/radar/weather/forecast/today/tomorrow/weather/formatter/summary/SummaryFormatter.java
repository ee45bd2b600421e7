/*
 * Handles the hide-background switch: each fragment that notifyFragments reaches is told the
 * background changed, and then redraws its background.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.summary;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * The background picture: hiding it was switched.
 */
public class SummaryFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        notifyFragments(fragment -> {
            fragment.onBackgroundChanged();
            fragment.refreshBackground();
        });
    }
}
