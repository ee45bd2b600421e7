/*
 * Declares the callback that a RadarTypeAdapter row click invokes with that row's RadarType.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.menu;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;

/**
 * Drop menu radar listener
 */
public interface DropMenuListener {
    void onTypeSelected(RadarType type);
}
