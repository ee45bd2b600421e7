/*
 * Single no-argument callback announcing that the background changed.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.background;

public interface BackgroundListener {
    void onBackgroundChanged();
}
