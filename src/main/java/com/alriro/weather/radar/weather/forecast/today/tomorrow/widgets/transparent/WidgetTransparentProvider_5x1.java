/*
 * Draws a one-row transparent weather widget showing place, date, local time, current conditions
 * and today's high and low. drawWidget resolves the saved address for a widget id. With no address
 * it shows a "not found" layout; otherwise it starts a FetchWeatherTask, whose result is turned
 * into views by updateWidgetViews on the main thread. updateWidget only swaps the refresh icon and
 * its animation through a partial update. All three view builders pick their layout through
 * getLayoutId, and they share the weatherTask field and the refreshing flags kept in
 * WidgetPreferences.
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

/**
 * Widget provider for the 5x1 transparent layout; settings, navigator and helper methods it uses
 * come from WeatherWidgetProvider.
 */
public class WidgetTransparentProvider_5x1 extends WeatherWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The height checks run in order and the first match wins, so a device that meets the max
     * height gets the note8 layout even if it also meets the min height. If no check matches, the
     * plain 5x1 layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x1;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // Only the two refresh icons are set on this fresh RemoteViews.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The static icon and its animation are kept mutually exclusive: exactly one is visible.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update merges these visibility changes into the views already on screen, so
        // text and click intents set by updateWidgetViews stay; a full updateAppWidget here would
        // leave only these two settings.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily on first draw and then reused for address lookup and for
        // the background fetch.
        if (widgetNavigator == null){
            widgetNavigator = new WidgetAddressManager();
        }
        int saveLocation = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        // The saved position from preferences, together with the widget id, selects which address
        // this widget shows.
        Address address = widgetNavigator.resolveAddress(context, saveLocation, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Without an address no fetch is started and the widget gets placeholder views instead.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
        } else {
            // The same key built from latitude and longitude is used both to fetch weather and to
            // check WidgetPreferences.loadedLocations when the fetch yields nothing.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // One task per widget id at a time. Cancelling with true stops the older task's
            // onPostExecute from running, so only the latest request draws the widget.
            if (weatherTask != null && weatherTask.appWidgetId == appWidgetId)
                weatherTask.cancel(true);
            weatherTask = new FetchWeatherTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            weatherTask.execute("");
        }
    }

    /**
     * Holds only the most recently started task across all widget ids, so a running task for a
     * different id is not cancelled when a new one starts.
     */
    private FetchWeatherTask weatherTask = null;
    /**
     * Captures everything needed to draw at construction time; doInBackground runs on a worker
     * thread and onPostExecute on the main thread, where RemoteViews are pushed.
     */
    private class FetchWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public FetchWeatherTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // A null result is allowed and leads to the placeholder branch of updateWidgetViews.
            return widgetNavigator.fetchWeather(context, locationKey);
        }
        protected void onPostExecute(WeatherEntity result) {
            updateWidgetViews(context, manager, appWidgetId, views, address, locationKey, result);
        }
    }

    /**
     * Fills either real weather or "--" placeholders, then attaches the refresh and open-settings
     * click intents and pushes a full update.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean needSwipe = false;
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The date first uses the device time zone; if weather data exists it is replaced with the
        // date in the data's time zone.
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            // Offset in milliseconds passed to the time formatter; it stays 0 if anything in the
            // try block throws.
            int offset = 0;
            try {
                float f = Float.parseFloat(weatherEntity.getOffset());
                // For example an offset of "-5" gives -5 * 3,600,000 = -18,000,000 ms, but both
                // branches below then overwrite this value.
                offset = (int) (f * 60 * 60 * 1000);
                // The user's current location uses the device zone; a saved place uses the zone id
                // from the weather data. If daylight time is in effect the DST saving is added,
                // e.g. raw +3,600,000 plus 3,600,000 gives 7,200,000 ms.
                if (address.isCurrentAddress) {
                    offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown
                    // zone yields offset 0.
                    offset = TimeZone.getTimeZone(weatherEntity.getTimezone()).getRawOffset();
                    if (TimeZone.getTimeZone(weatherEntity.getTimezone()).inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getTimeZone(weatherEntity.getTimezone()).getDSTSavings();
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Any temperatureUnit other than "C" shows the readings without conversion.
            if (temperatureUnit.equals("C")) {
                // The reading is rounded before and after conversion, e.g. 71.6 -> 72 -> 22.2 ->
                // 22. Source temperatures are treated as the unit fahrenheitToCelsius takes.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                // Entry 0 of the daily data is taken as today, so the list must not be empty.
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // The reading is shown rounded to a whole number with no unit conversion.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12h mode the hour and the AM/PM marker go to separate views; in 24h mode the
            // marker view is cleared.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(offset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            // Auto refresh
            long currTime = System.currentTimeMillis();
            // Data older than 30 minutes (1,800,000 ms) triggers a refresh, but only while a
            // network is connected; getUpdatedTime is compared as epoch milliseconds.
            if (currTime - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // With no data, a refresh is requested only if this location key has not been loaded
            // yet and a network is present; needSwipe then forces the refresh animation on below.
            if (!WidgetPreferences.loadedLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                needSwipe = true;
                requestWidgetRefresh(context, address);
            }
            // The placeholder date and time use the device clock and zone, since no weather time
            // zone is known.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }


        PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        // The animation icon gets its own intent, built from the fixed request code 11 and the
        // action "fake" rather than from the widget id.
        PendingIntent refreshIntent2 = buildActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshIntent2);

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // This overrides the stored refreshing flag, so a refresh started just above shows the
        // animation at once.
        if (needSwipe) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct by
        // Intent.filterEquals. With the shared request code 0 and FLAG_UPDATE_CURRENT, intents
        // differing only in extras would share one PendingIntent and overwrite each other's
        // address.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, appIntent);
        // A full update replaces all views for this widget, including any earlier partial updates.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the "location not found" views with placeholders and device time; unlike the normal
     * path, the settings intent carries the widget id as an extra and does not clear the task.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, appIntent);

        return remoteViews;
    }
}
