/*
 * Builds the radar menu's entries in a fixed order. Each type string goes through
 * RadarUtils.getRadarTitle for its title, so an entry's label and overlay key come from the same
 * switch. The default entry shows ic_rain, while "rain" shows ic_rain_probability.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util.data;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlays the radar menu offers, the default first.
 */
public class WeatherRepository {
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        types.add(radarType(context, RadarUtils.defaultRadarType, R.drawable.ic_rain));
        types.add(radarType(context, "rain", R.drawable.ic_rain_probability));
        types.add(radarType(context, "temp", R.drawable.ic_clear_day));
        types.add(radarType(context, "wind", R.drawable.ic_cloudy));
        return types;
    }

    private static RadarType radarType(Context context, String type, int icon) {
        // The same drawable fills both icon arguments of RadarType.
        return new RadarType(RadarUtils.getRadarTitle(context, type), type, icon, icon);
    }
}
