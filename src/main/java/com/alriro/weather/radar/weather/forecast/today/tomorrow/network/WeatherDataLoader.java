/*
 * Fetches forecast data through the proxy, with a freshness check and one request at a time per
 * kind. fetchWeather and fetchWeatherThirtyMin skip the network when the last update is recent and
 * report error -101 instead. Otherwise requestWeather sends the forecast request, while
 * requestWeatherHourly sends a history request for a given time. Each kind has its own in-flight
 * flag, handler, timeout runnable and request tag, so a main and an hourly request can run
 * together. A body must contain timezone and hourly to count as a success.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import com.utility.UtilsLib;
import android.os.Handler;
import android.util.Log;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataLoader {
    private Handler handler;
    private Handler hourlyHandler;
    private LocationCallback callback;
    /**
     * Defaults to WEATHER_REQUEST; the two-argument constructor overrides it, which also changes
     * the request tag and the type passed to callbacks.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    /**
     * Passed as the extra argument of a successful main-request callback, so it must be set before
     * fetching.
     */
    private String extraInfo = "";

    public WeatherDataLoader(LocationCallback locationCallback) {
        this.callback = locationCallback;
    }

    public WeatherDataLoader(RequestType type, LocationCallback locationCallback) {
        this.callback = locationCallback;
        this.requestType = type;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Sets the main in-flight flag directly; requestWeather rejects new calls while it is true.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void fetchWeather(double lat, double lng, long updated) {
        DebugLog.loge("getWeatherData");
        // An update time of 0 or less always requests. Otherwise an update 10 minutes old gives
        // 600000 < 900000 ms, so no request is made and the callback gets -101 with an empty
        // message.
        if (updated > 0 && System.currentTimeMillis() - updated < 900000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: "
                    + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + UtilsLib.getDateTime(updated, "HH:mm:ss"));
            if (callback != null)
                callback.onError(requestType, -101,"");
        } else {
            requestWeather(lat, lng);
        }
    }

    public void fetchWeatherThirtyMin(double lat, double lng, long updated) {
        // Same check with a 30-minute window: an update 20 minutes old (1200000 ms) is skipped,
        // while one 40 minutes old is fetched.
        if (updated > 0 && System.currentTimeMillis() - updated < 1800000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: "
                    + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + UtilsLib.getDateTime(updated, "HH:mm:ss"));
            if (callback != null)
                callback.onError(requestType, -101,"");
        } else {
            requestWeather(lat, lng);
        }
    }

    private void requestWeather(double lat, double lng) {
        // A call while a request is in flight fails at once with -101 instead of queueing.
        if (requesting) {
            if (callback != null)
                callback.onError(requestType, -101, "");
        } else {
            requesting = true;
            String urlForecast = UrlBuilder.buildForecastUrl(lat, lng);
            RequestHelper requestHelper = new RequestHelper();
            // The tag is GET_WEATHER_DATA plus the type name, e.g.
            // GET_WEATHER_DATAWEATHER_REQUEST, and the timeout cancels by it; loaders of the same
            // type share it.
            requestHelper.requestSimple(urlForecast, "GET_WEATHER_DATA" +
                    requestType.toString(), true, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Object data) {
                    requesting = false;
                    if (success) {
                        String weather = String.valueOf(data);
                        // Only a non-empty body mentioning both timezone and hourly succeeds; null
                        // data becomes the text null and fails this check.
                        if (weather != null && !weather.isEmpty() &&
                                weather.contains("timezone") && weather.contains("hourly")) {
                            if (callback != null)
                                callback.onSuccess(requestType, weather, extraInfo);
                        } else {
                            if (callback != null)
                                callback.onError(requestType, -101, "");
                        }
                    } else {
                        if (callback != null)
                            callback.onError(requestType, -101, "");
                    }
                }
            });
            // The handler is created on the first request, so it binds to that thread's looper,
            // and the timeout runs there.
            if (handler == null)
                handler = new Handler();
            // Any earlier timeout is removed, so only this request's timeout is pending, 10
            // seconds out.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 10000);
        }
    }

    // Cancels the weather request if it is still running when the timeout fires
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only if no response has arrived: it cancels requests with this loader's tag and
            // reports -101.
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());
                if (callback != null)
                    callback.onError(requestType, -101, "");
            }
        }
    };

    public void requestWeatherHourly(double lat, double lng, final long time) {
        if (hourlyRequesting) {
            if (callback != null)
                callback.onError(hourlyRequestType, -101, "");
        } else {
            hourlyRequesting = true;
            // The time is sent to the history endpoint and echoed back as the callback's extra
            // text, e.g. 1000 becomes the string 1000.
            String urlForecast = UrlBuilder.buildHistoryUrl(lat, lng, time);
            RequestHelper requestHelper = new RequestHelper();
            requestHelper.requestSimple(urlForecast, "GET_WEATHER_DATA" +
                    hourlyRequestType.toString(), true, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Object data) {
                    hourlyRequesting = false;
                    if (success) {
                        String weather = String.valueOf(data);
                        if (weather != null && !weather.isEmpty() &&
                                weather.contains("timezone") && weather.contains("hourly")) {
                            if (callback != null)
                                callback.onSuccess(hourlyRequestType, weather, String.valueOf(time));
                        } else {
                            if (callback != null)
                                callback.onError(hourlyRequestType, -101, "");
                        }
                    } else {
                        if (callback != null)
                            callback.onError(hourlyRequestType, -101, "");
                    }
                }
            });
            // Created lazily like the main handler and bound to the looper of the thread that
            // makes the first hourly request.
            if (hourlyHandler == null)
                hourlyHandler = new Handler();
            hourlyHandler.removeCallbacks(hourlyTimeoutRunnable);
            hourlyHandler.postDelayed(hourlyTimeoutRunnable, 10000);
        }
    }

    // Cancels the hourly request if it is still running when the timeout fires
    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (callback != null)
                    callback.onError(hourlyRequestType, -101, "");
            }
        }
    };
}
