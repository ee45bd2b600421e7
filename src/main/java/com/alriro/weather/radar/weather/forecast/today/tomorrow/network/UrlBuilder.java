/*
 * Builds request URLs as plain strings. buildIpFindUrl addresses the IP lookup service directly
 * with the given key. Every other builder assembles a query of version, type, app_id and request,
 * where request is the upstream URL carrying the TOH_KEY placeholder. That whole query is encoded
 * with WeatherUtils.encodeParam and appended as the param of the proxy endpoint, and the unencoded
 * query is logged first.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.network;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {
    public static String buildIpFindUrl(String key) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://ipfind.co/me?auth=");
        // The key is appended as given, without encoding; an empty key yields a URL ending in
        // auth=.
        builder.append(key);
        return builder.toString();
    }

    public static String buildIpApiUrl() {
        StringBuilder builder = new StringBuilder();
        // Key requests use type 1, geocoding uses type 4, forecasts use type 2 and history uses
        // type 5.
        builder.append("version=1&");
        builder.append("type=1");
        builder.append("&app_id=").append("com.alriro.weather.radar.weather.forecast.today.tomorrow");
        builder.append("&request=https://ipfind.co/me?auth=TOH_KEY");
        String s = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://weatherapi.example/api.php?param=" + s).trim();
    }

    public static String buildGeocodeUrl(double lat, double lng) {
        DecimalFormat precision = new DecimalFormat("#.####");
        precision.format(lat).replaceAll("\\,", ".");
        precision.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=").append("com.alriro.weather.radar.weather.forecast.today.tomorrow");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended as Java's default double text, which always uses a dot: 21.0285
        // and 105.8542 give latlng=21.0285,105.8542.
        builder.append("latlng=").append(lat).append(",").append(lng);
        builder.append("&key=TOH_KEY");
        String s = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://weatherapi.example/api.php?param=" + s).trim();
    }

    public static String buildAddressUrl(String address) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=").append("com.alriro.weather.radar.weather.forecast.today.tomorrow");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is encoded on its own with encodeQuery before the whole query goes through
        // encodeParam.
        builder.append("address=").append(WeatherUtils.encodeQuery(address));
        builder.append("&key=TOH_KEY");
        String s = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://weatherapi.example/api.php?param=" + s).trim();
    }

    public static String buildForecastUrl(double lat, double lng) {
        DecimalFormat precision = new DecimalFormat("#.00");
        precision.format(lat).replaceAll("\\,", ".");
        precision.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=2");
        builder.append("&app_id=").append("com.alriro.weather.radar.weather.forecast.today.tomorrow");
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // Forecast coordinates go into the upstream path after the key placeholder, e.g.
        // .../TOH_KEY/10.5,20.25.
        builder.append(lat).
                append(",").append(lng);
        String s = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://weatherapi.example/api.php?param=" + s).trim();
    }

    public static String buildHistoryUrl(double lat, double lng, long unixDate) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=5");
        builder.append("&app_id=").append("com.alriro.weather.radar.weather.forecast.today.tomorrow");
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // History adds the time as a third path segment: lat 10.5, lng 20.25 and unixDate 1000
        // give .../TOH_KEY/10.5,20.25,1000.
        builder.append(lat).
                append(",").append(lng).append(",").append(unixDate);
        String s = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return ("http://weatherapi.example/api.php?param=" + s).trim();
    }
}
