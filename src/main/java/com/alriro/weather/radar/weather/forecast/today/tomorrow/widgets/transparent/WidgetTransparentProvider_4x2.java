/*
 * Draws a two-row home-screen weather widget for one saved address. drawWidget reads the widget's
 * saved position, resolves it to an address and builds a location key from its coordinates. It
 * then starts a background task that fetches weather for that key, and on completion populateViews
 * fills every label, wires the click intents and pushes a full update. When no address resolves, a
 * placeholder that opens settings is shown instead. updateWidget only swaps the refresh icon and
 * its animation through a partial update, following the refreshing flag in WidgetPreferences,
 * while widgetNavigator, temperatureUnit and timeFormat are inherited from the base provider.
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x2 extends WeatherWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The height checks run in order and the first match wins, so if both meetsMaxHeight and
     * meetsMinHeight hold, the note8 layout is used; the plain 4x2 layout is the fallback when
     * none hold.
     */
    public int getLayoutId(Context context) {
        int id = R.layout.view_widget_transparent_4x2;
        if (meetsMaxHeight(context)) {
            id = R.layout.view_widget_transparent_4x2_note8;
        } else if (meetsMinHeight(context)) {
            id = R.layout.view_widget_transparent_4x2_s8;
        } else if (hasEnoughHeight(context)) {
            id = R.layout.view_widget_transparent_4x2_hl;
        }
        return id;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        // Uses the same height-based layout choice as drawWidget, so the refresh view ids below
        // refer to the layout that is already drawn.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // A partial update applies only these two visibility changes and keeps the rest of the
        // widget as it is drawn.
        if (WidgetPreferences.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Only the most recent task is tracked; a task started for another widget replaces this
     * reference without being cancelled and still runs to completion.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on the first draw; the load task's doInBackground uses the same instance
        // to fetch weather.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        // The saved position tells the navigator which of the user's addresses this widget shows.
        int preferencePosition = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        final Address address = widgetNavigator.resolveAddress(context, preferencePosition, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address there is nothing to fetch, so the placeholder views are pushed at once
        // and no task starts.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildLocationNotFoundViews(context, appWidgetId));
            return;
        }
        // The key comes from latitude and longitude only; populateViews uses it again to check
        // loadedLocations when no data is found.
        final String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        // One load task is kept per provider instance. Starting a new update cancels a load
        // still pending for the same widget.
        if (loadTask != null && loadTask.widgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
        // The string argument is ignored by doInBackground; everything the task needs was passed
        // to its constructor.
        loadTask.execute("");
    }

    /**
     * Fetches weather off the main thread and fills the views on the main thread. A cancelled
     * AsyncTask does not get onPostExecute, so a superseded load never overwrites a newer draw.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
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
        protected WeatherEntity doInBackground(String... objects) {
            // Runs on the background thread. A null result reaches populateViews and is shown as
            // the no-data state.
            WeatherEntity data = widgetNavigator.fetchWeather(context, locationKey);
            return data;
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            populateViews(context, manager, widgetId, views, address, locationKey, data);
        }
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                               Address address, String locationKey, WeatherEntity data) {
        // Set only when this pass asks for a refresh itself, so the spinner shows even if the
        // refreshing flag is not yet set.
        boolean forceRefreshWeatherData = false;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Device-time date as a default; it is replaced with the location's own zone when data is
        // present.
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        if (data != null) {
            int offset = 0;
            try {
                // Offset given in hours becomes milliseconds, e.g. "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000. Both branches below overwrite it, so the parsed value stands only if
                // a later step in the try throws; if parsing fails, the offset stays 0.
                offset = (int) (Float.parseFloat(data.getOffset()) * 60 * 60 * 1000);
                // The current address uses the device zone. During daylight time the savings are
                // added, e.g. a raw offset of 3,600,000 plus 3,600,000 gives 7,200,000 ms.
                if (address.isCurrentAddress){
                    offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                } else {
                    // Saved addresses use the zone id from the weather data; TimeZone.getTimeZone
                    // returns GMT for an id it does not recognise, which gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(data.getTimezone());
                    offset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timeZone.getDSTSavings();
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, data.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 is shown as "63%".
            views.setTextViewText(R.id.tv_humidity, Math.round(100 * data.getCurrently().getHumidity()) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, data.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(data.getCurrently().getSummary(), data.getCurrently().getIcon()));
            // The moon phase and the max and min temperatures below all come from the first daily
            // entry, so the daily list needs at least one item.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(((DataDay) data.getDaily().getData().get(0)).getMoonPhase())));

            // For Celsius the value is rounded before and after fahrenheitToCelsius, so the
            // conversion works on a whole number.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(((DataDay) data.getDaily().getData().get(0)).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(((DataDay) data.getDaily().getData().get(0)).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(data.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(((DataDay) data.getDaily().getData().get(0)).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(((DataDay) data.getDaily().getData().get(0)).getTemperatureMin()))));
            }

            // The 12-hour format splits the time and the AM/PM marker into two views; the 24-hour
            // format clears the marker view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(Rain) 40%" when there is a precipitation type, or " 40%" when
            // there is none. A probability of "0.4" becomes 40, null counts as 0, and text that
            // will not parse gives " 0%".
            StringBuilder precipAndProb = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, data.getCurrently().getPrecipType())) {
                precipAndProb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, data.getCurrently().getPrecipType())).append(")");
            }
            try {
                precipAndProb.append(" ").append((int) (Float.parseFloat(data.getCurrently().getPrecipProbability() == null ? "0" : data.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipAndProb.append(" 0");
            }
            precipAndProb.append("%");
            views.setTextViewText(R.id.tv_rain_probability, precipAndProb.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, data.getCurrently().getWindSpeed()));

            //refresh weather.
            if ((System.currentTimeMillis() - data.getUpdatedTime()) >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            //no weather data yet, request a refresh
            if (!WidgetPreferences.loadedLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                forceRefreshWeatherData = true;
            }
            // No zone is known without data, so the date and the time below use the device clock.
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

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The refresh icon's intent carries this widget's id. The animation view gets its own
        // separate intent, so a tap while spinning does not reuse the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        // Same visibility rule as updateWidget, so a full redraw during a refresh keeps the
        // spinner showing.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Applied last so that it overrides the refreshing flag check just above.
        if (forceRefreshWeatherData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent appWidgetIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's intent distinct. With request code 0 and
        // FLAG_UPDATE_CURRENT, intents that differ only in extras would share one PendingIntent
        // and overwrite each other's address.
        appWidgetIntent.setAction(String.valueOf(appWidgetId));
        appWidgetIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        appWidgetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always inflates the default layout whatever the widget height, and passes the widget id as
     * EXTRA_APPWIDGET_ID, where populateViews passes the address text instead.
     */
    public RemoteViews buildLocationNotFoundViews(Context context, int appWidgetId) {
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

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent openSetting = new Intent(context, SettingActivity.class);
        openSetting.setAction(String.valueOf(appWidgetId));
        openSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike populateViews, CLEAR_TASK is not set here, so opening settings from the
        // placeholder keeps the existing task.
        openSetting.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }
}
