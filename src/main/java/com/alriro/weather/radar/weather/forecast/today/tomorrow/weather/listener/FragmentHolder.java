/*
 * Keeps one BaseWeatherFragment, passed to the constructor, in a private field.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.BaseWeatherFragment;

public class FragmentHolder {
    private BaseWeatherFragment fragment;

    public FragmentHolder(BaseWeatherFragment f) {
        fragment = f;
    }


}
