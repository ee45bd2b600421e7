/*
 * Renders a 5x2 home-screen weather widget. drawWidget resolves the address saved for the widget's
 * position, then starts a background task that fetches that location's weather and hands it to
 * fillViews on the main thread. fillViews writes time, date, temperatures, precipitation, sun
 * times and button intents into RemoteViews and pushes them with a full update. When no address
 * resolves, a placeholder layout is pushed instead. updateWidget only switches between the static
 * and animated refresh icons. timeFormat, temperatureUnit, addressCount and widgetNavigator are
 * inherited fields read throughout.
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

public class WidgetProvider_5x2 extends WeatherWidgetProvider {

    /**
     * Holds the task started most recently by this provider instance, whatever widget id it
     * belongs to; drawWidget reads its widgetId to decide whether to cancel it.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        // Number of widget rows this provider reports to the base class.
        return 2;
    }

    /**
     * Checks run in a fixed order and the first match wins, so the max-height test must come
     * before the min-height test. When no height test passes, the plain 5x2 layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId;
        if (meetsMaxHeight(context)) {
            layoutId = R.layout.view_widget_5x2_note8;
        } else if (meetsMinHeight(context)) {
            layoutId = R.layout.view_widget_5x2_s8;
        } else if (hasEnoughHeight(context)) {
            layoutId = R.layout.view_widget_5x2_hl;
        } else {
            layoutId = R.layout.view_widget_5x2;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, int appWidgetId) {
        // Uses the same height-based layout as drawWidget so the partial update targets matching
        // view ids.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Exactly one of the two refresh icons is visible at a time, chosen from the stored
        // refreshing flag for this widget.
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        }
        AppWidgetManager mm = AppWidgetManager.getInstance(context);
        // A partial update merges only the visibility changes above, so the text and images
        // already on the widget stay in place.
        mm.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        // The navigator is created lazily on first draw and then reused by every later draw and by
        // the load task.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        // The stored position picks which saved address this widget currently shows; the next and
        // previous buttons move through these positions.
        int widgetIndex = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = widgetNavigator.resolveAddress(context, widgetIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Without an address there is nothing to fetch, so the placeholder layout replaces the
        // widget right away and no task starts.
        if (address == null) {

            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
        } else {

            // The key built from latitude and longitude is what the task fetches by and what
            // fillViews checks against the already-loaded locations.
            String locationKey = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // One task field serves every widget id handled by this instance; a new call cancels
            // a load still pending for the same widget only. A cancelled
            // AsyncTask never reaches onPostExecute, so it never writes views.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address,
                    locationKey);
            // The single string argument is never read; the fetch relies on the captured
            // locationKey.
            loadTask.execute("");
        }

    }

    /**
     * Captures the context, manager, widget id, views and address at creation, so the result is
     * drawn into the same RemoteViews for the widget that asked for it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId,
                               RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs off the main thread; the fetch may return null, which fillViews turns into
         * placeholder text.
         */
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        /**
         * Runs on the main thread, where it is safe to build and push the RemoteViews.
         */
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        protected void onWeatherLoaded(WeatherEntity result) {
            fillViews(context, manager, widgetId, views, address, locationKey, result);
        }
    }

    /**
     * Device-local time, date, address and a default background are written first, so they show
     * even when no weather is available; a non-null entity then overwrites them with values for
     * the location's own time zone.
     */
    private void fillViews(Context context, AppWidgetManager manager, int widgetId,
                           RemoteViews views, Address address, String locationKey,
                           WeatherEntity weatherEntity) {
        boolean isRequestingWeather = false;
        // Defaults to a 24-hour clock with an empty AM/PM field; the 12h setting overrides both
        // texts below.
        views.setTextViewText(R.id.tv_widget_hour,
                UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date,
                formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget,
                IconResolver.getBackgroundResource(""));

        if (weatherEntity != null) {
            // Stays 0 when the server offset can't be parsed and no zone resolves, so times then
            // fall back to UTC.
            int utcOffsetMillis = 0;

            // The first daily entry is taken as today and supplies the sunrise and sunset times
            // below.
            DataDay dataDay = weatherEntity
                    .getDaily()
                    .getData()
                    .get(0);
            // The zone's current offset (with DST) wins over the server value;
            // the server value is kept only when the zone can't be resolved.
            try {
                // The offset is in hours, possibly fractional: "5.5" gives 5.5 × 60 × 60 × 1000 =
                // 19,800,000 ms. A parse failure jumps to the catch and leaves the offset at 0.
                utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60
                        * 1000);
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings while daylight time is in effect: a zone at +1h
                    // in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
                    int utcOffsetMillisResolved = TimeZone.getDefault().getRawOffset();
                    boolean inDaylightTime =
                            TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                    if (inDaylightTime) {
                        utcOffsetMillisResolved += TimeZone.getDefault().getDSTSavings();
                    }
                    if (utcOffsetMillis != utcOffsetMillisResolved) {
                        utcOffsetMillis = utcOffsetMillisResolved;
                    }
                } else {
                    // For a saved (non-current) address, the zone named by the weather data is
                    // used instead of the device zone.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int utcOffsetMillisResolved = tz.getRawOffset();
                    boolean inDaylightTime = tz.inDaylightTime(Calendar.getInstance().getTime());
                    if (inDaylightTime) {
                        utcOffsetMillisResolved += tz.getDSTSavings();
                    }
                    if (utcOffsetMillis != utcOffsetMillisResolved) {
                        utcOffsetMillis = utcOffsetMillisResolved;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Replaces the device-zone date written earlier with the date in the location's own
            // zone.
            views.setTextViewText(R.id.tv_widget_date,
                    formatDateLabel(context,
                            weatherEntity.getTimezone()));
            // Humidity comes as a fraction: 0.63 × 100 rounds to "63%".
            views.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) +
                            "%");
            views.setTextViewText(R.id.tv_uv_index,
                    WeatherUtils.formatUvIndex(context,
                            weatherEntity
                                    .getCurrently()
                                    .getUvIndex()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary,
                    WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(),
                            context));
            views.setImageViewResource(R.id.iv_widget_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(),
                            weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget,
                    IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sun times are epoch seconds; multiplying by 1000L gives milliseconds as a long
                // before the offset is applied.
                views.setTextViewText(R.id.tv_sunrise,
                        DateHelper.formatWithOffset(dataDay.getSunriseTime() * 1000L, utcOffsetMillis,
                                "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset,
                        DateHelper.formatWithOffset(dataDay.getSunsetTime() * 1000L, utcOffsetMillis,
                                "hh:mm a"));
                // Replaces the device-local clock set at the top with the current time at the
                // location's offset.
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(
                        utcOffsetMillis, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatCurrentTime(
                        utcOffsetMillis, "a"));
            } else {
                views.setTextViewText(R.id.tv_sunrise,
                        DateHelper.formatWithOffset(dataDay.getSunriseTime() * 1000L, utcOffsetMillis,
                                "HH:mm"));
                views.setTextViewText(R.id.tv_sunset,
                        DateHelper.formatWithOffset(dataDay.getSunsetTime() * 1000L, utcOffsetMillis,
                                "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(
                        utcOffsetMillis, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Source temperatures are Fahrenheit. For Celsius the value is rounded to a whole °F,
            // converted, then rounded again for display.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity.getCurrently()
                                        .getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");

                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity
                                        .getDaily().getData().get(0)
                                        .getTemperatureMax())))));

                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(WeatherUtils
                                .fahrenheitToCelsius(Math.round(weatherEntity
                                        .getDaily().getData().get(0)
                                        .getTemperatureMin())))));

            } else {
                // Fahrenheit values are shown as whole degrees without conversion.
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max,
                        String.valueOf(Math.round(Math.round(weatherEntity
                                .getDaily().getData().get(0)
                                .getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min,
                        String.valueOf(Math.round(Math.round(weatherEntity
                                .getDaily().getData().get(0)
                                .getTemperatureMin()))));
            }
            // Clears any bitmap on the background bitmap view, leaving the resource background set
            // above.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds the precipitation text, e.g. "(label) 50%" when a precipitation type is
            // present, or " 50%" when it is not.
            StringBuilder builderDesc = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context,
                    weatherEntity.getCurrently().getPrecipType())) {
                builderDesc.append("(").append(
                        WeatherUtils.getPrecipTypeLabel(context,
                                weatherEntity.getCurrently().getPrecipType()))
                        .append(")");
            }

            try {
                // A null probability is treated as "0"; "0.5" becomes (int)(100 × 0.5) = 50.
                builderDesc.append(" ").append((int) (100 * (Float.parseFloat(
                        weatherEntity.getCurrently().getPrecipProbability() == null ?
                                "0" :
                                weatherEntity.getCurrently().getPrecipProbability()))));
            } catch (NumberFormatException er) {
                // An unparsable probability still shows " 0" so the text keeps its shape.
                builderDesc.append(" ").append("0");
            }
            builderDesc.append("%");
            views.setTextViewText(R.id.tv_rain_probability, builderDesc.toString());
            views.setTextViewText(R.id.tv_wind,
                    formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes (1,800,000 ms) triggers a refresh request while the
            // current values stay on screen; no request is made without a network.
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 *
                    1000) &&
                    UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

        } else {
            // With no data, a request goes out only if this location key is not already among the
            // loaded locations and a network is up; the flag set here forces the spinner further
            // down.
            if (!WidgetPreferences.loadedLocations.contains(locationKey) &&
                    UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                isRequestingWeather = true;
            }

            // Every data field shows "--" and the unit is blanked, so no value from an earlier
            // draw remains in these views.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_sunrise, "--");
            views.setTextViewText(R.id.tv_sunset, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget,
                    IconResolver.getBackgroundResource(""));

            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Next, previous and refresh actions are built for this widget id so the handler knows
        // which widget was tapped.
        PendingIntent nextWidget = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent prevWidget = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent refreshWidget = buildActionIntent(context, widgetId,
                "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextWidget);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevWidget);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWidget);
        // The animated icon gets an intent with fixed arguments rather than the refresh action, so
        // tapping it while a refresh runs does not send another refresh.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                buildActionIntent(context, 11, "fake"));


        // Navigation arrows are shown only when more than one address exists to move between.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // Same icon rule as updateWidget, so a full update keeps the refresh state that a partial
        // update would show.
        if (WidgetPreferences.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        }

        // Runs after the preference check so a request just started here shows the spinner even
        // before the refreshing flag is set.
        if (isRequestingWeather) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's intent distinct, so
        // PendingIntents sharing request code 0 are not merged across widgets; FLAG_UPDATE_CURRENT
        // then refreshes the extras.
        intent.setAction(String.valueOf(widgetId));
        // Passes the formatted address text so the settings screen knows which location the widget
        // was showing.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // A full update replaces everything on the widget with these views.
        manager.updateAppWidget(widgetId, views);

    }

    /**
     * Uses the 4x2 layout regardless of height and shows only the device-local time and date, with
     * "--" in the data fields and a default cloudy icon. Tapping opens settings with the widget id
     * as an extra instead of an address.
     */
    public RemoteViews createPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);

        views.setTextViewText(R.id.tv_widget_date,
                formatDateLabel(context, TimeZone.getDefault().getID()));

        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        // In 12h mode the AM/PM marker goes into the hour text itself, since the separate marker
        // field was blanked above.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }

}
