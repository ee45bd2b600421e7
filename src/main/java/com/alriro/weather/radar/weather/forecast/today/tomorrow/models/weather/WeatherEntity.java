/*
 * Forecast reply held as one Serializable tree: current conditions, hourly and daily blocks, plus
 * the time zone and offset text. The server fields have getters only. Only the formatted address
 * and the update time can be set after the reply is read, so a stored copy carries where and when
 * it was kept.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather;

import java.io.Serializable;

/**
 * One forecast reply as the weather server sends it (US units: °F, mph, inches, mbar; times in
 * Unix seconds), plus the address and the time the app stored it.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * Hours from UTC as text, e.g. "5.5".
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private String addressFormatted;
    /**
     * Stays 0 until setUpdatedTime is called, so 0 means the time was never recorded.
     */
    private long updatedTime;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
