/*
 * Sends time and date format changes to the fragments. refresh runs the time pass and then the
 * date pass. refreshTime and refreshDate can also be called alone when only one of the two
 * settings changed.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.day;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.BaseWeatherFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter.WeatherFormatter;

/**
 * Times and dates: the 12/24-hour or the date format setting changed.
 */
public class DayFormatter extends WeatherFormatter {
    @Override
    public void refresh() {
        refreshTime();
        refreshDate();
    }

    public void refreshTime() {
        notifyFragments(fragment -> {
            // For each fragment, the format change is signalled before sunrise and sunset are
            // redrawn.
            fragment.onTimeFormatChanged();
            fragment.refreshSunTimes();
        });
    }

    public void refreshDate() {
        notifyFragments(BaseWeatherFragment::refreshDate);
    }
}
