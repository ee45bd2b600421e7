/*
 * Single no-argument callback, distinct from event.clock.ClockListener's updateTime.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.clock;

public interface ClockListener {
    void onClockChanged();
}
