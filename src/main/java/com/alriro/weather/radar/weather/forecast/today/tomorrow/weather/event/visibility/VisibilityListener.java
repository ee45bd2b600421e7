/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.visibility;

public interface VisibilityListener {
}
