/*
 * Handles a wind unit change: each fragment that notifyFragments visits is told settings changed,
 * and then redraws its wind text.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.card;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * Wind speeds: the wind unit changed.
 */
public class CardFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        notifyFragments(fragment -> {
            fragment.onSettingsChanged();
            fragment.refreshWindText();
        });
    }
}
