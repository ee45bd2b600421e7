/*
 * Pressure units, each holding its unit string for getValue. getList returns one
 * WeatherUtils.getUnitLabel label per constant in declaration order (mmHg, inHg, hPa, mbar), so
 * list positions line up with ordinal().
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    private Pressure(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getList(Context context) {

        List<String> list = new ArrayList<>();
        for (Pressure i : values()) {
            list.add(WeatherUtils.getUnitLabel(context, i));
        }
        return list;
    }
}
