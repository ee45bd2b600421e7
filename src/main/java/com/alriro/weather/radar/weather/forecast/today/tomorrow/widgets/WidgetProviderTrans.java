/*
 * Draws a home-screen weather widget showing the clock, date, address, condition and temperature
 * for one saved location. drawWidget resolves the widget's stored position to an address. With no
 * address it pushes a not-found layout; otherwise it starts a LoadWeatherTask that fetches weather
 * on a worker thread and passes the result to updateWidgetViews. That method picks the current
 * observation, the hourly entry for the present hour or placeholders, wires the tap actions and
 * replaces the widget's views. Display settings come from the inherited timeFormat and
 * temperatureUnit fields.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends WeatherWidgetProvider {
  /**
   * Holds the most recently started fetch for this provider instance, whatever widget id it
   * serves; drawWidget replaces it on each call.
   */
  private LoadWeatherTask loadTask = null;


    @Override
    public Class getWidgetClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public int getLayoutId(Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    /**
     * Light refresh: partiallyUpdateAppWidget merges only these two visibility changes into the
     * widget's current views and leaves the weather text as it is. WidgetPreferences.isRefreshing
     * decides which one of the static refresh icon and the animated one is visible.
     */
    @Override
    public void updateWidget(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);

        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId,
                views);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }

        // The stored position picks which saved location this widget shows. A null address gets
        // the default not-found layout through a full update.
        int position = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        // Created empty here; the task fills them later on the main thread.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildDefaultViews(context, appWidgetId));

        } else {
            // The fetch and loadedLocations both identify the location by this latitude/longitude
            // key.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());


            // Only one fetch per widget id runs. A cancelled AsyncTask skips
            // onPostExecute, so an older result cannot overwrite a newer one.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) loadTask.cancel(true);
            // The task keeps the context, manager, id, views and address of this request, so its
            // result goes to the widget that started it even after loadTask is replaced.
            loadTask = new LoadWeatherTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The argument is ignored; the fetch uses locationKey.
            loadTask.execute(new String[]{""});

        }
    }

    /**
     * Fills the views from a fetched entity, or with placeholders when it is null. It then wires
     * every tap target and pushes the whole RemoteViews with updateAppWidget, replacing earlier
     * content. Runs from onPostExecute on the main thread.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId, RemoteViews views, Address address,
                                   String locationKey, WeatherEntity weatherEntity) {
        boolean refreshRequested = false;
        String date = DateHelper.formatCurrentWithPattern(context, "EEE") + " " + DateHelper.formatLocalDate(context);
        // Device offset in milliseconds: the raw zone offset, plus the DST saving while daylight
        // time is in effect. For example, raw UTC+1 (3,600,000) with a 1-hour saving gives
        // 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();

        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        // With timeFormat "12h", 15:20 becomes 03:20 PM; any other value keeps 24-hour HH:mm.
        String currentTime = DateHelper.formatCurrentTime(offset, "HH:mm");
        // if this is 12 hour mode , let format time.
        if (timeFormat.equals("12h")) {
            currentTime = DateHelper.formatCurrentTime(offset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, currentTime);

        views.setTextViewText(R.id.tv_day_widget, date);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());


        if (weatherEntity != null) {
            int entityOffset;
            try {
                // getOffset holds hours as text: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. Text
                // that cannot be parsed falls back to 0.
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffset = 0;
            }
            // the device offset is always used
            if (entityOffset != offset) entityOffset = offset;
            currentTime = DateHelper.formatCurrentTime(entityOffset, "HH:mm");
            // if this is 12 hour mode , let format time.
            if (timeFormat.equals("12h")) {
                currentTime = DateHelper.formatCurrentTime(entityOffset, "hh:mm a");
            }
            // Keys at hour resolution: now and the last observation match only within the same
            // clock hour. If the observation's key ends in 14 and now ends in 15, the hourly list
            // is searched for the 15 slot.
            String dateNow = DateHelper.formatCurrentTime(entityOffset, "yyMMddHH");

            // getTime is in seconds, so it is multiplied by 1000L to get milliseconds.
            String dateLast = DateHelper.formatWithOffset(weatherEntity.getCurrently().getTime() * 1000L, entityOffset, "yyMMddHH");

            if (dateLast == null || dateLast == null || !dateNow.equals(dateLast)) {
                List<DataHour> dataHours = new ArrayList<>();
                DataHour dataHour = null;
                boolean found = false;
                // Takes the first non-null hourly entry whose hour key equals now and breaks with
                // dataHour on it. With no match, found stays false and the weather fields stay
                // unset in this update.
                for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {

                    dataHour = weatherEntity.getHourly().getData().get(i);
                    if (dataHour != null) {
                        String dateHour = DateHelper.formatWithOffset(dataHour.getTime() * 1000L, entityOffset, "yyMMddHH");
                        if (dateNow.equals(dateHour)) {
                            found = true;
                            break;
                        }
                    }

                }

                if (found) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(dataHour.getIcon()));
                    // Temperatures are treated as Fahrenheit. For "C" the value is rounded,
                    // converted, then rounded again; any other unit shows rounded Fahrenheit.
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + (Math.round(WeatherUtils.fahrenheitToCelsius((Math.round(dataHour.getTemperature()))))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // auto request update
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                        requestWidgetRefresh(context, address);
                    }


                }
            } else {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + (Math.round(WeatherUtils.fahrenheitToCelsius((Math.round(weatherEntity.getCurrently().getTemperature()))))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);

            }
        } else {
            // With no data, a refresh is requested only for a key not yet in loadedLocations, so
            // redraws for an already loaded key send no new request.
            if (!WidgetPreferences.loadedLocations.contains(locationKey)) {
                requestWidgetRefresh(context, address);
                refreshRequested = true;
            } else {
                refreshRequested = false;
            }
            views.setTextViewText(R.id.tv_address_widget, "--");

            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Next, previous and refresh taps send these action strings for this widget id; the
        // receiving side must check the same strings.
        PendingIntent pendingIntent =
                buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent pendingIntentPrevious =
                buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh =
                buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");


        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        DebugLog.loge("isWidgetRefreshing: " + WidgetPreferences.isRefreshing(appWidgetId));
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Shows the animation when this call itself requested a refresh, even if isRefreshing is
        // still false.
        if (refreshRequested) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, widgets therefore do
        // not overwrite each other's PendingIntent.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts SettingActivity in a fresh task, dropping the
        // activities already in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendigPrevious = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendigPrevious);

        appWidgetManager.updateAppWidget(appWidgetId, views);


    }

    /**
     * Layout for an unresolved address: a not-found label, the date with full weekday and month
     * name, dashes in the weather fields and a cloudy icon. It fills tv_address_name, tv_temp,
     * rl_widget and similar ids rather than the ids set in updateWidgetViews.
     */
    public RemoteViews buildDefaultViews(Context context, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_trans_3x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        // In 12h mode the clock and the AM/PM marker go to separate views; otherwise the marker is
        // empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        // Unlike updateWidgetViews, this tap passes the widget id as EXTRA_APPWIDGET_ID and leaves
        // out CLEAR_TASK.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingPrevious = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingPrevious);
        return views;
    }

    /**
     * Raw AsyncTask: doInBackground calls widgetNavigator.fetchWeather on a worker thread, and
     * onPostExecute gives the entity to updateWidgetViews on the main thread.
     */
    private class LoadWeatherTask extends AsyncTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(Object[] objects) {
            return fetchWeather((String[]) objects);
        }

        protected WeatherEntity fetchWeather(String... urls) {

            return widgetNavigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null result leads to the placeholder branch of updateWidgetViews.
            WeatherEntity weatherEntity = (WeatherEntity) o;
            updateWidgetViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }
    }

}
