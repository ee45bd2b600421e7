/*
 * Callback reporting a click on the view at a given position.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
