/*
 * Single callback carrying no location; listeners read the new one themselves.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.location;

public interface LocationListener {
    void onLocationChanged();
}
