/*
 * Starts the weather news card when the screen turns on, provided WeatherNewsHelper allows it and
 * the app may draw over other apps. Below Android M it starts GetDataService, which shows the card
 * as a system dialog; from M on it launches DailyNewsDIalogActivity instead.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    DebugLog.loge("action: " + action);
    // Any other broadcast action, or a null one, is ignored.
    if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
      showNewsIfAllowed(context);
    }
  }

  public void showNewsIfAllowed(Context context){
    DebugLog.loge("can Show Weather News: " + WeatherNewsHelper.shouldShowWeatherNews(context));
    if(WeatherNewsHelper.shouldShowWeatherNews(context)) {
      if (RuntimePermissions.checkOverlayPermission(context)) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
          try {
            Intent service = new Intent(context, GetDataService.class);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(service);
          } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
          }
        }else {
          Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
          // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a receiver's
          // context, not an activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      }
    }
  }
}
