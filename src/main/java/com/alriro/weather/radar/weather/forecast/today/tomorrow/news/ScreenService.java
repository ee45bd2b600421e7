/*
 * Keeps a started service alive with no work of its own. onStartCommand returns START_STICKY, so
 * the system recreates the service after killing it, and onBind returns null, so clients cannot
 * bind to it.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the weather news card is on, so the process that listens for the screen turning on
 * (ScreenStateReceiver, registered by BaseApplication) stays alive.
 */
public class ScreenService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
