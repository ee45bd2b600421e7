/*
 * Renders a 5x3 transparent home-screen weather widget. drawWidget resolves the address assigned
 * to a widget, then hands the work to a background task that loads weather data for that
 * location's key; when the task finishes, bindViews fills the whole RemoteViews tree and pushes it
 * to the AppWidgetManager. If no address resolves, a placeholder view is pushed instead.
 * updateWidget is the light path: it only swaps the refresh icon and its spinning counterpart.
 * Unit, time format, the address manager and several view helpers are inherited from
 * WeatherWidgetProvider.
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

public class WidgetTransparentProvider_5x3 extends WeatherWidgetProvider {
    /**
     * Only one pending load is tracked per provider instance; a new draw for a different widget id
     * replaces this reference without cancelling the earlier task.
     */
    private WeatherLoadTask loadTask = null;


    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x3.class;
    }


    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Checks run in order and the first match wins, so a screen that meets the maximum height gets
     * the note8 layout even if it also meets the minimum. When no check matches, the plain 5x3
     * layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x3;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_hl;
        }


        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }


    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        // The address manager is created lazily, on first draw.
        if (null == widgetNavigator) {
            widgetNavigator = new WidgetAddressManager();
        }
        int positionWidget = WidgetPreferences.loadWidgetPosition(context, appWidgetId);

        // The stored position selects which saved address this widget shows; a null result means
        // nothing could be resolved for it.
        Address currentAddress = widgetNavigator.resolveAddress(context, positionWidget, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (null == currentAddress) {
            // The not-found views are built from scratch rather than from the views created above,
            // which are then left unused.
            RemoteViews errorViews = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, errorViews);

        } else {
            String locationKey = WeatherUtils.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(),
                    currentAddress.getGeometry().getLocation().getLng());
            // A still-running load for the same widget is cancelled so that an older result cannot
            // overwrite a newer one. A cancelled AsyncTask never reaches onPostExecute, so its
            // bindViews is skipped.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, currentAddress, locationKey);
            // The empty string is the only parameter; doInBackground ignores it and reads the key
            // captured in the constructor.
            loadTask.execute("");

        }


    }

    /**
     * Carries everything bindViews needs across the thread switch: the fetch runs off the main
     * thread and the binding runs on it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId,
                               RemoteViews views, Address currentAddress, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = currentAddress;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String[] params) {
            // A null result is allowed and leads bindViews into its placeholder branch.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    private void bindViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address currentAddress, String locationKey, WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
        // Starts with a date label in the device's time zone. This is overwritten below with the
        // weather location's zone when data exists, or with a plain device-time date when it does
        // not.
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        boolean needRequest = false;
        if (weatherEntity != null) {
            // Starts at zero, so if parsing the offset fails the catch block falls back to a zero
            // offset for the clock.
            int timeZoneOffset = 0;
            int rawOffset;
            try {
                // The offset string is in hours and is converted to milliseconds, for example
                // "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's own location the clock follows the device zone; for saved
                // locations it follows the zone id sent with the weather data. In both cases the
                // current DST saving is added, so a zone with raw offset +1h, in summer with a 1h
                // saving, yields 7,200,000 ms.
                if (currentAddress.isCurrentAddress) {
                    TimeZone timeZone = TimeZone.getDefault();
                    rawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset = rawOffset + timeZone.getDSTSavings();
                    }
                    if (timeZoneOffset == rawOffset) {
                        rawOffset = timeZoneOffset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, so an unrecognised zone
                    // name gives a zero raw offset rather than an exception.
                    TimeZone timeZone2 = TimeZone.getTimeZone(weatherEntity.getTimezone());

                    rawOffset = timeZone2.getRawOffset();

                    if (timeZone2.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset = rawOffset + timeZone2.getDSTSavings();
                    }
                    if (timeZoneOffset == rawOffset) {
                        rawOffset = timeZoneOffset;
                    }

                }
            } catch (Exception e) {
                DebugLog.loge(e);
                // Any failure in the block above falls back to whatever offset had been parsed by
                // then.
                rawOffset = timeZoneOffset;
            }


            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 is shown as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The moon phase comes from the first daily entry, which is taken to be today; an
            // empty daily list would throw here.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            if (temperatureUnit.equals("C")) {
                // Source temperatures are Fahrenheit. For Celsius each value is rounded to a whole
                // Fahrenheit degree first, converted, then rounded again.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // The clock is computed from rawOffset, so it shows local time at the weather
            // location, not device time. In 24h mode the AM/PM field is blanked.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(rawOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(rawOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(rawOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Builds the rain text as an optional "(type)" prefix, then a space, the percentage
            // and "%". A probability of "0.5" gives " 50%", or "(label) 50%" with a precipitation
            // type.
            if (!WeatherUtils.isNoPrecipType(context, weatherEntity.getCurrently().getPrecipType())) {
                stringBuilder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                // A null probability is treated as "0"; an unparsable one also falls back to 0
                // through the catch.
                stringBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException number) {
                stringBuilder.append(" ").append(0);
            }
            stringBuilder.append("%");
            views.setTextViewText(R.id.tv_rain_probability, stringBuilder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            long weatherLocalTime = System.currentTimeMillis();
            // Data older than 30 minutes (1,800,000 ms) triggers a refresh request, but only when
            // a network is available; the stale values are still shown meanwhile.
            if (weatherLocalTime - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, currentAddress);
                }
            }
            bindRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.refreshWidget(context, appWidgetId);

        } else {

            // With no cached data, a fetch is requested only once per location key and only with
            // network. needRequest then forces the spinner on below, even before the refresh flag
            // is saved.
            if (!WidgetPreferences.loadedLocations.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {

                    requestWidgetRefresh(context, currentAddress);
                    needRequest = true;
                }
            }
            // The placeholder date and time use device time, because no offset is known without
            // weather data.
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

        // The refresh button and each row of the daily list get their own broadcast actions, keyed
        // to this widget id.
        PendingIntent pendingIntent = buildActionIntent(context, appWidgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        PendingIntent nextWidgetIntent = buildActionIntent(context, appWidgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, nextWidgetIntent);
        // The spinning icon gets a fixed placeholder intent with request code 11, so taps on it
        // while refreshing do not reach the refresh action.
        PendingIntent animationPendingIntent = buildActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, animationPendingIntent);
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // This runs after the isRefreshing check so a request just made above wins over a stored
        // flag that has not yet been updated.
        if (needRequest) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent activityIntent = new Intent(context, SettingActivity.class);

        // The action is set to the widget id so each widget's intent is distinct. With request
        // code 0 and FLAG_UPDATE_CURRENT, widgets sharing one action would otherwise share and
        // overwrite one PendingIntent.
        activityIntent.setAction(String.valueOf(appWidgetId));
        activityIntent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task, discarding
        // any existing activities in it.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, activityPendingIntent);

        // A full update replaces everything on the widget, so every view set above, including
        // click intents, must be set on each draw.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Shows the location-not-found label with "--" in every data field and the cloudy icon. Time
     * and date use device time, and tapping opens settings for this widget.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        String widgetName = context.getString(R.string.lbl_location_not_found);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, widgetName);
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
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
        // Unlike the normal view, this intent passes the widget id as an extra and does not clear
        // the task, so the settings screen can tell which widget needs an address.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }
}
