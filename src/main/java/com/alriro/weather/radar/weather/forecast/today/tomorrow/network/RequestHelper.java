package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;

/**
 * Each method sends a request for url, files it under tag and reports through the callback. A null
 * callback is allowed and simply hears nothing.
 */
public class RequestHelper {

    public void requestSimple(final String url, final String tag, final boolean useDefaultParam, final ResponseCallback callback){
        l stringRequest = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String response) {
                // Only this method turns a null processed response into an empty string, so
                // onResult here never receives null.
                String newResponse = WeatherUtils.processResponse(response);
                DebugLog.logd("response: "+ newResponse);
                if (callback != null)
                    callback.onResult(true, (newResponse == null ? "" : newResponse));
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                if (callback != null)
                    callback.onResult(true, error);
            }
        }) {
            @Override
            protected p<String> a(k response) {
                p<String> parsed = null;
                try {
                    // The bytes are always decoded as UTF-8, whatever charset the response
                    // declares. Any exception leaves parsed null, and that null is what gets
                    // returned.
                    parsed = p.a(new String(response.b, "UTF-8"), com.a.a.a.g.a(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.a(new com.a.a.e(5000, 0, 0.0f));
        stringRequest.a(false);

        // Any exception while queueing is swallowed, and then the callback is never invoked.
        try {
            if (useDefaultParam)
                BaseApplication.getInstance().getRequestQueue().a(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    public void requestWithListener(final String url, final String tag, final boolean useDefaultParam,
                                    final LocationCallback callback, final RequestType requestType){
        l stringRequest = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String response) {
                String newResponse = WeatherUtils.processResponse(response);
                DebugLog.logd("response: "+ newResponse);

                // A null processed response is passed to onSuccess unchanged here, with an empty
                // extra.
                if (callback != null)
                    callback.onSuccess(requestType, newResponse, "");
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                // Each error type is reported with its own status code
                if (callback != null){
                    // Branches are tried in this order, so an error matching several types gets
                    // the first code. An error matching none of them reaches no callback at all.
                    if (error instanceof t){
                        callback.onError(requestType, 408, "Network Error");
                    }else if(error instanceof com.a.a.l){
                        callback.onError(requestType, 201, "Network Error");
                    }else if(error instanceof com.a.a.a_2){
                        callback.onError(requestType, 401, "Network Error");
                    }else if(error instanceof s){
                        callback.onError(requestType, 100, "Network Error");
                    }else if (error instanceof j){
                        callback.onError(requestType, 102, "Network Error");
                    }else if(error instanceof m){
                        callback.onError(requestType, 103, "Network Error");
                    }
                }

            }
        }) {
            @Override
            protected p<String> a(k response) {
                p<String> parsed = null;
                try {
                    parsed = p.a(new String(response.b, "UTF-8"), com.a.a.a.g.a(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.a(new com.a.a.e(5000, 0, 0.0f));
        stringRequest.a(false);

        try {
            if (useDefaultParam)
                BaseApplication.getInstance().getRequestQueue().a(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    public void requestWithTag(final String url, final String tag, final boolean useDefaultParam,
                               final LocationCallback callback, final RequestType requestType, final String extra){
        l stringRequest = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String response) {
                // processResponse runs once for the log and again for the callback, so it must
                // give the same result for the same input.
                DebugLog.logd("response: "+ WeatherUtils.processResponse(response));
                if (callback != null)
                    callback.onSuccess(requestType, WeatherUtils.processResponse(response), extra);
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                // Each error type is reported with its own status code
                if (callback != null){
                    if (error instanceof t){
                        callback.onError(requestType, 408, "Network Error");
                    }else if(error instanceof com.a.a.l){
                        callback.onError(requestType, 201, "Network Error");
                    }else if(error instanceof com.a.a.a_2){
                        callback.onError(requestType, 401, "Network Error");
                    }else if(error instanceof s){
                        callback.onError(requestType, 100, "Network Error");
                    }else if (error instanceof j){
                        callback.onError(requestType, 102, "Network Error");
                    }else if(error instanceof m){
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected p<String> a(k response) {
                p<String> parsed = null;
                try {
                    parsed = p.a(new String(response.b, "UTF-8"), com.a.a.a.g.a(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.a(new com.a.a.e(5000, 0, 0.0f));
        stringRequest.a(false);

        try {
            if (useDefaultParam)
                BaseApplication.getInstance().getRequestQueue().a(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    public void requestWithContext(final Context context, final String url, final String tag, boolean customRetryPolicy,
                                   final ResponseCallback callback){
        l stringRequest = new l(0, url, new p.b_2<String>() {
            @Override
            public void a(String response) {
                // The raw response goes to the callback without processResponse. A null or empty
                // body is reported as a failure with the text "Server error".
                if (response != null && !response.isEmpty()){
                    if (callback != null)
                        callback.onResult(true, response);
                }else{
                    if (callback != null)
                        callback.onResult(false, "Server error");
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                // String.valueOf turns the error into text and yields "null" for a null error
                // instead of throwing.
                if (callback != null)
                    callback.onResult(false, String.valueOf(error));
            }
        }) {
            @Override
            protected p<String> a(k response) {
                p<String> parsed = null;
                try {
                    parsed = p.a(new String(response.b, "UTF-8"), com.a.a.a.g.a(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.a(false);
        try {
            if (customRetryPolicy)
                BaseApplication.getInstance().getRequestQueue().a(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }
}
