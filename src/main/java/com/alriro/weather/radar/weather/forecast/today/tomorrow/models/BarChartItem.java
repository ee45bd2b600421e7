/*
 * Values for one bar: the constructor sets progress, min and max, and progressMax stays 0.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

public class BarChartItem {

    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max){
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
