package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

public interface LocationCallback {
    void onSuccess(RequestType requestType, String weather, String address);
    void onError(RequestType requestType, int code, String message);
}
