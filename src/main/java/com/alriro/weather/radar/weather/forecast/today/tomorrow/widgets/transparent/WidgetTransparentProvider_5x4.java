/*
 * Renders a 5x4 transparent home-screen widget with current conditions, the first daily range, a
 * clock and two list areas for a resolved address. drawWidget resolves the widget's address. With
 * none, it shows an error layout; otherwise it starts a WeatherLoadTask, which fetches weather off
 * the main thread and then calls bindWeatherViews to fill the views, wire the click intents and
 * push a full update. updateWidget is a lighter path that only swaps the refresh icon for its
 * animation according to WidgetPreferences.isRefreshing. Stale or missing data triggers
 * requestWidgetRefresh when the device is online.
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

public class WidgetTransparentProvider_5x4 extends WeatherWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Picks the layout variant from the base class's height checks, tested in order so the first
     * match wins; when none is met, the plain 5x4 layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x4;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Exactly one of the static refresh icon and its animation is visible at a time.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update applies only these visibility changes and leaves the rest of the
        // widget's current views as they are.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * At most one load is tracked here. A new draw cancels it only when both target the same
     * widget, so loads for different widgets can overlap.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use; the load task's fetchWeather also goes through this same instance.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        int position = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, position, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // Replaces the layout built above with the error views, which use the 4x2 transparent
            // layout.
            remoteViews = buildErrorViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // Besides locating the weather data, this key is checked against
            // WidgetPreferences.loadedLocations in bindWeatherViews when no data comes back.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                // A cancelled AsyncTask does not run onPostExecute, so the older load cannot
                // overwrite the views of the newer one.
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, location);
            // The argument array is ignored; loadWeather uses only the location captured by the
            // task.
            loadTask.execute(new String[]{""});
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String location, WeatherEntity weatherEntity) {
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        boolean isPrefetch = false;
        // A device-zone date serves as the default and is replaced with the weather location's
        // zone when data is present.
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The reported offset is in hours and becomes milliseconds; for example, 5.5 gives
                // 19,800,000. If this throws, the catch leaves offset at 0 and skips the zone
                // correction below.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // the current offset of the device zone or of the location's zone replaces the reported one
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings when the zone is in daylight time now; for
                    // example, a +1 h zone in daylight time gives 3,600,000 + 3,600,000 =
                    // 7,200,000 ms.
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unknown id, which yields an
                    // offset of 0.
                    TimeZone addressZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffset = addressZone.getRawOffset();
                    if (addressZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += addressZone.getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction; for example, 0.63 becomes 63 and shows as "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The moon phase comes from the first daily entry and is parsed from its string form.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            if (temperatureUnit.equals("C")) {
                // The temperature is rounded to whole Fahrenheit before conversion, and the
                // converted value is rounded again.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Fahrenheit values are shown as stored, rounded to whole degrees.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // 12h mode splits the clock into "hh:mm" and an AM/PM marker; 24h mode uses "HH:mm"
            // and blanks the marker view.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(offset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds "(type) NN%" when a precipitation type is set, else " NN%"; for example, a
            // probability of "0.5" with a type gives "(label) 50%". The int cast truncates rather
            // than rounds, and a null or unparsable probability shows 0.
            StringBuilder rainProbablilityText = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, weatherEntity.getCurrently().getPrecipType()))
                rainProbablilityText.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            try {
                rainProbablilityText.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProbablilityText.append(" ").append("0");
            }
            rainProbablilityText.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbablilityText.toString());

            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data last updated 30 minutes (1,800,000 ms) or more ago triggers a refresh, but only
            // with a network connection; the stale values are still drawn now.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) requestWidgetRefresh(context, address);
            }
            // The list adapters are bound and the widget refreshed only on this path, when weather
            // data exists.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.refreshWidget(context, appWidgetId);
        } else {
            // Without data, a refresh is requested only for a key not yet in loadedLocations and
            // only when online; isPrefetch then forces the animation on below.
            if (!WidgetPreferences.loadedLocations.contains(location)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    isPrefetch = true;
                }
            }
            // These placeholders match buildErrorViews but keep the resolved address name set at
            // the top.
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
        }

        // Each action intent is built for this widget id by the base class helper; the two list
        // templates are completed by each row's fill-in intent.
        PendingIntent pendingIntentRefresh = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        PendingIntent pendingIntentView = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");
        PendingIntent pendingIntentViewDaily = buildActionIntent(context, appWidgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentView);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentViewDaily);

        // The animation view gets its own pending intent, built with 11 and action "fake", so a
        // tap during a refresh does not send the refresh action.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));

        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the isRefreshing check, so a prefetch started above shows the animation
        // even when no refresh is recorded.
        if (isPrefetch) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent weatherActivityIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct. Without it,
        // PendingIntent.getActivity with the shared request code 0 would reuse one PendingIntent
        // for all widgets, and FLAG_UPDATE_CURRENT would overwrite its extras.
        weatherActivityIntent.setAction(String.valueOf(appWidgetId));
        weatherActivityIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        weatherActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, weatherActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // A full update replaces everything the widget shows, including the click wiring set
        // above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Used when no address resolves: placeholders fill the 4x2 layout, and a tap opens
     * SettingActivity with the widget id as an extra.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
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

        Intent weatherActivityIntent = new Intent(context, SettingActivity.class);
        weatherActivityIntent.setAction(String.valueOf(appWidgetId));
        weatherActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike the normal tap intent, this one omits FLAG_ACTIVITY_CLEAR_TASK and passes the
        // widget id rather than the address name.
        weatherActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, weatherActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Fetches weather on a background thread and binds the result on the main thread;
     * bindWeatherViews draws a null result as placeholders.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * drawWidget compares this with the widget it is drawing to decide whether the new load
         * cancels this one.
         */
        private int appWidgetId;
        /**
         * The RemoteViews built in drawWidget, which bindWeatherViews fills and sends as the full
         * update.
         */
        private RemoteViews remoteViews;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.location = location;
        }

        protected WeatherEntity loadWeather(String... strings) {
            WeatherEntity weatherEntity = widgetNavigator.fetchWeather(context, location);
            return weatherEntity;
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, location, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            // Runs off the main thread, so the weather fetch does not block the main thread.
            return loadWeather((String[]) strings);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, and only after a load that was not cancelled.
            applyWeather((WeatherEntity) o);
        }
    }
}
