/*
 * Marker interface declaring no methods; implementing it requires nothing.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.data.repository;

public interface WeatherRepository {
}
