/*
 * WeatherFormatter.notifyFragments calls updateTime on every registered clock.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.clock;

/**
 * Shows the time again.
 */
public interface ClockListener {
    void updateTime();
}
