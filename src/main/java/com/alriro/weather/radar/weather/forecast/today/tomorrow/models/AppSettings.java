/*
 * Pairs a temperature unit string with a wind speed unit string; the constructor overwrites both
 * defaults.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed){
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
