/*
 * Saves and reads GeoPlace objects in preferences, under a key built from the latitude and
 * longitude strings. The save and the later read must pass identical strings to meet: "51.5" and
 * "51.50" give different keys.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.GeoPlace;

/**
 * Names found for a point, kept by its rounded coordinates so a later failed lookup there can
 * fall back to them.
 */
public class AddressStorage {
    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        PreferenceHelper.saveObjectSPR(geoPlace, key(geoPlace.latitude, geoPlace.longitude), context);
    }

    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(key(latitude, longitude), GeoPlace.class, context);
    }

    private static String key(String latitude, String longitude) {
        // Example: "51.51" and "-0.13" give "GEO_PLACE_51.51,-0.13"; the strings are used as
        // given, with no rounding here.
        return "GEO_PLACE_" + latitude + "," + longitude;
    }
}
