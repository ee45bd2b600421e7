/*
 * Handles the temperature unit switch: each fragment that notifyFragments reaches is told the unit
 * changed, and then redraws the texts that show units.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.hour;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * Temperatures: the °F/°C setting changed.
 */
public class HourFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        notifyFragments(fragment -> {
            fragment.onTemperatureUnitChanged();
            fragment.refreshUnitTexts();
        });
    }
}
