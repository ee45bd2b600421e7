/*
 * Draws a one-row weather widget for a saved address. drawWidget resolves the address stored for
 * the widget's position and starts a background task that fetches weather for a latitude/longitude
 * key. Back on the main thread, fillViews writes clock, date, temperatures, icons and click
 * actions into the RemoteViews and pushes the whole update. When no address resolves, a fallback
 * layout with placeholders is shown instead. updateWidget only swaps the static and animated
 * refresh icons through a partial update. Time format, temperature unit, address count and the
 * height checks are inherited members.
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

public class WidgetProvider_5x1 extends WeatherWidgetProvider {
    /**
     * One task slot shared by every widget this provider instance draws; a newer request for a
     * different widget id replaces the reference without cancelling the older task.
     */
    private LoadWeatherTask weatherTask = null;

    /**
     * Fetch runs in doInBackground on a worker thread, and onPostExecute hands the result to
     * fillViews on the main thread, so the RemoteViews are only pushed after the fetch finishes
     * and only if the task was not cancelled.
     */
    private class LoadWeatherTask extends AsyncTask {

        private AppWidgetManager manager;
        private int widgetId;
        private String location;
        private RemoteViews views;
        private Context context;
        private Address address;

        public LoadWeatherTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute passes a String[] as the varargs array, so params is that array and the cast
            // holds; loadWeather ignores its contents anyway.
            return this.loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.applyWeather((WeatherEntity) result);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Weather is looked up only by the location key built in drawWidget; the result may be
            // null, which fillViews treats as the no-data case.
            return WidgetProvider_5x1.this.widgetNavigator.fetchWeather(context, location);
        }

        protected void applyWeather(WeatherEntity weather) {
            WidgetProvider_5x1.this.fillViews(context, manager, widgetId, views, address, location, weather);
        }
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public int getLayoutId(Context context) {
        // Checks run from the tallest case down and the first match wins, so a device meeting
        // several height tests gets the note8 layout; the plain layout is used when none match.
        if (meetsMaxHeight(context))
            return R.layout.view_widget_5x1_note8;
        else if (meetsMinHeight(context))
            return R.layout.view_widget_5x1_s8;
        else if (hasEnoughHeight(context))
            return R.layout.view_widget_5x1_hl;
        else
            return R.layout.view_widget_5x1;
    }

    @Override
    public void updateWidget(Context context, int widgetId) {
        // A new RemoteViews with only visibility changes is enough here, because a partial update
        // keeps the texts and intents from the last full update.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Partial rather than full update, so the refresh indicator can change while the weather
        // fetch is still running without blanking the rest of the widget.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rv);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created lazily on the first draw and then reused for address lookup and
        // weather fetches.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        int pos = WidgetPreferences.loadWidgetPosition(context, widgetId);
        Address address = widgetNavigator.resolveAddress(context, pos, widgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // No address for this position means nothing to fetch, so the 4x1 fallback layout is
        // pushed and no task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, createFallbackViews(context, widgetId));
            return;
        } else {
            // The location key depends only on the coordinates, so two addresses at the same point
            // share cached weather.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // There is one task per provider instance. Starting an update for the same widget cancels
            // the pending one, and a cancelled AsyncTask never reaches onPostExecute, so its views
            // are not filled.
            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                weatherTask.cancel(true);
            }
            weatherTask = new LoadWeatherTask(context, appWidgetManager, widgetId, rv, address, location);
            // The single empty string only satisfies the execute signature.
            weatherTask.execute(new String[]{""});
        }

    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews rv, Address address, String location, WeatherEntity weather) {
        // Set only in the branch that starts a first load, so the spinner is forced on below even
        // when the refresh flag for this widget is not set yet.
        boolean needToRefreshCurrentLocationWeather = false;
        // The device clock and default time zone are written first, so the widget still shows a
        // time and date when no weather arrives; the weather branch then overwrites them with the
        // location's own time.
        rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
        if (weather != null) {
            int timeLatlng = 0;
            try {
                // The reported offset is in hours and becomes milliseconds, e.g. "5.5" gives 5.5 *
                // 3600000 = 19800000; it is then overwritten by the zone's current offset. If
                // parsing throws, the catch leaves it at 0 and the zone step is skipped.
                timeLatlng = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                // the local time zone offset (with daylight saving) replaces the reported one
                if (address.isCurrentAddress) {
                    int timezoneDefau = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timezoneDefau += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeLatlng != timezoneDefau) {
                        timeLatlng = timezoneDefau;
                    }
                } else {
                    // A saved address uses the zone id from the weather data; an id that TimeZone
                    // cannot match resolves to GMT, giving an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                    int timezone = timeZone.getRawOffset();
                    // Daylight saving is added only when the zone is in summer time right now,
                    // e.g. raw 3600000 plus 3600000 savings gives 7200000.
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timezone += timeZone.getDSTSavings();
                    }
                    if (timeLatlng != timezone) {
                        timeLatlng = timezone;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weather.getTimezone()));

            // The hour fields are filled twice on the 12h path: the 24h value is written first and
            // then replaced, with the AM/PM marker in its own field.
            rv.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(timeLatlng, "HH:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_widget_hour, DateHelper.formatCurrentTime(timeLatlng, "hh:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatCurrentTime(timeLatlng, "a"));
            }
            rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weather.getCurrently().getIcon()));

            // Temperatures from the weather data are converted only when the unit is "C"; each
            // value is rounded before conversion and again after, e.g. 71.6 becomes 72 before
            // fahrenheitToCelsius.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Today's high and low come from the first daily entry, so the daily list must
                // hold at least one element or get(0) throws.
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "F");
                // The double rounding has no effect on the Fahrenheit path, because the inner
                // round already yields a whole number.
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(((DataDay) weather.getDaily().getData().get(0)).getTemperatureMin()))));
            }
            rv.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder precipitation = new StringBuilder();
            //show type precipitation
            if (!WeatherUtils.isNoPrecipType(context, weather.getCurrently().getPrecipType())) {
                precipitation.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType())).append(")");
            }
            try {
                // Probability is a 0–1 fraction as text; a null value counts as "0" and a text
                // that does not parse appends 0, so e.g. "0.35" gives " 35" and with a
                // precipitation type the result reads "(label) 35%".
                precipitation.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipitation.append(" ").append("0");
            }
            precipitation.append("%");
            // 1800000 ms is 30 minutes: data at least that old triggers a refresh request, but
            // only while a network connection exists, and the stale values stay on screen
            // meanwhile.
            if ((System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else if (!WidgetPreferences.loadedLocations.contains(location) && UtilsLib.isNetworkConnect(context)) {
            needToRefreshCurrentLocationWeather = true;
            requestWidgetRefresh(context, address);
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "--");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        } else {
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "--");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        }
        // The same three actions are bound in every branch, so next, previous and refresh keep
        // working even while placeholders are shown.
        PendingIntent pendingNext = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT");
        PendingIntent pendingPrevious = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS");
        PendingIntent pendingRefresh = buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
        rv.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        // Paging arrows are hidden when there is at most one address to switch between.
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
        // Must follow the refresh-flag check, otherwise that check would show the static icon
        // again for a first load.
        if (needToRefreshCurrentLocationWeather) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent launchIntent = new Intent(context, SettingActivity.class);
        // The widget id as action makes each widget's intent distinct, since extras do not count
        // when PendingIntents are matched; with request code 0 and FLAG_UPDATE_CURRENT, widgets
        // would otherwise share and overwrite one PendingIntent.
        launchIntent.setAction(String.valueOf(widgetId));
        launchIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        // A full update replaces the whole widget, so every view this layout shows has to be set
        // above, not only the changed ones.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Uses the 4x1 layout and placeholder text whatever the widget size; tapping it opens settings
     * with the widget id as extra instead of an address.
     */
    public RemoteViews createFallbackViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        rv.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        rv.setTextViewText(R.id.tv_widget_address_name, "--");
        rv.setTextViewText(R.id.tv_widget_temperature, "--");
        rv.setTextViewText(R.id.tv_widget_summary, "--");
        rv.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            // Unlike fillViews, the 12h marker goes into the hour text itself, and the separate
            // marker field stays empty.
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent launchIntent = new Intent(context, SettingActivity.class);
        launchIntent.setAction(String.valueOf(widgetId));
        launchIntent.putExtra("appWidgetId", widgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pIntent);

        return rv;
    }
}
