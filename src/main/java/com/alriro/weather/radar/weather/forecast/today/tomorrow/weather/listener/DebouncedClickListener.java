/*
 * Drops rapid repeat clicks: onClick is final and forwards to onDebouncedClick only when more than
 * 600 ms of uptime passed since the previous click.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime;

    public abstract void onDebouncedClick(View view);

    @Override
    public final void onClick(View view) {
        long cur = SystemClock.uptimeMillis();
        long elapsedTime = cur - lastClickTime;
        // Updated even for dropped clicks, so clicks at 1000, 1400 and 1900 ms give gaps of 400
        // and 500 and neither later one fires.
        lastClickTime = cur;
        if (elapsedTime > 600) {
            onDebouncedClick(view);
        }
    }
}
