/*
 * Presenter for the radar screen. loadWeather turns stored preferences into an AppSettings object
 * and pushes it, then the place's name given at construction, to the attached RadarView.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.base.BasePresenter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.AppSettings;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
  private String addressName = "";
  private AppSettings settings;
  private double latitude = 0;
  private double longitude = 0;
  private Context context;
  private int zoom = 0;
  private String temperatureUnit = "";
  private String windSpeedUnit = "";

  /**
   * latitude and longitude are unboxed into primitives here, so passing a null Double throws
   * NullPointerException.
   */
  RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
    this.context = context;
    this.addressName = addressName;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public void detachView() {
    super.detachView();
  }

  /**
   * Settings are pushed to the view before the address is.
   */
  void loadWeather() {
    applySettings();
    showAddress();
  }


  private void showAddress() {
    // Any exception raised while pushing the name to the view is logged and swallowed, so
    // loadWeather still returns normally; a null name is skipped.
    try {
      if (addressName != null)
        getView().showAddress(addressName);
    } catch (Exception e) {
      DebugLog.loge(e);
    }

  }

  private void applySettings() {
    if (WeatherUtils.isFahrenheit(this.context)) {
      temperatureUnit = "F";
    } else {
      temperatureUnit = "C";
    }

    // Falls back to the Kmh constant's string form when no wind speed unit has been stored under
    // this key.
    windSpeedUnit = SharedPreference.getString(context,
        "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

    settings = new AppSettings(temperatureUnit, windSpeedUnit);

    if (getView() != null) {
      getView().onSettingsLoaded(settings);
    }
  }

}
