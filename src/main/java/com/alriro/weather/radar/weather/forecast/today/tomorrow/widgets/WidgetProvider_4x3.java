/*
 * Draws a three-row home-screen weather widget for one saved address per widget id. drawWidget
 * looks up the address for the widget's stored position. With no address it shows an empty layout;
 * otherwise it starts a background task that fetches weather by a coordinate key. When the task
 * finishes, updateWeatherViews fills a RemoteViews with time, date, temperatures, precipitation
 * and humidity, wires the click intents and pushes the whole view. updateWidget only swaps the
 * static and animated refresh icons, and all paths read the base-class state widgetNavigator,
 * timeFormat, temperatureUnit and addressCount.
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

/**
 * Reports its own class and a row count of 3 to the base provider, which drives drawing and
 * partial updates through the overrides below.
 */
public class WidgetProvider_4x3 extends WeatherWidgetProvider {
    /**
     * Holds the most recently started load. drawWidget replaces it on every call and reads it only
     * to cancel a pending load for the same widget id.
     */
    private WeatherLoadTask loadTask = null;
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Height checks are tried in order and the first that holds wins, so a device meeting the
     * max-height test gets the note8 layout even if the others also pass. view_widget_4x3 is used
     * when none holds. Both update paths call this, so their view ids match.
     */
    public int selectLayout(Context context) {
        int layout = R.layout.view_widget_4x3;
        if(meetsMaxHeight(context)){
            layout = R.layout.view_widget_4x3_note8;
        }
        else if (meetsMinHeight(context)){
            layout = R.layout.view_widget_4x3_s8;
        }
        else if (hasEnoughHeight(context)){
            layout = R.layout.view_widget_4x3_hl;
        }
        return layout;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // Builds a throwaway RemoteViews on the same layout as the full draw so the ids it touches
        // exist in the shown widget.
        RemoteViews updateView = new RemoteViews(context.getPackageName(), selectLayout(context));
        if (WidgetPreferences.isRefreshing(appWidgetId)){
            updateView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            updateView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            updateView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // A partial update merges only these two visibility changes into the views already on
        // screen, keeping the text and intents from the last full update.
        widgetManager.partiallyUpdateAppWidget(appWidgetId, updateView);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because both address lookup here and fetchWeather inside the task go
        // through it.
        if (widgetNavigator == null) widgetNavigator = new WidgetAddressManager();
        // The stored position for this widget id selects which saved address the widget shows.
        int locationNumber = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, locationNumber, appWidgetId);
        RemoteViews updateView = new RemoteViews(context.getPackageName(), selectLayout(context));

        // With no address the widget gets the empty layout through a full update, and no load task
        // starts.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
            return;
        }

        // The key from the address's latitude and longitude is used both for the fetch and, when
        // no data returns, for the loadedLocations check.
        String locationKey = WeatherUtils.buildLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()),
                Double.valueOf(address.getGeometry().getLocation().getLng()));
        // One task field serves every widget id of this provider instance. Cancelling with true
        // stops the older task's onPostExecute, so only the newest load writes views; a load for
        // another widget id is left to finish.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        // The RemoteViews built above is handed to the task, which fills it on the main thread in
        // onPostExecute.
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, updateView, address, locationKey);
        // The single string argument reaches loadInBackground but is not read there.
        loadTask.execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: doInBackground fetches off the main thread, and onPostExecute casts the
     * result back to WeatherEntity and renders. As a non-static inner class it reads the outer
     * widgetNavigator at run time.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * drawWidget compares this id to decide whether a new draw should cancel this task.
         */
        private int appWidgetId;
        private RemoteViews updateView;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews updateView, Address address, String locationKey){
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.updateView = updateView;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadInBackground(String... params) {
            // A null result is passed through and handled by updateWeatherViews as the no-data
            // branch.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        protected void deliver(WeatherEntity weatherEntity) {
            updateWeatherViews(context, appWidgetManager, appWidgetId, updateView, address, locationKey, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute received a String[], which varargs passes through as
            // the params array itself.
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Not reached for a task cancelled before completing, so a superseded load leaves the
            // widget alone.
            deliver((WeatherEntity) o);
        }
    }

    private void updateWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews updateView, Address address, String locationKey, WeatherEntity myWeatherData) {
        boolean isRefresh = false;
        // The device clock fills the hour first, so the widget shows a time even without weather
        // data; data below replaces it with the location's offset time.
        updateView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        updateView.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")){
            updateView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            updateView.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        updateView.setTextViewText(R.id.tv_widget_hour_type, "");
        // Starts with the device time zone; the data branch overwrites it with the zone from the
        // weather data.
        updateView.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        updateView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        updateView.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        if (myWeatherData != null) {
            int offset = 0;
            try {
                // timezone offset in hours, converted to milliseconds
                offset = (int) (Float.parseFloat(myWeatherData.getOffset()) *
                        60 * 60 * 1000);
            } catch (Exception e) {
               DebugLog.loge(e);
            }
            updateView.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, myWeatherData.getTimezone()));
            updateView.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(offset, "HH:mm"));
            updateView.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")){
                updateView.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(offset, "hh:mm"));
                updateView.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatCurrentTime(offset, "a"));
            }
            updateView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            updateView.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(myWeatherData.getCurrently().getSummary(), context));
            updateView.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(myWeatherData.getCurrently().getSummary(), myWeatherData.getCurrently().getIcon()));
            updateView.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(myWeatherData.getCurrently().getIcon()));
            // Only the exact value "C" converts; any other unit shows the raw values labelled "F".
            // In the Celsius path a max of 71.6 is first rounded to 72, passed to
            // fahrenheitToCelsius, and the result is rounded again. Both paths read daily entry 0,
            // so an empty daily list throws here.
            if (temperatureUnit.equals("C")) {
                updateView.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(
                        Math.round(myWeatherData.getDaily().getData().get(0).getTemperatureMax())))));
                updateView.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(
                        Math.round(myWeatherData.getDaily().getData().get(0).getTemperatureMin())))));
                updateView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(
                        Math.round(myWeatherData.getCurrently().getTemperature())))));
                updateView.setTextViewText(R.id.tv_widget_temp_unit, "C");
            }else {
                updateView.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(
                        myWeatherData.getDaily().getData().get(0).getTemperatureMax())));
                updateView.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(
                        myWeatherData.getDaily().getData().get(0).getTemperatureMin())));
                updateView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(
                        myWeatherData.getCurrently().getTemperature())));
                updateView.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            updateView.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder builder = new StringBuilder();
            // Builds the rain text as "(label) NN%". With no precipitation type only " NN%"
            // remains, with its leading space. A probability of "0.35" gives 35; a null
            // probability counts as "0", and an unparsable one appends " 0".
            if (!WeatherUtils.isNoPrecipType(context, myWeatherData.getCurrently().getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, myWeatherData.getCurrently().getPrecipType())).append(")");
            }
            try {
                String currentPrecipProbability = myWeatherData.getCurrently().getPrecipProbability() == null ? "0" : myWeatherData.getCurrently().getPrecipProbability();
                builder.append(" ").append((int) (100.0f * Float.parseFloat(currentPrecipProbability)));
            } catch (NumberFormatException e) {
                builder.append(" 0");
            }
            builder.append("%");
            updateView.setTextViewText(R.id.tv_widget_chance_of_rain, builder.toString());
            // Humidity is a fraction scaled to percent, so 0.64 rounds to "64%".
            updateView.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(
                    myWeatherData.getCurrently().getHumidity() * 100.0)) + "%");
            // refresh when the data is at least 30 minutes old and the network is available
            if ((System.currentTimeMillis() - myWeatherData.getUpdatedTime()) >= 1000*60*30 && UtilsLib.isNetworkConnect(context)){
                requestWidgetRefresh(context, address);
            }
            // List adapters are bound only when data exists; the no-data branch skips this call.
            bindRemoteAdapters(context, updateView, appWidgetId);
            WeatherUtils.refreshWidget(context, appWidgetId);
        } else {
            // With no data, a refresh is requested only for a key not yet in loadedLocations and
            // only while online. isRefresh then forces the animated icon further down.
            if (!WidgetPreferences.loadedLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                isRefresh = true;
            } else {
                isRefresh = false;
            }

            // Placeholders replace the address, summary and temperature so stale text from an
            // earlier render does not stay.
            updateView.setTextViewText(R.id.tv_widget_address_name, "--");
            updateView.setTextViewText(R.id.tv_widget_summary, "--");
            updateView.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            updateView.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            updateView.setTextViewText(R.id.tv_widget_temperature, "");
            updateView.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.refreshWidget(context, appWidgetId);
        }
        // Click intents are built after both branches, so the buttons work whether or not data
        // loaded.
        PendingIntent buttonNextPendingIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent buttonPrevPendingIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent buttonRefreshPendingIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        PendingIntent openOnePendingIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");
        PendingIntent openTwoPendingIntent = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        updateView.setOnClickPendingIntent(R.id.iv_next_widget, buttonNextPendingIntent);
        updateView.setOnClickPendingIntent(R.id.iv_previous_widget, buttonPrevPendingIntent);
        updateView.setOnClickPendingIntent(R.id.iv_refresh_widget, buttonRefreshPendingIntent);

        // Templates for list-item clicks, which the list rows complete with their own fill-in
        // intents.
        updateView.setPendingIntentTemplate(R.id.widget_hourly_list, openOnePendingIntent);
        updateView.setPendingIntentTemplate(R.id.widget_daily_list, openTwoPendingIntent);

        updateView.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));

        // The previous and next arrows are hidden when there are zero or one saved addresses.
        if(addressCount <= 1){
            updateView.setViewVisibility(R.id.iv_next_widget, View.GONE);
            updateView.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        }else {
            updateView.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            updateView.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // The icon state follows the stored refreshing flag, the same rule updateWidget applies.
        if (WidgetPreferences.isRefreshing(appWidgetId)){
            updateView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            updateView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            updateView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Overrides the flag above: a refresh requested during this call shows the animation even
        // before preferences mark the widget as refreshing.
        if (isRefresh){
            updateView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct, so request code 0
        // with FLAG_UPDATE_CURRENT does not collapse every widget onto one PendingIntent.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // address extra matches the latest render.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateView.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        // A full update replaces everything shown, so every view and intent the widget needs must
        // be set on updateView before this line.
        appWidgetManager.updateAppWidget(appWidgetId, updateView);
    }

    /**
     * Builds the layout shown when no address resolves. It carries only the date, time and
     * background, and a tap opens SettingActivity with the widget id as an extra. In 12h mode the
     * time and AM/PM share one text view as "hh:mm a".
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")){
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        }else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }
}
