package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.base.BaseView;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.AppSettings;

/**
 * The radar screen, which receives the place's name and the current settings from RadarPresenter.
 */
public interface RadarView extends BaseView, RadarTypeListener {
  /**
   * Show the place's name
   *
   * @param addressName name of the place on the map
   */
  void showAddress(String addressName);

  /**
   * Load application settings
   *
   * @param settings persisted application settings
   */
  void onSettingsLoaded(AppSettings settings);
}
