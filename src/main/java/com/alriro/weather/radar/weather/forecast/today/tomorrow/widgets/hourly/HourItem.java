/*
 * A plain holder with public mutable fields and no behaviour; nothing here checks or converts the
 * values.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly;

/**
 * One row of a widget list: an hour or a day. Temperatures in °F, time in milliseconds.
 */
public class HourItem {
    public String icon;
    public long time;
    public double temperature;
    public double temperatureMax;
    public double temperatureMin;
}
