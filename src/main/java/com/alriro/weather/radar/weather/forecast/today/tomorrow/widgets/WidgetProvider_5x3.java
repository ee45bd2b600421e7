/*
 * Draws the three-row weather widget. drawWidget resolves the widget's saved address through
 * WidgetAddressManager. With no address it shows the empty layout; otherwise it starts a
 * WeatherLoadTask, which looks up cached weather off the main thread and hands it to
 * bindWeatherViews. bindWeatherViews fills in the clock, the date, the current conditions, and
 * sunrise and sunset at the location's UTC offset, plus temperatures in the chosen unit. It also
 * wires the navigation, refresh and list-click intents, and asks for a refresh when the data is
 * stale or missing. updateWidget is a lighter partial update that only swaps the refresh icon for
 * its animation. widgetNavigator, timeFormat, temperatureUnit and addressCount are inherited.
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends WeatherWidgetProvider {

    /**
     * Holds the most recent load task started by this provider instance.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * The partial update touches only the two refresh views and leaves the rest of the drawn
     * widget as it is.
     */
    @Override
    public void updateWidget(Context context, int id) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(id)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, remoteViews);
    }

    @Override
    public void drawWidget(Context mContext, AppWidgetManager appWidgetManager, int id) {
        // The navigator is created lazily, on the first draw that finds it unset.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        int position = WidgetPreferences.loadWidgetPosition(mContext, id);
        // Returns null only when no addresses are saved. It also stores the clamped position for
        // this widget.
        Address address = widgetNavigator.resolveAddress(mContext, position, id);
        RemoteViews widgetViews = new RemoteViews(mContext.getPackageName(), getLayoutId(mContext));

        if (address == null) {
            appWidgetManager.updateAppWidget(id, buildEmptyViews(mContext, id));
        } else {
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // A pending task is cancelled only when it is for the same widget. cancel(true) stops
            // onPostExecute from running, so the stale result is never drawn. A task for another
            // widget keeps running, but this reference now points to the new one.
            if (weatherTask != null && weatherTask.widgetId == id) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(
                    mContext, appWidgetManager, id,
                    widgetViews, address, locationKey);
            // loadWeather does not read the string argument.
            weatherTask.execute("");
        }
    }

    /**
     * The height checks run in order and the first true one picks the layout. The plain 5x3 layout
     * is the fallback.
     */
    public int getLayoutId(Context context) {
        if (meetsMaxHeight(context)) {
            return R.layout.view_widget_5x3_note8;
        } else if (meetsMinHeight(context)) {
            return R.layout.view_widget_5x3_s8;
        } else if (hasEnoughHeight(context)) {
            return R.layout.view_widget_5x3_hl;
        }
        return R.layout.view_widget_5x3;
    }

    /**
     * Runs on the main thread from onPostExecute and ends with a full updateAppWidget. autoUpdate
     * marks a refresh requested in the no-data branch, so that the animation is forced visible at
     * the end.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int id,
                                  RemoteViews widgetViews, Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean autoUpdate = false;

        // The device time comes first, in 24-hour form. Later it is replaced by the 12-hour form,
        // and again by the location's local time when weather data exists.
        widgetViews.setTextViewText(R.id.tv_widget_hour, UtilsLib
                .getDateTime(System.currentTimeMillis(), "HH:mm"));
        widgetViews.setTextViewText(R.id.tv_widget_hour_type, "");

        if (timeFormat.equals("12h")) {
            widgetViews.setTextViewText(R.id.tv_widget_hour, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "hh:mm"));
            widgetViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "a"));
        }

        widgetViews.setTextViewText(R.id.tv_widget_date,
                formatDateLabel(context, TimeZone.getDefault().getID()));

        widgetViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        widgetViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver
                .getBackgroundResource(""));

        // getDaily().getData().get(0) is taken as today. Its sunrise, sunset and min/max drive the
        // fields below.
        if (weatherEntity != null) {
            int entityOffset = 0;
            DataDay today = weatherEntity.getDaily().getData()
                    .get(0);
            int rawOffsetFull;
            try {
                // The offset string holds hours and is converted to milliseconds: "5.5" becomes
                // 5.5 × 3,600,000 = 19,800,000 ms.
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's current address the device zone is used; otherwise the zone ID
                // from the weather data is used. In both cases the result is the raw offset plus
                // the DST savings when the present moment is in DST. For example, raw 3,600,000
                // plus DST 3,600,000 gives 7,200,000. An unknown zone ID gives GMT, with offset 0,
                // rather than an exception.
                if (address.isCurrentAddress) {
                    rawOffsetFull = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetFull += TimeZone.getDefault().getDSTSavings();
                    }
                    if (entityOffset == rawOffsetFull) {
                        rawOffsetFull = entityOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    rawOffsetFull = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetFull += timeZone.getDSTSavings();
                    }
                    if (entityOffset == rawOffsetFull) {
                        rawOffsetFull = entityOffset;
                    }
                }
            } catch (Exception ex) {
                // If the offset string fails to parse, entityOffset is still 0, so the times below
                // use an offset of 0.
                rawOffsetFull = entityOffset;
                DebugLog.loge(ex);
            }

            widgetViews.setTextViewText(R.id.tv_widget_date,
                    formatDateLabel(context, weatherEntity.getTimezone()));

            // Humidity is a fraction: 0.63 rounds to 63 and shows as "63%".
            widgetViews.setTextViewText(R.id.tv_humidity, String
                    .valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");

            widgetViews.setTextViewText(R.id.tv_uv_index, WeatherUtils
                    .formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));

            widgetViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

            widgetViews.setTextViewText(R.id.tv_widget_summary,
                    WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

            widgetViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(
                    weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            widgetViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver
                    .getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset arrive in seconds. Multiplying by 1000L makes the product a
                // long, which avoids int overflow.
                widgetViews.setTextViewText(R.id.tv_sunrise, DateHelper
                        .formatWithOffset(today.getSunriseTime() * 1000L, rawOffsetFull, "hh:mm a"));

                widgetViews.setTextViewText(R.id.tv_sunset, DateHelper
                        .formatWithOffset(today.getSunsetTime() * 1000L, rawOffsetFull, "hh:mm a"));

                widgetViews.setTextViewText(R.id.tv_widget_hour, DateHelper
                        .formatCurrentTime(rawOffsetFull, "hh:mm"));

                widgetViews.setTextViewText(R.id.tv_widget_hour_type, DateHelper
                        .formatCurrentTime(rawOffsetFull, "a"));
            } else {
                widgetViews.setTextViewText(R.id.tv_sunrise, DateHelper
                        .formatWithOffset(today.getSunriseTime() * 1000L, rawOffsetFull, "HH:mm"));

                widgetViews.setTextViewText(R.id.tv_sunset, DateHelper
                        .formatWithOffset(today.getSunsetTime() * 1000L, rawOffsetFull, "HH:mm"));

                widgetViews.setTextViewText(R.id.tv_widget_hour, DateHelper
                        .formatCurrentTime(rawOffsetFull, "HH:mm"));

                widgetViews.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Stored temperatures are Fahrenheit. For "C", each one is rounded to a whole
            // Fahrenheit degree, converted, then rounded again. Any other unit value shows
            // Fahrenheit.
            if (temperatureUnit.equals("C")) {
                widgetViews.setTextViewText(R.id.tv_widget_temperature, String
                        .valueOf(Math.round(
                                WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));

                widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

                widgetViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math
                        .round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));

                widgetViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math
                        .round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                widgetViews.setTextViewText(R.id.tv_widget_temperature, String
                        .valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));

                widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "F");

                widgetViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math
                        .round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));

                widgetViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math
                        .round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clears any bitmap left on this image view by an earlier draw.
            widgetViews.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds the rain label. A precipitation type of rain with probability "0.4" gives
            // "(Rain) 40%". With no type it gives " 40%", with a leading space. A null probability
            // counts as "0", and an unparsable one falls back to " 0%".
            StringBuilder rainInfo = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, weatherEntity.getCurrently().getPrecipType())) {
                rainInfo.append("(")
                        .append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                rainInfo.append(" ").append(
                        (int) (Float.parseFloat(
                                weatherEntity.getCurrently().getPrecipProbability() == null
                                        ? "0"
                                        : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainInfo.append(" 0");
            }
            rainInfo.append("%");

            widgetViews.setTextViewText(R.id.tv_rain_probability, rainInfo.toString());

            widgetViews.setTextViewText(R.id.tv_wind,
                    formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 1,800,000 ms (30 minutes) triggers a refresh request when a network
            // is available. The cached values are still drawn now.
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            bindRemoteAdapters(context, widgetViews, id);
            WeatherUtils.refreshWidget(context, id);
        } else {
            // With no data, a refresh is requested only once per location key, as tracked by
            // loadedLocations, and only when online. Every field then falls back to "--"
            // placeholders.
            if (!WidgetPreferences.loadedLocations.contains(locationKey)
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                autoUpdate = true;
            }

            widgetViews.setTextViewText(R.id.tv_widget_address_name, "--");
            widgetViews.setTextViewText(R.id.tv_widget_summary, "--");
            widgetViews.setTextViewText(R.id.tv_humidity, "--");
            widgetViews.setTextViewText(R.id.tv_uv_index, "--");
            widgetViews.setTextViewText(R.id.tv_wind, "--");
            widgetViews.setTextViewText(R.id.tv_rain_probability, "--");
            widgetViews.setTextViewText(R.id.tv_temp_max, "--");
            widgetViews.setTextViewText(R.id.tv_temp_min, "--");
            widgetViews.setTextViewText(R.id.tv_sunrise, "--");
            widgetViews.setTextViewText(R.id.tv_sunset, "--");
            widgetViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            widgetViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            widgetViews.setTextViewText(R.id.tv_widget_temperature, "--");
            widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Next, previous and refresh go on their buttons. The hourly and daily intents become
        // templates that the list items complete with their own fill-in intents.
        PendingIntent pendingIntent = buildActionIntent(context, id,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");

        PendingIntent pendingIntent2 = buildActionIntent(context, id,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");

        PendingIntent pendingIntent3 = buildActionIntent(context, id,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");

        PendingIntent pendingIntent4 = buildActionIntent(context, id,
                "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");

        PendingIntent pendingIntent5 = buildActionIntent(context, id,
                "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        widgetViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent);
        widgetViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntent2);
        widgetViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent3);
        widgetViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntent4);
        widgetViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntent5);
        widgetViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));

        // The arrows are hidden when there is nothing to page between.
        if (addressCount <= 1) {
            widgetViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            widgetViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            widgetViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        if (WidgetPreferences.isRefreshing(id)) {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the isRefreshing check, so a refresh requested during this draw always
        // shows the animation.
        if (autoUpdate) {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }


        // Open location widget
        Intent widgetIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras. Giving each widget its own action keeps their
        // activity intents apart, even though all of them use request code 0 with
        // FLAG_UPDATE_CURRENT.
        widgetIntent.setAction(String.valueOf(id));
        widgetIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(context, 0, widgetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.rl_widget, intent);


        appWidgetManager.updateAppWidget(id, widgetViews);

    }

    /**
     * The layout for when no address is saved: device date and time, a fixed background, and a tap
     * that opens SettingActivity with this widget's id.
     */
    public RemoteViews buildEmptyViews(Context context, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        views.setTextViewText(R.id.tv_day_widget_empty,
                formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        // The 12-hour choice here reads the same inherited timeFormat that bindWeatherViews uses.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(id));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, settingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, intent);

        return views;
    }

    /**
     * Non-static inner class, so it can reach widgetNavigator and bindWeatherViews. The lookup
     * runs in doInBackground, off the main thread, and the views are bound in onPostExecute, on
     * it.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views,
                               Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        /**
         * The lookup may return null. That sends bindWeatherViews into its placeholder branch.
         */
        protected WeatherEntity loadWeather(String... params) {
            WeatherEntity weather = widgetNavigator.fetchWeather(context, locationKey);
            return weather;
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
        }

    }

}
