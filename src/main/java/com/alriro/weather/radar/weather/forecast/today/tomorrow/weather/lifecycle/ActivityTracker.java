/*
 * attach replaces the held activity. detach clears it only when given that same activity, so a
 * late detach from an older activity leaves a newer one in place.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.lifecycle;

import android.app.Activity;

/**
 * The activity in front, while one is.
 */
public class ActivityTracker {
    private static Activity current;

    public static void attach(Activity activity) {
        current = activity;
    }

    public static void detach(Activity activity) {
        if (current == activity) current = null;
    }
}
