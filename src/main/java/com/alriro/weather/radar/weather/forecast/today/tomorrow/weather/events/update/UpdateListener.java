/*
 * Single no-argument callback; the new weather is not passed with it.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.update;

public interface UpdateListener {
    void onWeatherUpdated();
}
