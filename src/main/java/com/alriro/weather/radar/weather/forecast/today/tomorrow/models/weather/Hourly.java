/*
 * Serializable holder for a forecast's hour rows; the list starts empty, never null, and is handed
 * out directly.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
