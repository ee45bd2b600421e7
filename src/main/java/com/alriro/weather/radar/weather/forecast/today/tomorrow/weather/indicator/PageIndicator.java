/*
 * Callbacks that lock screen pages raise to their host when the screen unlocks or when the unlock
 * bar or hour list is touched.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.indicator;

/**
 * What the lock screen pages report to the screen that holds them.
 */
public interface PageIndicator {
    void onUnlocked();

    void onUnlockBarTouch();

    void onHourListTouch();
}
