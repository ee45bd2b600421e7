/*
 * Keeps two listener lists, weather fragments and clocks. Each concrete refresh calls
 * notifyFragments with a Hook holding the redraw step. Every fragment whose view exists gets the
 * hook, then every clock is told to update its time. Registration ignores duplicates, and removing
 * something not registered does nothing.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.formatter;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.BaseWeatherFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.clock.ClockListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A hub that tells the open weather screens that a setting changed, so they redraw the values it
 * shapes. Screens whose views are not built yet are skipped; they read the setting when they are.
 */
public abstract class WeatherFormatter {
    /**
     * Copy-on-write lists let a listener add or remove itself during notification without
     * ConcurrentModificationException; each loop walks the list as it was when the loop began.
     */
    private final List<BaseWeatherFragment> fragments = new CopyOnWriteArrayList<>();
    private final List<ClockListener> clocks = new CopyOnWriteArrayList<>();

    public void addListener(BaseWeatherFragment fragment) {
        // The contains check keeps each fragment once, so it is hooked once per notification.
        if (!fragments.contains(fragment)) fragments.add(fragment);
    }

    public void removeListener(BaseWeatherFragment fragment) {
        fragments.remove(fragment);
    }

    public void addListener(ClockListener clock) {
        if (!clocks.contains(clock)) clocks.add(clock);
    }

    public void removeListener(ClockListener clock) {
        clocks.remove(clock);
    }

    public abstract void refresh();

    protected void notifyFragments(Hook hook) {
        for (BaseWeatherFragment fragment : fragments) {
            // A fragment without a view is skipped, not dropped; it stays registered for later
            // notifications.
            if (fragment.getView() != null) hook.apply(fragment);
        }
        // Clocks run after the fragments and on every notification, whatever the hook does.
        for (ClockListener clock : clocks) {
            clock.updateTime();
        }
    }

    protected interface Hook {
        void apply(BaseWeatherFragment fragment);
    }
}
