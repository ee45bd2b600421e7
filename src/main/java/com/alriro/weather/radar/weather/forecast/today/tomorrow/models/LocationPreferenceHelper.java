/*
 * Stores the value in the default preferences through PreferenceHelper, so a position never saved
 * reads as 0.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.models;

import android.content.Context;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;

/**
 * Persists one int under the key "POSITION"; the setter and getter must keep the same key.
 */
public class LocationPreferenceHelper {

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
