/*
 * Detects the device's location by IP in up to two network steps. detectLocation uses the lookup
 * key stored in PreferenceHelper. When no key is stored and none has been asked for yet,
 * requestApiKey fetches one through the proxy URL, saves it and calls detectLocation again. Each
 * request arms a timeout on the shared handler, and each response removes both timeouts, so at
 * most one is pending. Outcomes reach the LocationCallback tagged CURRENT_LOCATION_IP, with code
 * -101 for every failure.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import android.content.Context;
import android.os.Handler;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationLoader {
    private Handler handler;
    private LocationCallback callback;
    /**
     * Set on the first key request and never cleared, so an instance asks for a key at most once;
     * later calls with an empty stored key go straight to the lookup.
     */
    private boolean keyRequested = false;
    private RequestType locationRequestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * These flags are volatile because the response callbacks write them and the timeout runnables
     * read them; locating stays true from the first request until a result, failure or timeout.
     */
    private volatile boolean locating = false;
    private volatile boolean apiKeyReady = true;
    private volatile boolean networkIdle = true;
    /**
     * Per-request timeout of 10 seconds, static and so shared by every instance.
     */
    private static int timeoutMs = 10000;

    public LocationLoader(LocationCallback locationCallback) {
        this.callback = locationCallback;
        // Handler() binds to the looper of the constructing thread, so the loader must be created
        // on a thread with a looper, and the timeouts run there.
        this.handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    public void detectLocation(final Context context) {
        // A null context returns without any callback.
        if (context == null) return;
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            // networkIdle false marks the lookup as in flight for networkTimeoutRunnable; the
            // response sets it back.
            networkIdle = false;
            locating = true;
            String url = UrlBuilder.buildIpFindUrl(apiKey);
            RequestHelper requestHelper = new RequestHelper();
            requestHelper.requestWithContext(context, url,
                    "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Object data) {
                    locating = false;
                    networkIdle = true;
                    handler.removeCallbacks(networkTimeoutRunnable);
                    handler.removeCallbacks(keyTimeoutRunnable);
                    // A response counts as a location only if its text contains country_code;
                    // anything else, including a failed request, reports error -101.
                    if (success && String.valueOf(data).contains("country_code")) {
                        callback.onSuccess(locationRequestType, String.valueOf(data), "");
                    } else {
                        if (callback != null)
                            callback.onError(locationRequestType, -101, "Detect current location failed.");
                    }
                }
            });
            try {
                // Both timeouts are cleared before this one is armed, so when the lookup follows a
                // key request, the key timeout cannot fire during it.
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);
                handler.postDelayed(networkTimeoutRunnable, timeoutMs);
            } catch (Exception e) {
            }
        }
    }

    private void requestApiKey(final Context context) {
        // locating is raised here as well, so isLocating covers the whole key-then-lookup chain.
        keyRequested = true;
        apiKeyReady = false;
        locating = true;
        String apiUrl = UrlBuilder.buildIpApiUrl();
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.requestSimple(apiUrl, "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                apiKeyReady = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);
                if (success) {
                    String apiKey = String.valueOf(data);
                    DebugLog.loge("apiKey received");
                    // Errors reach this callback as text, so a body that is empty or mentions
                    // com.android.volley or Exception is treated as a failed key request.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (callback != null) {
                            locating = false;
                            callback.onError(locationRequestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // Preferences are written only when the key has changed.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    }
                    // The key is now stored and non-empty, so this call takes the lookup branch
                    // instead of asking again.
                    detectLocation(context);
                } else {
                    locating = false;
                    if (callback != null) {
                        callback.onError(locationRequestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            handler.postDelayed(keyTimeoutRunnable, timeoutMs);
        } catch (Exception e) {
        }
    }

    /**
     * Fires after timeoutMs; while the lookup is still in flight, it cancels queued requests with
     * the lookup tag and reports failure.
     */
    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!networkIdle) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                // The cancelled request never calls back, so its flags are reset here.
                locating = false;
                networkIdle = true;
                if (callback != null) {
                    callback.onError(locationRequestType, -101, "Detect current location failed.");
                }
            }
        }
    };
    Runnable keyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the key request is unanswered; it cancels requests with the key tag
            // and reports failure without starting a lookup.
            if (!apiKeyReady) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                locating = false;

                if (callback != null) {
                    callback.onError(locationRequestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
