/*
 * Keeps a static list of activities that register adds to and unregister removes from. Registering
 * the same activity twice adds it twice, and each unregister removes one entry.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.lifecycle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive.
 */
public class ActivityRegistry {
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
