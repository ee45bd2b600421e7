/*
 * Holds a minimum and a maximum temperature, both set by the constructor and public for direct
 * change.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar;

public class RadarModel {

    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature){
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }

}
