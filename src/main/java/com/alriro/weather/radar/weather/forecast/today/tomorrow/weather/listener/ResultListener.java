/*
 * Callback reporting whether an operation succeeded, with a message.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

public interface ResultListener {
    void onResult(boolean success, String message);
}
