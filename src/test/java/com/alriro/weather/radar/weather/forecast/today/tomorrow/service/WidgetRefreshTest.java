/*
 * Checks the 4x1 widget's refresh button end to end under Robolectric. It stores an hour-old
 * forecast for Rome, creates the widget, waits for a whole-number temperature and then clicks
 * refresh. After the click the spinner must show over the unchanged temperature and WidgetService
 * must have a pending job. The test then calls the service's onHandleWork itself and waits for a
 * newer stored forecast with the spinner gone.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.AppTest;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sits beside WidgetService to run its queued work, which the system would hand it.
 */
@Config(shadows = WidgetRefreshTest.LauncherHost.class)
public class WidgetRefreshTest extends AppTest {
    /**
     * A launcher lays a partial update over the widget as drawn and inflates a full update anew.
     */
    @Implements(AppWidgetManager.class)
    public static class LauncherHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply writes the update's actions onto the view already on screen for this id
            // instead of inflating a new one, so views the partial update does not touch keep what
            // was drawn before.
            views.reapply(context(), getViewFor(appWidgetId));
        }
    }

    @Test
    public void theRefreshButtonFetchesTheForecastAndRedraws() {
        String key = WeatherUtils.buildLocationKey(41.9028, 12.4964);
        savePlace("Rome, Lazio, Italy", 41.9028, 12.4964);
        WeatherEntity old = cacheForecast(41.9028, 12.4964);
        // 3600000 ms is one hour. Backdating the cache lets the final wait tell a fresh fetch,
        // whose updated time is above hourAgo, from the stored copy.
        long hourAgo = System.currentTimeMillis() - 3600000;
        old.setUpdatedTime(hourAgo);
        ApplicationModules.getInstance().saveWeatherData(context(), key, old);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        // Full updates inflate a new view, so every check asks getViewFor again instead of keeping
        // one View.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // The regex takes an optional minus and digits, e.g. "-3" or "18", so the cached forecast
        // must be drawn before its value is read.
        waitFor(() -> text(widgets.getViewFor(id), R.id.tv_widget_temperature).matches("-?\\d+"));
        String shown = text(widgets.getViewFor(id), R.id.tv_widget_temperature);
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        idle();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        // The spinner is laid over the weather, which stays while the refresh runs.
        assertEquals(shown, text(widgets.getViewFor(id), R.id.tv_widget_temperature));
        JobScheduler jobs = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(WidgetService.class.getName(), jobs.getPendingJob(114).getService().getClassName());

        // The extras carry the refresh action and the same location key saved above, so the
        // service refreshes that saved place.
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(new Intent()
                .putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH", "")
                .putExtra("ADDRESS_ID", key));
        waitFor(() -> ApplicationModules.getInstance().getWeatherData(context(), key).getUpdatedTime() > hourAgo
                && widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }
}
