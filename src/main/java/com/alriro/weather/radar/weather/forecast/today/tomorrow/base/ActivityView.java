/*
 * Marker interface for views hosted by an activity; adds nothing to BaseView.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

public interface ActivityView extends BaseView {
}
