/*
 * Shows the current weather for one saved address in a one-row home-screen widget, using a layout
 * picked by screen height. drawWidget looks up the address from the position stored for the widget
 * id. With no address it pushes a placeholder; otherwise it starts a background task that fetches
 * weather by a latitude/longitude key, and that task binds time, date, temperature, summary and
 * buttons on the main thread, then pushes a full update. updateWidget only swaps the refresh
 * button and its animation view through a partial update, driven by
 * WidgetPreferences.isRefreshing. The navigator, units, time format and address count are fields
 * inherited from the base class.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets;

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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x1 extends WeatherWidgetProvider {

    /**
     * Null until drawWidget first resolves an address; each such call replaces it with a new task.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run from the largest height threshold down and the first true one wins, so
     * reordering them changes which layout a screen meeting several thresholds gets;
     * view_widget_4x1 is used when none match.
     */
    public int getLayoutResource(Context context) {
        int resourceId = R.layout.view_widget_4x1;
        if (meetsMaxHeight(context)) {
            resourceId = R.layout.view_widget_4x1_note8;
        } else if (meetsMinHeight(context)) {
            resourceId = R.layout.view_widget_4x1_s8;
        } else if (hasEnoughHeight(context)) {
            resourceId = R.layout.view_widget_4x1_hl;
        }
        return resourceId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // These views carry only visibility changes; a partial update merges them, so the text and
        // click intents from the last full update stay in place.
        RemoteViews views = new RemoteViews(
                context.getPackageName(), getLayoutResource(context));

        // While a refresh is running for this widget, the refresh button is hidden and the
        // animation view takes its place, so the two are never visible together.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is a shared inherited field, created lazily on the first draw.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }

        // The stored position indexes the saved addresses for this widget; a null result is
        // handled just below.
        int selectedWidgetPosition = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address selectAddress = widgetNavigator.resolveAddress(context, selectedWidgetPosition, appWidgetId);

        RemoteViews views = new RemoteViews(
                context.getPackageName(), getLayoutResource(context));

        // The placeholder replaces the views built above with its own fixed layout, and no load
        // task is started.
        if (selectAddress == null) {
            views = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // The same key is used to fetch weather and to check WidgetPreferences.loadedLocations
        // when no weather comes back.
        String locationKey = WeatherUtils.buildLocationKey(
                selectAddress.getGeometry().getLocation().getLat(),
                selectAddress.getGeometry().getLocation().getLng()
        );
        // There is one loadTask field per provider instance, not one per widget id, so only a
        // pending load for this same widget is cancelled. A cancelled AsyncTask never
        // reaches onPostExecute, so a stale result cannot overwrite a newer bind.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            loadTask.cancel(true);
        }

        // The views are created here but only filled in onPostExecute; the empty string passed to
        // execute reaches fetchWeather, which ignores it.
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, selectAddress, locationKey);
        loadTask.execute("");
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId, RemoteViews views, Address selectAddress,
                                  String locationKey, WeatherEntity cacheWeather) {
        // Set only when no weather came back and a refresh was requested; it forces the animation
        // view on near the end.
        boolean shouldLoadData = false;
        // Device-clock time and date are bound first as defaults, so they remain if no weather is
        // available; the weather branch overwrites them.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the AM/PM marker goes into its own text view; in 24h mode that view stays
        // empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, selectAddress.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
        if (cacheWeather != null) {
            int newTimeZoneOffset = 0;
            int timeOffset;
            try {
                // The weather's offset string is in hours and becomes milliseconds, e.g. "5.5"
                // gives 5.5 * 3600000 = 19800000.
                newTimeZoneOffset = (int) (Float.parseFloat(cacheWeather.getOffset()) * 60f * 60f * 1000f);

                // For the device's own address the device zone is used; for any other address the
                // zone id from the weather data is used. Either way the result is the raw offset
                // plus DST savings when daylight time is in effect now, e.g. +1h raw with 1h DST
                // in summer gives 7200000.
                if (selectAddress.isCurrentAddress) {
                    timeOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timeOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (newTimeZoneOffset == timeOffset) {
                        timeOffset = newTimeZoneOffset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an id it does not recognise, which
                    // gives an offset of 0.
                    TimeZone tzPlace = TimeZone.getTimeZone(cacheWeather.getTimezone());
                    timeOffset = tzPlace.getRawOffset();
                    if (tzPlace.inDaylightTime(Calendar.getInstance().getTime())) {
                        timeOffset += tzPlace.getDSTSavings();
                    }
                    if (newTimeZoneOffset == timeOffset) {
                        timeOffset = newTimeZoneOffset;
                    }

                }
            } catch (Exception e) {
                // Any failure falls back to the parsed weather offset; if the offset string itself
                // could not be parsed, that value is still 0, so the clock shows UTC.
                timeOffset = newTimeZoneOffset;
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, cacheWeather.getTimezone()));
            // The clock is formatted with the location's offset rather than the device clock, so a
            // remote address shows its own local time.
            views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(timeOffset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatCurrentTime(timeOffset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, selectAddress.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(cacheWeather.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary,
                    getWeatherIcon(cacheWeather.getCurrently().getSummary(), cacheWeather.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(cacheWeather.getCurrently().getIcon()));
            // The temperature is stored in Fahrenheit. For Celsius it is rounded, converted, then
            // rounded again, so the label is always a whole number.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(cacheWeather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(cacheWeather.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            // Clears any bitmap a previous bind set on this image view.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds text such as "(Rain) 35%" from a probability of "0.35"; the bracketed label
            // appears only when a precipitation type is present.
            StringBuilder currentWeatherString = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, cacheWeather.getCurrently().getPrecipType())) {
                currentWeatherString.append("(").append(WeatherUtils.getPrecipTypeLabel(context,
                        cacheWeather.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability is treated as "0", and an unparsable one appends " 0" in the
                // catch, so the text always ends in a number and a percent sign.
                currentWeatherString.append(" ").append((int) (100 *
                        Float.parseFloat(cacheWeather.getCurrently().getPrecipProbability() == null ? "0" : cacheWeather.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                currentWeatherString.append(" 0");
            }
            currentWeatherString.append("%");
            // Weather that is 30 minutes old or more (1800000 ms) triggers a refresh when online;
            // the old values stay on screen until new data arrives.
            if (System.currentTimeMillis() - cacheWeather.getUpdatedTime() >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, selectAddress);
            }

        } else {
            // With no weather, a refresh is requested only for a key not yet in loadedLocations
            // and only when online; offline, the widget just shows dashes.
            if (!WidgetPreferences.loadedLocations.contains(locationKey)
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, selectAddress);
                shouldLoadData = true;
            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");

        }

        // Each button's PendingIntent is built for this widget id, so next, previous and refresh
        // act on this widget.
        PendingIntent intentNext = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent intentPrevious = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent intentRefresh = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, intentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, intentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, intentRefresh);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        //update buttons visible
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the flag check, so a refresh requested during this bind shows the
        // animation view whatever isRefreshing returned.
        if (shouldLoadData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        //update intent click
        Intent intent = new Intent(context, SettingActivity.class);
        // PendingIntent matching compares the action but not the extras, so using the widget id as
        // the action keeps a separate activity intent per widget even with request code 0.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", selectAddress.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so the address
        // passed to the settings screen follows the widget's current address.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the base layout whatever the screen height, puts AM/PM inline in the hour text,
     * and passes the widget id instead of the address name; unlike bindWeatherViews, it does not
     * add FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.view_widget_4x1);
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        //update intent click
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }

    /**
     * The fetch runs on a background thread, and the bind plus updateAppWidget run on the main
     * thread in onPostExecute. The task holds on to the context, views and address it was started
     * with.
     */
    private class WeatherLoadTask extends AsyncTask<String, Object, WeatherEntity> {
        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews appWidgetView,
                               Address selectAddress, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = appWidgetView;
            this.address = selectAddress;
            this.locationKey = locationKey;
        }

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity obj) {
            deliverWeather(obj);
        }

        protected WeatherEntity fetchWeather(String... urls) {
            // The result may be null; bindWeatherViews then takes the dashed no-data path.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        protected void deliverWeather(WeatherEntity result) {
            // Binds into the views that were created when this task was started, then pushes them
            // for this task's widget id.
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, locationKey, result);
        }
    }

}
