/*
 * Holds no state: each broadcast only logs a tick and hands the context to
 * WeatherUtils.updateWidgets, so how often widgets refresh depends entirely on which broadcasts
 * the receiver is registered for.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;

/**
 * Refreshes the displayed time through WeatherUtils.updateWidgets on every broadcast it receives.
 */
public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        WeatherUtils.updateWidgets(context);
    }
}
