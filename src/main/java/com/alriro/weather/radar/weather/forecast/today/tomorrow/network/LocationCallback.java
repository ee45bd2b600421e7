/*
 * Receives outcomes of location and weather requests, each tagged with the RequestType that
 * produced it.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

public interface LocationCallback {
    void onSuccess(RequestType requestType, String response, String extra);
    void onError(RequestType requestType, int code, String message);
}
