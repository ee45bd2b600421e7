/*
 * Starts NotificationService whenever this receiver gets a broadcast, but only while the
 * KEY_NOTIFICATION_ONGOING preference is true; any exception from the check or the start is logged
 * instead of propagating.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            // Checked on every delivery, so switching the setting off stops further service
            // starts.
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context))
                context.startService(new Intent(context, NotificationService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
