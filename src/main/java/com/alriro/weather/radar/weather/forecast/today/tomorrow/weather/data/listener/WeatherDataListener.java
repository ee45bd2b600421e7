/*
 * Marker interface declaring no methods; implementers take on no callbacks.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.data.listener;

public interface WeatherDataListener {
}
