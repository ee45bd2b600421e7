package com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver;

import com.utility.UtilsLib;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.PermissionHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Call-state flags are only updated when phone-state permission is granted; otherwise they
     * keep their current values, false by default.
     */
    public volatile boolean offHook = false;
    public volatile boolean ringing = false;

    // The onReceive() method monitors the device for two broadcast actions, android.intent.action.SCREEN_ON, and android.intent.action.BOOT_COMPLETED.
    public void onReceive(Context context, Intent intent) {
        // A disabled lock screen is stopped before any call-state or network checks run.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            // Lock screen is disabled
            WeatherUtils.stopLockScreen(context);
            return;
        }

        String intentAction = intent.getAction();

        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Track whether a phone call is in progress
            switch (tm.getCallState()) {

                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    this.ringing = true;
                    break;

                // Answering a call clears ringing, so only offHook blocks the lock screen during
                // the call.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    this.offHook = true;
                    this.ringing = false;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    this.ringing = false;
                    this.offHook = false;
                    break;
            }
        }

        // The Intent defines the new Service to create.
        final Intent lockScreenServiceIntent = new Intent(context, LockScreen.class);

        // Make sure the Lockscreen service isn't already running
        context.stopService(lockScreenServiceIntent);

        // The service starts only with network access, on screen-on or boot, with no call ringing
        // or off hook, KEY_LOCK_SCREEN set and at least one saved address. Every other path stops
        // the lock screen.
        if (UtilsLib.isNetworkConnect(context) && (intentAction.equals(Intent.ACTION_SCREEN_ON) || intentAction.equals(Intent.ACTION_BOOT_COMPLETED))) {
            // If the screen is on or wake on boot we check for an active phone call
            // If there is no active phone call we can start the lock screen service
            if (!this.offHook && !this.ringing) {

                if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {

                    try {
                        // A failure while reading the address list is logged, and the service
                        // stays stopped by the stopService call above.
                        if (!ApplicationModules.getAddressList(context).isEmpty()) {

                            context.startService(lockScreenServiceIntent);
                        }

                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }

                } else {
                    WeatherUtils.stopLockScreen(context);
                }
            } else {
                WeatherUtils.stopLockScreen(context);
            }
        } else {
            WeatherUtils.stopLockScreen(context);
        }
    }
}
