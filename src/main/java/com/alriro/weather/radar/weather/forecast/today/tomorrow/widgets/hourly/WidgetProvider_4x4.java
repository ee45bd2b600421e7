/*
 * Renders a four-row weather widget for one widget id: it resolves the saved address for the
 * widget's position, fetches weather for it off the main thread, then fills text, icons, click
 * actions and lists before pushing a full update. drawWidget is the entry point; with no address
 * it pushes an empty layout and stops, otherwise it starts a WidgetLoadTask whose onPostExecute
 * hands the result to fillViews. updateWidget is a lighter path that only swaps the refresh icon
 * and its animation through a partial update. The base class supplies the shared settings
 * (timeFormat, temperatureUnit, addressCount) and the widgetNavigator used for both address lookup
 * and fetching.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.SettingActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started load; a task started earlier for another widget id
     * keeps running but is no longer referenced here.
     */
    private WidgetLoadTask loadTask = null;

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * Height checks run in a fixed order, so the first match wins: if both meetsMaxHeight and
     * meetsMinHeight are true, the note8 layout is used; with no match the plain view_widget_4x4
     * layout is kept.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x4;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_4x4_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_4x4_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_4x4_hl;
        }
        return layoutId;
    }

    /**
     * A partial update applies just these two visibility changes to the views already on screen; a
     * full updateAppWidget with this otherwise empty RemoteViews would replace all shown content.
     */
    @Override
    public void updateWidget(Context context, int i) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(i)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(i, remoteViews);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        // Created on first use, so any path that draws a widget has a navigator before resolving
        // addresses or fetching.
        if (null == widgetNavigator) {
            widgetNavigator = new WidgetAddressManager();
        }
        // The stored position picks which saved address this widget shows; next/previous actions
        // move between positions.
        int index = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, index, appWidgetId);


        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Without an address no load task is started, and the widget gets the empty layout instead
        // of the weather layout.
        if (address == null) {
            RemoteViews views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        // This key is passed to the task for fetching and reused in fillViews to check whether the
        // location has already been loaded.
        final String latlng = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        // One task field serves every widget id of this provider instance; a new update cancels
        // a pending load for the same widget only. After cancel, onPostExecute does not run, so stale views are
        // never pushed.
        if (loadTask != null && loadTask.widgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        // The string argument to execute is ignored, since fetchWeather passes only the stored
        // location.
        loadTask = new WidgetLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, latlng);
        loadTask.execute("");
    }


    /**
     * Captures everything fillViews needs, so the fetch and the later fill use the same
     * RemoteViews, address and widget id.
     */
    private class WidgetLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WidgetLoadTask(Context context, AppWidgetManager manager, int widgetId,
                              RemoteViews views,
                              Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String[] params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String[] params) {
            return widgetNavigator.fetchWeather(context, location);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            fillViews(context, manager, widgetId, views, address, location, weatherEntity);
        }
    }

    /**
     * Sets device-clock time and date first as defaults, overwrites them with location-based
     * values when weather exists, then always wires click intents and refresh visibility before
     * the single full update at the end.
     */
    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                           RemoteViews remoteViews, Address address, String latlng,
                           WeatherEntity weatherEntity) {
        // Set only when a refresh is requested because data is missing; it later forces the
        // spinner on regardless of the stored refreshing flag.
        boolean isRequested = false;
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // With "12h" the hour and the AM/PM marker go to separate views; any other setting leaves
        // the marker view empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weatherEntity == null) {
            // A refresh is requested only for a location key not yet in loadedLocations and only
            // with network, so repeated draws of a location already in the set fall back to
            // placeholders without requesting again.
            if (!WidgetPreferences.loadedLocations.contains(latlng) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                isRequested = true;
            } else isRequested = false;
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.refreshWidget(context, appWidgetId);
        } else {
            // The offset is read as hours and turned into milliseconds, e.g. "5.5" gives 5.5 ×
            // 3,600,000 = 19,800,000; if it cannot be parsed, 0 is passed to the time formatter.
            int timezoneOffsetMillis = 0;
            try {
                timezoneOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset())
                        * 60 * 60 * 1000);
            } catch (Exception err) {
                DebugLog.loge(err);
            }
            remoteViews.setTextViewText(R.id.tv_widget_date,
                    formatDateLabel(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, DateHelper
                    .formatCurrentTime(timezoneOffsetMillis, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateHelper
                        .formatCurrentTime(timezoneOffsetMillis, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateHelper.
                        formatCurrentTime(timezoneOffsetMillis, "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(
                    weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(
                    weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                    IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            // Stored temperatures are treated as Fahrenheit; for "C" the value is rounded,
            // converted, then rounded again. The daily data must hold at least one entry, since
            // index 0 is read for today's max and min.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(
                        WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0)
                                .getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(
                        WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0)
                                .getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(
                        WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            // Clears any bitmap in the background view so only the drawable background set above
            // shows.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds a label such as "(Rain) 40%": the type in parentheses appears only when one
            // is set, and the probability is a fraction scaled by 100 and truncated, so "0.4"
            // gives 40.
            StringBuilder rainType = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, weatherEntity.getCurrently().getPrecipType())) {
                rainType.append("(").append(WeatherUtils.getPrecipTypeLabel(context,
                        weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability is read as "0"; a string that fails to parse gives " 0", so
                // the label always ends in a number and "%".
                rainType.append(" ").append((int) (100 * Float.parseFloat(
                        weatherEntity.getCurrently().getPrecipProbability() == null ?
                                "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                rainType.append(" " + 0);
            }
            rainType.append("%");

            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, rainType.toString());
            // Humidity is a fraction scaled to a percentage, e.g. 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(
                    Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");

            // Reload data older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1000 * 60
                    * 30 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            // Reached only when weather data is present; the placeholder branch does not call it.
            bindRemoteAdapters(context, remoteViews, appWidgetId);

            WeatherUtils.refreshWidget(context, appWidgetId);
        }

        // Receivers match these exact action strings, so a change here must be made in the
        // matching intent handling too.
        PendingIntent pendingNextIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");

        PendingIntent mPendingPrevIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");

        PendingIntent mPendingActionRefresh = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");

        final PendingIntent hourly_pending_intentTemplate = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");

        final PendingIntent daily_pending_intentTemplate = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, mPendingPrevIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, mPendingActionRefresh);

        // Clicks on list items are filled into these templates, one for the hourly list and one
        // for the daily list.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourly_pending_intentTemplate);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, daily_pending_intentTemplate);

        PendingIntent refreshPending = buildActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshPending);

        // Arrows appear only when addressCount is above 1, so with zero or one saved address there
        // is nothing to step through.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // Mirrors updateWidget so a full redraw keeps the refresh state; the isRequested check
        // must follow it to override the stored flag when a request was just made.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (isRequested) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // The widget id is used as the action, so PendingIntents for different widgets stay
        // distinct even though all use request code 0; extras alone would not separate them, and
        // FLAG_UPDATE_CURRENT then replaces the extras of a matching one.
        Intent appInfo = new Intent(context, SettingActivity.class);
        appInfo.setAction(String.valueOf(appWidgetId));
        appInfo.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK clears any existing task for the activity before it starts.
        appInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent infoPending = PendingIntent.getActivity(context, 0, appInfo,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, infoPending);
        // Sent last so every setting made above reaches the widget in one full update.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }


    /**
     * Used when no address resolves: shows only the device date (weekday plus the app's date
     * format) and time, with AM/PM kept in the same view in 12h mode, and opens settings when
     * tapped.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormat(context));
        views.setTextViewText(R.id.tv_day_widget_empty, day);
        if (timeFormat.equals("12h")) {
            String time = UtilsLib.getDateTime(
                    System.currentTimeMillis(),
                    "hh:mm a");
            views.setTextViewText(R.id.tv_time_widget_empty, time);
        } else {
            String time = UtilsLib.getDateTime(
                    System.currentTimeMillis(),
                    "HH:mm");
            views.setTextViewText(R.id.tv_time_widget_empty, time);
        }


        // Unlike the filled widget, this intent carries the widget id as an extra and does not
        // clear the task.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent infoPending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, infoPending);
        return views;
    }


}
