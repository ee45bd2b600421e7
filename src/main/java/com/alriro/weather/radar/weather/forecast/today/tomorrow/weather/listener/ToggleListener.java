/*
 * Callback reporting that a view was switched on or off.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

import android.view.View;

public interface ToggleListener {
    void onToggled(View view, boolean checked);
}
