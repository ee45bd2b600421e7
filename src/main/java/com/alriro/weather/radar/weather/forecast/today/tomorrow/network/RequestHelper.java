/*
 * Issues GET requests through the application's shared Volley queue in four variants that differ
 * in how results reach the caller. The first gives a ResponseCallback the processed body or the
 * VolleyError. The second gives a LocationCallback the request type and a numeric error code, and
 * the third does the same while echoing back an extra string. The fourth gives a ResponseCallback
 * the raw body or an error text. Each variant builds a StringRequest that decodes the body as
 * UTF-8, turns caching off, optionally cancels queued requests under the same tag, then enqueues
 * the new one under that tag.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;

public class RequestHelper {

    /**
     * On success the callback gets the body after WeatherUtils.processResponse, with null turned
     * into an empty string. On failure it gets the VolleyError object itself as the second
     * argument.
     */
    public void requestSimple(final String url, final String tag, final boolean cancelPending, final ResponseCallback callback){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String newResponse = WeatherUtils.processResponse(response);
                DebugLog.logd("response: "+ newResponse);
                if (callback != null)
                    callback.onResult(true, (newResponse == null ? "" : newResponse));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.onResult(false, error);
            }
        }) {
            // The body is decoded as UTF-8 whatever charset the response headers name. Cache
            // headers are still parsed, although setShouldCache(false) keeps the result out of the
            // cache. An exception while decoding leaves parsed as null, and that null is what is
            // returned.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        // A 5000 ms initial timeout, no retries and a zero backoff multiplier, so a request fails
        // once five seconds pass without a response.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
        // Each call goes to the network instead of being served from Volley's cache.
        stringRequest.setShouldCache(false);

        try {
            // Cancelling by tag first drops any still-pending request under the same tag. Volley
            // delivers nothing for a cancelled request, so only the newest request's listener
            // runs.
            if (cancelPending)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);

            // Any exception while cancelling or enqueuing is swallowed, and the callback is then
            // never called.
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    /**
     * On success the callback gets the processed body and an empty extra string; errors are turned
     * into status codes.
     */
    public void requestWithListener(final String url, final String tag, final boolean cancelPending,
                                    final LocationCallback callback, final RequestType requestType){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String newResponse = WeatherUtils.processResponse(response);
                DebugLog.logd("response: "+ newResponse);

                // A null processed body is passed on as null here, unlike in requestSimple.
                if (callback != null)
                    callback.onSuccess(requestType, newResponse, "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                // Each error type is reported with its own status code
                if (callback != null){
                    // The order of tests matters: NoConnectionError extends NetworkError in
                    // Volley, so it is checked first and reports 201 rather than the 102 given to
                    // other network errors.
                    if (error instanceof TimeoutError){
                        callback.onError(requestType, 408, "Network Error");
                    }else if(error instanceof NoConnectionError){
                        callback.onError(requestType, 201, "Network Error");
                    }else if(error instanceof AuthFailureError){
                        callback.onError(requestType, 401, "Network Error");
                    }else if(error instanceof ServerError){
                        callback.onError(requestType, 100, "Network Error");
                    }else if (error instanceof NetworkError){
                        callback.onError(requestType, 102, "Network Error");
                    }else if(error instanceof ParseError){
                        callback.onError(requestType, 103, "Network Error");
                    }
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
        stringRequest.setShouldCache(false);

        try {
            if (cancelPending)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    /**
     * Works like requestWithListener, except the extra string is passed back unchanged in
     * onSuccess alongside the processed body.
     */
    public void requestWithTag(final String url, final String tag, final boolean cancelPending,
                               final LocationCallback callback, final RequestType requestType, final String extra){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The logged text and the text passed to onSuccess come from two separate
                // processResponse calls on the same raw response.
                DebugLog.logd("response: "+ WeatherUtils.processResponse(response));
                if (callback != null)
                    callback.onSuccess(requestType, WeatherUtils.processResponse(response), extra);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                // Each error type is reported with its own status code
                if (callback != null){
                    // Uses the same order and codes as requestWithListener, with NoConnectionError
                    // checked ahead of its superclass NetworkError.
                    if (error instanceof TimeoutError){
                        callback.onError(requestType, 408, "Network Error");
                    }else if(error instanceof NoConnectionError){
                        callback.onError(requestType, 201, "Network Error");
                    }else if(error instanceof AuthFailureError){
                        callback.onError(requestType, 401, "Network Error");
                    }else if(error instanceof ServerError){
                        callback.onError(requestType, 100, "Network Error");
                    }else if (error instanceof NetworkError){
                        callback.onError(requestType, 102, "Network Error");
                    }else if(error instanceof ParseError){
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
        stringRequest.setShouldCache(false);

        try {
            if (cancelPending)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }

    /**
     * Unlike the other three variants, this one delivers the raw body without processResponse. It
     * sets no retry policy, so Volley's default timeout and retry settings apply.
     */
    public void requestWithContext(final Context context, final String url, final String tag, boolean cancelPending,
                                   final ResponseCallback callback){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null or empty body counts as failure and is reported with the text "Server
                // error"; a non-empty body succeeds.
                if (response != null && !response.isEmpty()){
                    if (callback != null)
                        callback.onResult(true, response);
                }else{
                    if (callback != null)
                        callback.onResult(false, "Server error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is passed in its string form, or as "null" if the error itself is
                // null.
                if (callback != null)
                    callback.onResult(false, String.valueOf(error));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignore) {
                }
                return parsed;
            }
        };

        stringRequest.setShouldCache(false);
        try {
            // As in the other variants, tag cancellation runs before the new request is added, so
            // it never cancels the new request itself.
            if (cancelPending)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);

            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignore){

        }
    }
}
