/*
 * Renders a two-row home-screen weather widget for one saved address per widget id. drawWidget
 * picks an address from the widget's stored position and builds RemoteViews for a layout chosen by
 * screen height. It hands them to a background task that fetches the weather entity.
 * bindWeatherViews then binds the result on the main thread: it fills clock, date, temperature,
 * precipitation and humidity, wires the buttons and pushes a full update. When no address
 * resolves, buildFallbackViews shows dashes instead, while updateWidget only swaps the static and
 * animated refresh icons from the shared refreshing flag.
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends WeatherWidgetProvider {
    /**
     * Holds the most recent fetch started by this provider instance. It keeps one task at a time,
     * so starting a fetch for a different widget replaces the reference without cancelling the
     * older task.
     */
    private WeatherFetchTask fetchTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x2.class;
    }

    /**
     * Checks the height predicates in order and keeps the first match, so a device passing
     * meetsMaxHeight gets the note8 layout even if the smaller checks also pass. If none match,
     * the default 4x2 layout stays.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x2;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_4x2_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_4x2_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_4x2_hl;
        }
        return layoutId;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Reads the same refreshing flag that bindWeatherViews checks, and the if/else keeps
        // exactly one of the static icon and the spinner visible.
        if (WidgetPreferences.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update merges these two visibility changes into the widget's current views
        // instead of replacing the layout, so text already shown stays.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
    }

    @Override
    public void drawWidget(final Context context, AppWidgetManager appWidgetManager, final int widgetId) {
        // The inherited address manager is created on the first draw and reused afterwards.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        int position = WidgetPreferences.loadWidgetPosition(context, widgetId);
        // A null address sends the widget to the placeholder views instead of starting a fetch.
        final Address address = widgetNavigator.resolveAddress(context, position, widgetId);
        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            RemoteViews views = buildFallbackViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            // The key built from latitude and longitude is used both for the weather lookup and
            // for the loadedLocations check in bindWeatherViews.
            final String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat()
                    , address.getGeometry().getLocation().getLng());
            // Only one fetch per widget id runs. A cancelled task does not reach
            // onPostExecute, so an older result cannot overwrite a newer request.
            if (fetchTask != null && fetchTask.widgetId == widgetId) {
                fetchTask.cancel(true);
            }
            fetchTask = new WeatherFetchTask(context, appWidgetManager, widgetId, view, address, key);
            // doInBackground ignores this string argument; it only fills execute's varargs.
            fetchTask.execute("");
        }
    }

    /**
     * Carries everything bindWeatherViews needs, so the weather lookup runs off the main thread
     * and the view binding runs back on it in onPostExecute.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherFetchTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // A null result is handled by bindWeatherViews as no data yet, which can trigger a
            // refresh.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            bindWeatherViews(context, manager, widgetId, views, address, locationKey, result);
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int widgetId
            , RemoteViews rv, Address address, String locationKey, WeatherEntity weather) {
        boolean isFetchNewData = false;
        // The device clock is written first so the widget shows a time even when weather is null;
        // with weather present these fields are overwritten with the location's time.
        rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the hour text drops the period and the separate hour-type view gets the
        // AM/PM marker from pattern a.
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
        if (weather != null) {
            int offSet = 0;
            // Shown time uses the device or location timezone; the reported offset is only the fallback
            int realOffSet;
            try {
                // The reported offset is in hours and may be fractional: 5.5 becomes 5.5 * 3600 *
                // 1000 = 19,800,000 ms. A non-numeric value throws before realOffSet is set, so
                // the catch falls back to offSet, still 0.
                offSet = (int) (Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000);
                // For the device's own location the default zone is used, adding the DST savings
                // only while daylight time is in effect at this moment.
                if (address.isCurrentAddress) {
                    realOffSet = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        realOffSet += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offSet == realOffSet) {
                        realOffSet = offSet;
                    }
                } else {
                    // For other addresses the zone id from the weather data is used;
                    // TimeZone.getTimeZone returns GMT for an unknown id instead of throwing.
                    TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                    realOffSet = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        realOffSet += timeZone.getDSTSavings();
                    }
                    if (offSet == realOffSet) {
                        realOffSet = offSet;
                    }
                }
            } catch (Exception e) {
                realOffSet = offSet;
                DebugLog.loge(e);
            }
            // Replaces the device-zone date written earlier with the date in the weather
            // location's zone.
            rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weather.getTimezone()));
            rv.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(realOffSet, "HH:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(realOffSet, "hh:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatCurrentTime(realOffSet, "a"));
            }
            rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(),
                    weather.getCurrently().getIcon()));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weather.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                // The Fahrenheit reading is rounded before conversion and the converted value is
                // rounded again, so 71.6 is converted as 72.
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                        (Math.round(weather.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Only taller layouts show the daily max and min. They read index 0 of the daily
                // list, so that list must be non-empty whenever this branch runs.
                if (hasEnoughHeight(context)) {
                    rv.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius
                            (Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMin())))));
                }
            } else {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if (hasEnoughHeight(context)) {
                    rv.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMax())));
                    rv.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMin())));
                }
            }
            // Clears any bitmap on the upper background view so the resource background set above
            // shows.
            rv.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder builder = new StringBuilder();
            // The type label is added in parentheses only when a precipitation type is present. A
            // probability of 0.35 then yields "(label) 35%", and a null probability gives " 0%".
            if (!WeatherUtils.isNoPrecipType(context, weather.getCurrently().getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType())).append(")");
            }
            try {
                builder.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null
                        ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                builder.append(" ").append(0);
            }
            builder.append("%");
            // Age of the cached data in ms. At 30 * 60 * 1000 = 1,800,000 ms or more, and only
            // with a network, a refresh is requested while the older values stay on screen.
            long timeDif = System.currentTimeMillis() - weather.getUpdatedTime();
            rv.setTextViewText(R.id.tv_widget_chance_of_rain, builder.toString());
            // Humidity is a fraction, so 0.62 becomes 62%.
            rv.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");

            if (timeDif >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // With no data, a refresh is requested only for a location key not yet in
            // loadedLocations and only when online. The flag then forces the spinner on below.
            if (!WidgetPreferences.loadedLocations.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                isFetchNewData = true;
                requestWidgetRefresh(context, address);
            }
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "--");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        }
        // Each button intent carries the widget id so the receiver knows which widget to move or
        // refresh.
        PendingIntent intentNext = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent intentPrevious = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent intentRefresh = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        PendingIntent intentFake = buildActionIntent(context, 11, "fake");
        rv.setOnClickPendingIntent(R.id.iv_next_widget, intentNext);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, intentPrevious);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, intentRefresh);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, intentFake);
        // Navigation arrows are hidden when the inherited address count is one or less.
        if (addressCount <= 1) {
            rv.setViewVisibility(R.id.iv_next_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            rv.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);

        }
        if (WidgetPreferences.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Applied after the refreshing check, so a refresh requested in this call shows the
        // spinner even if the refreshing flag is not set.
        if (isFetchNewData) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent in = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps the PendingIntent distinct per widget. Request
        // code 0 is shared, and intents that differ only in extras resolve to the same
        // PendingIntent, whose extras FLAG_UPDATE_CURRENT would replace.
        in.setAction(String.valueOf(widgetId));
        in.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIn = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIn);
        // A full update replaces the whole view, so every field, click handler and visibility is
        // set above instead of relying on earlier state.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Always uses the default 4x2 layout, whatever the height. Date and clock come from the
     * device, and the other fields show dashes.
     */
    public RemoteViews buildFallbackViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        rv.setTextViewText(R.id.tv_widget_address_name, "--");
        rv.setTextViewText(R.id.tv_widget_temperature, "--");
        rv.setTextViewText(R.id.tv_widget_summary, "--");
        rv.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            // Unlike bindWeatherViews, the 12h time and the AM/PM marker go into one view with
            // pattern hh:mm a, and the hour-type view stays empty.
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent in = new Intent(context, SettingActivity.class);
        in.setAction(String.valueOf(widgetId));
        // Passes the widget id as an extra, where bindWeatherViews passes the address name
        // instead; CLEAR_TASK is not among these flags.
        in.putExtra("appWidgetId", widgetId);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIn = PendingIntent.getActivity(context, 0, in,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIn);
        return rv;
    }
}
