/*
 * Renders a 4x4 transparent weather widget. drawWidget resolves the widget's saved address, then
 * starts a WeatherLoadTask that fetches weather off the main thread and hands the result to
 * bindWeatherViews, which fills a RemoteViews and pushes it through AppWidgetManager. When no
 * address resolves, a placeholder view with dashes and a settings click target is pushed instead.
 * updateWidget is a lighter path that only swaps the refresh icon and its animation according to
 * WidgetPreferences.isRefreshing. The loadTask field carries state across calls, and
 * widgetNavigator must be set before any task runs, which drawWidget ensures.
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

public class WidgetTransparentProvider_4x4 extends WeatherWidgetProvider {
    /**
     * Holds the most recent load started by drawWidget on this provider instance; starting a load
     * for another widget id replaces the reference without cancelling the earlier task.
     */
    private WidgetTransparentProvider_4x4.WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * The height tests are tried in a fixed order (meetsMaxHeight, then meetsMinHeight, then
     * hasEnoughHeight) and the first true one picks the layout; if none is true, the default 4x4
     * layout is kept. Both drawWidget and updateWidget call this, so they inflate the same layout
     * for a given context.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_4x4;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_hl;
        }
        return layoutId;
    }

    /**
     * Pushes only the refresh-icon visibility through partiallyUpdateAppWidget, so text and images
     * already on the widget stay as they are; exactly one of the static icon and its animation
     * ends up visible.
     */
    @Override
    public void updateWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getLayoutId(context));
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the load task calls widgetNavigator.fetchWeather from the
        // background thread and would fail on null.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        // The stored position picks which address this widget shows; a null address means nothing
        // resolved for it.
        int current = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, current, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // The placeholder replaces the whole widget through updateAppWidget, and the
            // RemoteViews built above is left unused.
            RemoteViews updateViews = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            return;
        }

        // The key built from latitude and longitude is what the task fetches weather for and what
        // bindWeatherViews looks up in WidgetPreferences.loadedLocations.
        String keys = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
        // cancel(true) keeps an earlier fetch from binding its views after this one, because a
        // cancelled AsyncTask runs onCancelled instead of onPostExecute. There is one task slot
        // per provider instance, and only a pending load for the same widget id is cancelled.
        if (loadTask != null && loadTask.widgetId == appWidgetId) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, keys);
        // The empty string argument reaches doInBackground, but fetchWeather ignores its params.
        loadTask.execute("");
    }

    /**
     * Captures everything bindWeatherViews needs at creation, so a later drawWidget call cannot
     * change what an in-flight load binds.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;

        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;


        public WeatherLoadTask(Context context, AppWidgetManager manager1, int widgetId1, RemoteViews views1, Address address1, String location1) {
            this.context = context;
            this.manager = manager1;
            this.widgetId = widgetId1;
            this.views = views1;
            this.address = address1;
            this.location = location1;
        }

        /**
         * Runs off the main thread. widgetNavigator is set in drawWidget before the task is
         * created.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        protected WeatherEntity fetchWeather(String... params) {
            return widgetNavigator.fetchWeather(context, location);
        }

        /**
         * Runs on the main thread, and only for a task that was not cancelled; a null result still
         * reaches bindWeatherViews, which then shows dashes.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, manager, widgetId, views, address, location, weatherEntity);
        }
    }

    /**
     * Fills views with the address, date, current conditions, today's high, low and moon phase,
     * and the click targets, then replaces the widget with manager.updateAppWidget. Every id set
     * here must exist in whichever layout getLayoutId chose.
     */
    private void bindWeatherViews(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {
        String widgetDay;
        String summary;
        String moonPhase;
        int timeNow;
        boolean enableRefresh = false;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The device time zone label is set first so the day text exists even when weatherEntity
        // is null; with data it is overwritten using the forecast time zone.
        widgetDay = formatDateLabel(context, TimeZone.getDefault().getID());
        views.setTextViewText(R.id.tv_widget_day, widgetDay);

        if (weatherEntity != null) {
            // timeNow is a UTC offset in milliseconds handed to DateHelper.formatCurrentTime; for
            // example, an offset string of 5.5 gives 5.5 * 3600000 = 19800000. If parsing throws,
            // it stays 0 and the error is only logged.
            timeNow = 0;
            try {
                // Offset is given in hours; the local time zone offset (with DST) takes precedence
                timeNow = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // Whichever branch runs, the parsed value is replaced by the zone's raw offset,
                // plus DST savings when daylight time is in effect now; the parsed value survives
                // only if something after parsing throws.
                if (address.isCurrentAddress) {

                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        offset += TimeZone.getDefault().getDSTSavings();
                    if (timeNow != offset) {
                        timeNow = offset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which
                    // yields an offset of 0 here.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime()))
                        offset += tz.getDSTSavings();
                    if (timeNow != offset) {
                        timeNow = offset;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            widgetDay = formatDateLabel(context, weatherEntity.getTimezone());
            views.setTextViewText(R.id.tv_widget_day, widgetDay);

            summary = WeatherUtils.translateSummary(weatherEntity.getCurrently()
                    .getSummary(), context);
            views.setTextViewText(R.id.tv_summary, summary);
            // Humidity arrives as a fraction: 0.63 * 100.0 rounds to 63, shown as 63%.
            long humidityPercent = Math.round(weatherEntity.getCurrently().getHumidity()
                    * 100.0);
            views.setTextViewText(R.id.tv_humidity,
                    String.valueOf(humidityPercent) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Index 0 of the daily data is taken as today; an empty list or a non-numeric moon
            // phase string throws here, outside the try block, and the bind stops before
            // updateAppWidget is reached.
            moonPhase = weatherEntity.getDaily().getData().get(0).getMoonPhase();
            views.setImageViewResource(
                    R.id.iv_moon_phases,
                    WeatherUtils.getMoonPhaseIcon(Double.parseDouble(moonPhase)))
            ;
            // Any unit value other than C shows the stored temperatures unchanged. In the C branch
            // each value is rounded to an int, converted, then rounded again, so the shown number
            // comes from the rounded reading, not the raw one.
            if (temperatureUnit.equals("C")) {
                int temp = Math.round(weatherEntity.getCurrently().getTemperature());
                views.setTextViewText(R.id.tv_temp,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(temp))));
                temp = Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax());
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(temp))));
                temp = Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin());
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(temp))));
            } else {
                int temp = Math.round(weatherEntity.getCurrently().getTemperature());
                views.setTextViewText(R.id.tv_temp,
                        String.valueOf(Math.round(temp)));
                temp = Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax());
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(temp)));
                temp = Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin());
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(temp)));
            }

            // Any value other than 12h falls to the 24-hour branch, which blanks the AM/PM view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time,
                        DateHelper.formatCurrentTime(timeNow, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        DateHelper.formatCurrentTime(timeNow, "a"));
            } else {
                views.setTextViewText(R.id.tv_time,
                        DateHelper.formatCurrentTime(timeNow, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(label) 40%" when a precipitation type is present, or " 40%"
            // with a leading space when not. A probability string of 0.4 gives (int)(0.4 * 100) =
            // 40; a null string counts as 0, and an unparsable one also writes 0.
            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context,
                    weatherEntity.getCurrently().getPrecipType())) {
                sb.append("(").append(WeatherUtils.getPrecipTypeLabel(context,
                        weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                sb.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently()
                        .getPrecipProbability() == null ? "0" : weatherEntity.getCurrently()
                        .getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }
            sb.append("%");
            views.setTextViewText(R.id.tv_rain_probability, sb.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context,
                    weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when online
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                // The refresh is only requested; the possibly stale data is still bound below and
                // stays on screen until new data arrives.
                requestWidgetRefresh(context, address);
            }

            // List adapters and refreshWidget are reached only on the data path; the null branch
            // skips both.
            bindRemoteAdapters(context, views, widgetId);

            WeatherUtils.refreshWidget(context, widgetId);
        } else {
            // A key not yet in loadedLocations triggers a refresh request only when online, and
            // enableRefresh then forces the animated icon on further down.
            if (!WidgetPreferences.loadedLocations.contains(location)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    enableRefresh = true;
                }
            }
            // Without data there is no forecast time zone, so the date and time come from the
            // device clock.
            views.setTextViewText(R.id.tv_widget_day,
                    UtilsLib.getDateTime(System.currentTimeMillis(),
                            "EEEE, MMMM dd"));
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
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // Each action gets its own PendingIntent for this widget id; the two list templates are
        // completed by the fill-in intents that list items set.
        PendingIntent refresh_pending = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        PendingIntent hourly_next_pending = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");
        PendingIntent daily_next_pending = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(
                R.id.iv_refresh_widget, refresh_pending);
        views.setPendingIntentTemplate(R.id.widget_hourly_list,
                hourly_next_pending);
        views.setPendingIntentTemplate(R.id.widget_daily_list,
                daily_next_pending);

        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));


        // Runs after both data branches, so every path ends with exactly one of the two refresh
        // icons visible.
        if (WidgetPreferences.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Placed after the isRefreshing check so that a refresh requested in the null branch shows
        // the animation whatever isRefreshing returned.
        if (enableRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's intent differ under
        // Intent.filterEquals; with request code 0 and FLAG_UPDATE_CURRENT, widgets would
        // otherwise share one PendingIntent and overwrite each other's extras.
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Used when no address resolves. It inflates the 4x2 transparent layout whatever getLayoutId
     * would pick, fills every field with dashes plus device-clock date and time, and passes the
     * widget id under appWidgetId instead of a location name. It sets no refresh or list intents
     * and omits FLAG_ACTIVITY_CLEAR_TASK, and the caller pushes the result.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name,
                context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(),
                "EEEE, MMMM dd"));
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
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("appWidgetId", widgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        return views;
    }
}
