/*
 * Renders a three-row transparent home-screen weather widget and keeps its refresh button in step
 * with the refresh state kept in WidgetPreferences. drawWidget resolves the widget's saved address
 * and builds fresh RemoteViews, then either pushes a not-found view at once or starts a
 * WeatherLoadTask. That task fetches weather off the main thread and hands the result to
 * bindWeatherViews, which fills in conditions, time, click intents and list adapters before a full
 * update. updateWidget is the light path: a partial update that only swaps the static refresh icon
 * for its animation, or back.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Gives the base provider a row count of 3, a layout chosen by screen height, and the drawing
 * logic; widgetNavigator, temperatureUnit and timeFormat are not declared here, so they come from
 * the base class.
 */
public class WidgetTransparentProvider_4x3 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started task across all widget ids: a redraw of the same id
     * cancels the pending task, while a redraw of another id just replaces the reference without
     * cancelling.
     */
    private WeatherLoadTask loadTask = null;
    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Checks run in order and the first match wins, so a screen passing both the max and min
     * height tests gets the note8 layout; with no match the plain 4x3 layout stays. Both update
     * paths call this so partial updates target the same layout as full ones.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_4x3;
        if (meetsMaxHeight(context))
            layoutId = R.layout.view_widget_transparent_4x3_note8;
        else if (meetsMinHeight(context))
            layoutId = R.layout.view_widget_transparent_4x3_s8;
        else if (hasEnoughHeight(context))
            layoutId = R.layout.view_widget_transparent_4x3_hl;
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        int layoutId = getLayoutId(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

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
        // Created lazily because the provider may be drawn before anything else has set the
        // navigator.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }

        // The saved position picks which of the widget's addresses is shown.
        int currentPos = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, currentPos, appWidgetId);
        int layoutId = getLayoutId(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        String timeZoneId = TimeZone.getDefault().getID();
        // Uses the device zone for now; bindWeatherViews overwrites it with the location's zone
        // once weather arrives.
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, timeZoneId));

        // Without an address no task is started and the not-found layout replaces the widget
        // immediately.
        if (address == null) {
            RemoteViews notFoundViews = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, notFoundViews);
        } else {
            // The latitude/longitude key identifies this location both for the weather fetch and
            // for the WidgetPreferences.loadedLocations check.
            String widgetLocation = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, widgetLocation);
            // The string argument is ignored by doInBackground; all inputs travel through the
            // constructor.
            loadTask.execute("");
        }
    }

    /**
     * Carries everything bindWeatherViews needs so the views built in drawWidget can be filled
     * after the fetch completes.
     */
    private class WeatherLoadTask extends AsyncTask<String, Object, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs on a background thread; a null result is allowed and leads to the placeholder
            // branch in bindWeatherViews.
            WeatherEntity weatherEntity = widgetNavigator.fetchWeather(context, location);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity resultWe) {
            // Runs on the main thread, where the finished RemoteViews are pushed to the widget.
            bindWeatherViews(context, manager, appWidgetId, views, address, location, resultWe);
        }
    }

    /**
     * With data, fills every field and may trigger a refresh if the data is stale; without data,
     * shows "--" placeholders and requests a first load. Either way it then wires click intents
     * and refresh-icon visibility and sends one full update.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String widgetLocation, WeatherEntity we) {
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        boolean requiresRefresh = false;
        if (we != null) {
            int offset = 0;
            try {
                // Offset of the location in milliseconds, replaced by the time zone's current offset
                offset = (int) (Float.parseFloat(we.getOffset()) * 60 * 60 * (float) 1000);
                // The device zone is used for the current location, otherwise the zone reported
                // with the weather; DST savings are added only while that zone is in daylight
                // time, e.g. raw 3,600,000 plus 3,600,000 gives 7,200,000.
                if (address.isCurrentAddress) {
                    offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                } else {
                    // Java's TimeZone.getTimeZone falls back to GMT for an unknown ID, which gives
                    // an offset of 0.
                    TimeZone tz = TimeZone.getTimeZone(we.getTimezone());
                    offset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += tz.getDSTSavings();
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, we.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(we.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(we.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, we.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(we.getCurrently().getSummary(),
                    we.getCurrently().getIcon()));
            // The moon phase comes from the first daily entry, parsed from its string form.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(we.getDaily().getData().get(0).getMoonPhase())));
            if (temperatureUnit.equals("C")) {
                // The temperature is rounded before the conversion and the converted value is
                // rounded again.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(we.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(we.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(we.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(we.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(we.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(we.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (timeFormat.equals("12h")){
                // The offset computed above shifts the displayed clock to the location's local
                // time; the "a" pattern supplies the AM/PM marker shown separately.
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(Rain) 40%" from a probability of "0.4"; with no precipitation
            // type it is " 40%".
            StringBuilder sbRain = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, we.getCurrently().getPrecipType())){
                sbRain.append("(");
                sbRain.append(WeatherUtils.getPrecipTypeLabel(context, we.getCurrently().getPrecipType()));
                sbRain.append(")");
            }
            try {
                // A null probability counts as "0", and an unparseable one is caught below and
                // shown as " 0".
                sbRain.append(" ").append((int) (Float.parseFloat((we.getCurrently().getPrecipProbability() == null) ? "0" : we.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe){
                sbRain.append(" 0");
            }
            sbRain.append("%");
            views.setTextViewText(R.id.tv_rain_probability, sbRain.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, we.getCurrently().getWindSpeed()));

            // 1,800,000 ms is 30 minutes; older data is refreshed only when the network is
            // available.
            if ((System.currentTimeMillis() - we.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            // Binds the hourly and daily list adapters before asking for the widget to be
            // refreshed.
            bindRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.refreshWidget(context, appWidgetId);
        } else {
            //We need to check if widget is just been added and the weather data
            //is still in progress of loading for the first time
            if (!WidgetPreferences.loadedLocations.contains(widgetLocation) && UtilsLib.isNetworkConnect(context)) {
                // Marks this draw so the animated refresh icon is shown even before the refreshing
                // flag is set in preferences.
                requiresRefresh = true;
                requestWidgetRefresh(context, address);
            }
            // Placeholders use the device clock and the fixed "EEEE, MMMM dd" pattern, since no
            // location zone is known.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")){
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH"));
        PendingIntent hourlyIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");
        // Items in each list fill in this template, so their clicks go out with the hourly or
        // daily action for this widget.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Applied after the preference check so it overrides a non-refreshing state.
        if (requiresRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent3 = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent distinct, since
        // extras are not part of Intent matching; FLAG_UPDATE_CURRENT then refreshes the extras on
        // reuse.
        intent3.setAction(String.valueOf(appWidgetId));
        intent3.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openClockPI = PendingIntent.getActivity(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, openClockPI);

        // A full update, replacing the layout on screen with everything set above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    /**
     * Builds a placeholder view with a location-not-found label and "--" values, whose tap opens
     * SettingActivity for this widget id.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")){
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent3 = new Intent(context, SettingActivity.class);
        intent3.setAction(String.valueOf(appWidgetId));
        // Passes the widget id as an extra, where the found-address path passes the formatted
        // address instead.
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openClockPI = PendingIntent.getActivity(context, 0, intent3,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, openClockPI);

        return views;
    }
}
