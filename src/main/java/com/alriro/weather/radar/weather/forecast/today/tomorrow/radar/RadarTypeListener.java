/*
 * Declares the callback that receives the full RadarType the user picked from the radar type menu.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;

/**
 * Radar type selected listener
 */
public interface RadarTypeListener {

  void onRadarTypeSelected(RadarType type);
}
