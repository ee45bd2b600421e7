/*
 * Precipitation units, each holding a short unit string returned by getValue. getList builds one
 * display label per constant through WeatherUtils.getUnitLabel, in declaration order (mm, then
 * in), so a list index matches ordinal().
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    private Precipitation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getList(Context context) {

        List<String> list = new ArrayList<>();
        for (Precipitation i : values()) {
            list.add(WeatherUtils.getUnitLabel(context, i));
        }
        return list;
    }
}
