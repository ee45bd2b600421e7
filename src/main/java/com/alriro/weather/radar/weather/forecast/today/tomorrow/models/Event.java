/*
 * Single-value enum naming a weather news status change event.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

public enum  Event {
    WEATHER_NEWS_STATUS_CHANGED
}
