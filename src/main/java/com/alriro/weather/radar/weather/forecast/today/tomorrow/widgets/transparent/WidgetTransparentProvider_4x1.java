/*
 * Draws a one-row transparent weather widget showing the current conditions, today's high and low,
 * the local time and the address. drawWidget resolves the widget's address and, when one is found,
 * starts a WeatherLoadTask; otherwise it shows an error view. The task fetches the forecast off
 * the main thread, and fillViews fills the views and pushes them with updateAppWidget.
 * updateWidget only swaps the refresh icon for its animation. The single loadTask field holds the
 * latest task and is shared by every widget this provider draws.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.SettingActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends WeatherWidgetProvider {
    /**
     * Most recent load; drawWidget cancels it when the same widget is drawn again before the load
     * finishes.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Checks run from the tallest layout down and the first match wins, so a screen meeting
     * several checks gets the tallest layout; if none match, the base layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_4x1;

        if (meetsMaxHeight(context))
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        }

        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // A view holding only visibility changes; partiallyUpdateAppWidget merges it into the
        // widget on screen, so the weather fields already shown remain.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        manager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first draw, since the field can still be null here.
        if(widgetNavigator == null)
            widgetNavigator = new WidgetAddressManager();

        int position = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(
                context, position, appWidgetId
        );
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // This date label uses the device's default time zone.
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createErrorViews(context,appWidgetId));
        } else {
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask skips onPostExecute, so the superseded load never overwrites
            // the newer views for this widget.
            if (loadTask != null && loadTask.widgetId == appWidgetId)
                loadTask.cancel(true);

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The string argument is not read by doInBackground.
            loadTask.execute("");
        }
    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity forecast) {
        // Stays 0 if parsing fails before a zone offset is set.
        int offset = 0;
        boolean startLoading = false;

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

        if (forecast != null) {
            try {
                offset = (int) (Float.parseFloat(forecast.getOffset()) * 60 * 60 * 1000);

                // The time zone offset, including daylight saving, replaces the forecast's offset
                if (address.isCurrentAddress) {
                    // The device zone's raw offset, plus DST savings when now falls in daylight
                    // time: a raw 3,600,000 with 3,600,000 savings gives 7,200,000.
                    TimeZone tz = TimeZone.getDefault();
                    int toSubt = tz.getRawOffset();

                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        toSubt += tz.getDSTSavings();
                    }

                    // Both outcomes of the comparison equal toSubt, so the zone offset is what
                    // ends up in offset.
                    offset = (offset == toSubt) ? offset : toSubt;
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, which gives an offset of
                    // 0 with no DST.
                    TimeZone timeZone = TimeZone.getTimeZone(forecast.getTimezone());
                    int temp = timeZone.getRawOffset();

                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        temp += timeZone.getDSTSavings();

                    offset = (offset == temp) ? offset : temp;
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            // Day label in the forecast's own time zone.
            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, forecast.getTimezone()));

            String summary = WeatherUtils.translateSummary(forecast.getCurrently().getSummary(), context);

            views.setTextViewText(R.id.tv_summary, summary);

            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(forecast.getCurrently().getSummary(), forecast.getCurrently().getIcon()));

            // Values are rounded, converted from Fahrenheit when the unit is C, and rounded again;
            // the first daily entry supplies today's high and low.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(forecast.getCurrently().getTemperature())))));

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(forecast.getDaily().getData().get(0).getTemperatureMax())))));

                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(forecast.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(forecast.getCurrently().getTemperature()))));

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(forecast.getDaily().getData().get(0).getTemperatureMax()))));

                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(forecast.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The 12h format splits the clock and the AM/PM marker into two views; the 24h format
            // leaves the marker empty.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "hh:mm"));

                views.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "HH:mm"));

                views.setTextViewText(R.id.tv_time_type, "");
            }

            // A forecast older than 30 minutes (1,800,000 ms) triggers a refresh, but only with a
            // network connection; the stale values are still shown meanwhile.
            if (System.currentTimeMillis() - forecast.getUpdatedTime() >= 30 * 60 * 1000L && UtilsLib.isNetworkConnect(context))
                requestWidgetRefresh(context, address);
        } else {
            // With no cached forecast, a refresh starts only for a location key not yet in
            // loadedLocations and only with a network connection; startLoading then forces the
            // animation on below.
            if (!WidgetPreferences.loadedLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startLoading = true;
                requestWidgetRefresh(context, address);
            }

            // Placeholder values use device time, since no location offset is known.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));

                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH"));
        PendingIntent backupIntent = buildActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, backupIntent);

        // The refresh icon and its animation are never both visible; the one shown follows the
        // widget's refresh state.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A load started above shows the animation whatever isRefreshing reports.
        if (startLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent distinct, since
        // request code 0 is shared and intents that differ only in extras would be merged.
        configIntent.setAction(String.valueOf(appWidgetId));
        // address is non-null here because drawWidget starts a load only for a resolved address.
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(872448000);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A full update replaces everything the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Placeholder views for a widget whose address can't be resolved; tapping opens settings with
     * the widget id as an extra instead of an address.
     */
    public RemoteViews createErrorViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if(timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));

            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(872415232);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * Captures everything fillViews needs at draw time. doInBackground runs fetchWeather on a
     * worker thread, and onPostExecute fills the views on the main thread.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private RemoteViews views;
        private Address address;
        private int widgetId;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // A null result is drawn by fillViews as placeholders.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity forecast) {
            fillViews(context, manager, widgetId, views, address, locationKey, forecast);
        }
    }
}
