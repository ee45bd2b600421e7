package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather;

/**
 * One hour of the forecast; the same fields as the current conditions.
 */
public class DataHour extends Currently {
}
