/*
 * Callback reporting that the view at a position was checked or unchecked.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

import android.view.View;

public interface ItemCheckListener {
    void onItemChecked(View view, int position, boolean checked);
}
