/*
 * Wind speed units whose stored value equals the constant name, so getValue and toString give the
 * same string, which AppSettings relies on for its default. getList returns one label per constant
 * in declaration order, matching ordinal().
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum  WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;
    private WindSpeed(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    public static List<String> getList(Context context) {

        List<String> list = new ArrayList<>();
        for (WindSpeed i : values()) {
            list.add(WeatherUtils.getUnitLabel(context, i));
        }
        return list;
    }
}
