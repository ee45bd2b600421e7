/*
 * Handles a precipitation unit change: each fragment that notifyFragments visits first gets the
 * settings-change signal, and then rewrites its precipitation text.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.chart;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * Precipitation amounts: the precipitation unit changed.
 */
public class ChartFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        notifyFragments(fragment -> {
            fragment.onSettingsChanged();
            fragment.refreshPrecipitationText();
        });
    }
}
