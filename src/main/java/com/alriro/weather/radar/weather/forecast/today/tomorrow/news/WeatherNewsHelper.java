/*
 * Decides whether the weather news prompt may appear and switches the feature on or off, with all
 * state kept in shared preferences: an enable flag, the date of the last showing, the last check
 * time and a count of turn-offs. shouldShowWeatherNews reads the values that markShownToday and
 * saveLastCheckTime write. setWeatherNewsEnabled writes the flag, posts a status event and starts
 * or stops ScreenService. registerScreenReceiver and unregisterScreenReceiver share one static
 * receiver field.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Event;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

  // Receiver registered by registerScreenReceiver, kept so it can be unregistered later
  private static ScreenStateReceiver screenStateReceiver;

  /**
   * Returns true only when all of these hold: the feature is enabled (true if never set), the
   * local hour is 5 or later, today's dd/MM/yyyy date differs from the stored one, and more than
   * two hours have passed since the saved check time. Example: a check saved at 09:00 and a call
   * at 10:30 gives 5,400,000 ms, so the result is false.
   */
  public static boolean shouldShowWeatherNews(final Context context) {
    boolean isShow = false;
    boolean showWeatherNews = SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    if (showWeatherNews) {
      // The "HH" field runs from 0 to 23, so calls between 00:00 and 04:59 always return false.
      int hour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
      if (hour >= 5) {
        long currentTime = System.currentTimeMillis();
        String shownDate = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        if (!shownDate.equals(UtilsLib.getDateTime(currentTime, "dd/MM/yyyy"))) {
          long lastCheckTime = SharedPreference.getLong(context, "com.utilityFLAG_TIME_CHECK_SHOW_WEATHER_NEWS", 0L);
          // The absolute value measures distance either way, so a saved time later than now also
          // counts. An unset time of 0 gives the whole epoch time, which passes the check.
          long diff = Math.abs(currentTime - lastCheckTime);
          // 7,200,000 ms is two hours.
          if (diff > 7200000L) {
            isShow = true;
          } else {
            DebugLog.loge("Pat test time: " + diff);
          }
        } else {
          DebugLog.loge("Pat test flagStored: " + shownDate);
        }
      }
    }
    return isShow;
  }

  /**
   * shouldShowWeatherNews compares dates by exact string equality, so the stored format must stay
   * dd/MM/yyyy in both places.
   */
  public static void markShownToday(Context context) {
    SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
  }

  public static void incrementTurnOffCount(Context context) {
    int countTurnOffShow = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context);
    PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", (countTurnOffShow + 1), context);
  }

  public static void saveLastCheckTime(Context context) {
    SharedPreference.setLong(context, "com.utilityFLAG_TIME_CHECK_SHOW_WEATHER_NEWS", System.currentTimeMillis());
  }

  public static boolean isTurnOffCountBelowLimit(Context context) {
    int count = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context);
    // The limit is ten, so counts 0 through 9 return true.
    return count < 10;
  }

  public static void setWeatherNewsEnabled(Context context, boolean isEnabled) {
    SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnabled);
    // Subscribers receive the status change before the service is started or stopped.
    EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    if (isEnabled) {
      startScreenService(context);
    } else {
      stopScreenService(context);
    }
  }

  public static boolean isWeatherNewsEnabled(Context context) {
    return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
  }


  /**
   * Each call registers a new receiver and overwrites the static reference, so only the most
   * recent receiver can later be unregistered here. A failed registration leaves the previous
   * reference unchanged.
   */
  public static void registerScreenReceiver(Context context) {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      ScreenStateReceiver receiver = new ScreenStateReceiver();
      context.registerReceiver(receiver, filter);
      screenStateReceiver = receiver;
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  public static void unregisterScreenReceiver(Context context) {
    try {
      ScreenStateReceiver receiver = screenStateReceiver;
      if (receiver != null) {
        // The field is cleared before unregistering, so if unregisterReceiver throws, a later call
        // finds null and does nothing.
        screenStateReceiver = null;
        context.unregisterReceiver(receiver);
      }
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  public static void startScreenService(Context context) {
    // Stopping first means startService creates the service again, instead of sending another
    // start to one that is already running.
    stopScreenService(context);
    Intent intent = new Intent(context, ScreenService.class);
    context.startService(intent);
  }

  public static void stopScreenService(Context context) {
    Intent intent = new Intent(context, ScreenService.class);
    context.stopService(intent);
  }
}
