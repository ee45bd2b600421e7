/*
 * Single no-argument callback asking the implementer to reload its data.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.refresh;

public interface RefreshListener {
    void onRefresh();
}
