/*
 * Four callbacks matching a screen's start, stop, resume and pause events.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.lifecycle;

public interface LifecycleListener {
    void onStart();

    void onStop();

    void onResume();

    void onPause();
}
