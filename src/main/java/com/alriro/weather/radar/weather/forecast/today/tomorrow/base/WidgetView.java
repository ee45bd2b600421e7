/*
 * Marker for widget views; extends ActivityView and declares nothing further.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

public interface WidgetView extends ActivityView {
}
