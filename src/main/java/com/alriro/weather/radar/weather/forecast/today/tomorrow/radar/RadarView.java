package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.base.BaseView;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.AppSettings;

/**
 * The radar screen, which receives the page URL and the current settings from RadarPresenter.
 */
public interface RadarView extends BaseView, RadarTypeListener {
  /**
   * Load URL
   *
   * @param url radar page url
   */
  void showUrl(String url);

  /**
   * Load application settings
   *
   * @param settings persisted application settings
   */
  void onSettingsLoaded(AppSettings settings);
}
