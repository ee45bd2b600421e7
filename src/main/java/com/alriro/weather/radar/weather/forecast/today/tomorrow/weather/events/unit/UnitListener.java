/*
 * Three separate callbacks, so a listener can redraw only what the changed setting affects.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.unit;

/**
 * Hears that the temperature unit, the time format or another unit setting changed.
 */
public interface UnitListener {
    void onTemperatureUnitChanged();

    void onTimeFormatChanged();

    void onSettingsChanged();
}
