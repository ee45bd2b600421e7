/*
 * Draws a two-row transparent weather widget for one widget id at a time. drawWidget finds the
 * widget's address from its saved position and picks a layout by screen height. With no address it
 * shows a placeholder view; otherwise it starts LoadWeatherTask, which fetches weather off the
 * main thread and passes the result to populateViews, which fills every view, sets the click
 * intents and pushes the update. updateWidget only switches between the static and animated
 * refresh icons. The inherited widgetNavigator, temperatureUnit and timeFormat fields and this
 * class's single loadTask field are shared by all of these calls.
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

/**
 * Widget provider whose row count is 2 and whose layout varies with device height.
 */
public class WidgetTransparentProvider_5x2 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started load, whichever widget id it belongs to, so drawWidget
     * can cancel a pending load for the same id.
     */
    private LoadWeatherTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The height checks run in order and the first match wins, so a screen that passes
     * meetsMaxHeight gets the note8 layout even if it would also pass the later checks; a screen
     * that passes none keeps the base 5x2 layout.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_transparent_5x2;
        if (meetsMaxHeight(context))
            layout = R.layout.view_widget_transparent_5x2_note8;
        else if (meetsMinHeight(context))
            layout = R.layout.view_widget_transparent_5x2_s8;
        else if (hasEnoughHeight(context))
            layout = R.layout.view_widget_transparent_5x2_hl;
        return layout;
    }


    @Override
    public void updateWidget(Context context, int widgetId) {
        // Only the two refresh icons are set here, and partiallyUpdateAppWidget merges them into
        // the views already on screen, so text and images drawn earlier stay as they are.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void drawWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // init Widgets Address Manager
        if (widgetNavigator == null) widgetNavigator = new WidgetAddressManager();

        // get current position of widget
        int position = WidgetPreferences.loadWidgetPosition(context, widgetId);

        // check has address or not
        Address address = widgetNavigator.resolveAddress(context, position, widgetId);

        // build layout resource for widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Without a resolved address no weather is fetched, and the placeholder views are pushed
        // straight away.
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, buildNotFoundViews(context, widgetId));
        } else {
            // The key is built from the address's latitude and longitude. It is the lookup key for
            // fetchWeather and is checked against WidgetPreferences.loadedLocations when no data
            // comes back.
            final String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only one load per widget id runs. A cancelled AsyncTask skips onPostExecute,
            // so a stale result cannot overwrite newer views.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }
            // The RemoteViews built above go to the task unfilled; they are filled and pushed only
            // in onPostExecute, on the main thread.
            loadTask = new LoadWeatherTask(context, appWidgetManager, widgetId, remoteViews, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Fills the views for one address from weatherEntity, or with "--" placeholders when it is
     * null. It then sets the refresh icon state and the tap intents and pushes the whole view set
     * with updateAppWidget.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) { // set address
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

        // set day info
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));

        // set weather info
        boolean isRefreshing = false;
        if (weatherEntity != null) {

            // If parsing fails, the offset stays 0 and the clock below shows UTC time.
            int timeOffset = 0;
            try {
                // The offset string is taken as hours and converted to milliseconds, e.g. "-5"
                // gives -5 * 3,600,000 = -18,000,000.
                float offsetTime = Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f;
                timeOffset = (int) offsetTime;
                // For the device's current location the device zone's offset plus any active DST
                // overrides the parsed value; for other addresses the entity's named zone is used
                // in the same way. When the parse succeeds, the zone offset always wins.
                if (address.isCurrentAddress) {
                    int timeMillis = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timeMillis = timeMillis + TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != timeMillis)
                        timeOffset = timeMillis;
                } else {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which
                    // gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int timeMillis = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timeMillis = timeMillis + timeZone.getDSTSavings();
                    }
                    if (timeOffset != timeMillis)
                        timeOffset = timeMillis;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));

            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is stored as a fraction: 0.63 becomes Math.round(63.0) and displays as
            // "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The first daily entry is read as today for the moon phase and for the high and low
            // temperatures below.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // With "C", each value is rounded before fahrenheitToCelsius and rounded again after;
            // any other unit shows the stored value rounded.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12h mode the hour and minute go in tv_time and the AM/PM marker in tv_time_type;
            // in 24h mode the marker view is cleared.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(timeOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateHelper.formatCurrentTime(timeOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateHelper.formatCurrentTime(timeOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            // The label is the precipitation type in parentheses, if any, then the probability:
            // "(label) 35%" for "0.35", or " 35%" with a leading space when there is no type.
            StringBuilder extraLabel = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, weatherEntity.getCurrently().getPrecipType())) {
                extraLabel.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            try {
                // A null probability counts as "0", and a non-numeric one falls to the catch
                // branch and also shows 0.
                String rainValue = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                extraLabel.append(" ").append((int) (Float.parseFloat(rainValue) * 100));
            } catch (NumberFormatException e) {
                extraLabel.append(" ").append(0);
            }
            extraLabel.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, extraLabel.toString());
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));


            // auto update widget 30 minutes for old data, then refresh
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context))
                    requestWidgetRefresh(context, address);
            }

        } else {
            // first load widget in layout make request refresh
            if (!WidgetPreferences.loadedLocations.contains(locationKey)
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                isRefreshing = true;
            }
            // With no entity there is no remote time zone, so the date and time come from the
            // device clock.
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

        // Tapping the static refresh icon sends the refresh action for this widget id.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, buildActionIntent(context, widgetId, "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH"));

        // The animated icon gets its own pending intent, built with fixed id 11 and action "fake".
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, buildActionIntent(context, 11, "fake"));
        // Icon visibility follows the stored refreshing flag for this widget id, the same rule
        // updateWidget applies.
        if (WidgetPreferences.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh requested in this call shows the spinner at once, even if the stored flag has
        // not been set yet.
        if (isRefreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent onWidgetClick = new Intent(context, SettingActivity.class);
        // The widget id is set as the action so each widget's intent differs under
        // Intent.filterEquals; without it all widgets would share one PendingIntent, since request
        // code 0 is the same for all.
        onWidgetClick.setAction(String.valueOf(widgetId));
        onWidgetClick.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        onWidgetClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // address passed to SettingActivity stays current.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onWidgetClick, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Placeholder shown when no address resolves. It always uses the 4x2 transparent layout and
     * puts the widget id, not an address, in the tap intent.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_4x2);

        widgetView.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        // set day info
        widgetView.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        widgetView.setTextViewText(R.id.tv_summary, "--");
        widgetView.setTextViewText(R.id.tv_temp, "--");
        widgetView.setTextViewText(R.id.tv_temp_max, "--");
        widgetView.setTextViewText(R.id.tv_temp_min, "--");
        widgetView.setTextViewText(R.id.tv_wind, "--");
        widgetView.setTextViewText(R.id.tv_rain_probability, "--");
        widgetView.setTextViewText(R.id.tv_humidity, "--");
        widgetView.setTextViewText(R.id.tv_uv_index, "--");
        widgetView.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            widgetView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            widgetView.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            widgetView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            widgetView.setTextViewText(R.id.tv_time_type, "");
        }

        Intent onWidgetClick = new Intent(context, SettingActivity.class);
        onWidgetClick.setAction(String.valueOf(widgetId));
        onWidgetClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        onWidgetClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onWidgetClick, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return widgetView;
    }

    /**
     * Runs fetchWeather on a background thread and, unless cancelled, hands the result to
     * populateViews on the main thread. It keeps every argument from drawWidget, so it draws with
     * the views and address captured at start.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;

        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // The result may be null; populateViews then shows placeholders and may request a
            // first refresh.
            return widgetNavigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }
}
