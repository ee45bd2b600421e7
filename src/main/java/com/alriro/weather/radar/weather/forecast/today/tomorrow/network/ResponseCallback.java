/*
 * One callback per request, carrying a success flag and untyped response data.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

public interface ResponseCallback {
    void onResult(boolean success, Object data);
}
