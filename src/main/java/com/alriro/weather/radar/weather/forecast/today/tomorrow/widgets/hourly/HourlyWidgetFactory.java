/*
 * Supplies the rows of an hourly forecast list widget. It resolves the widget's saved location,
 * reads that location's cached forecast, and turns a five-hour window of it into HourItem rows.
 * getViewAt then renders each row in the chosen time format and temperature unit. onCreate and
 * onDataSetChanged both rebuild the rows through loadItems, but onDataSetChanged first rereads the
 * unit and time settings. It also advances hourPage when a page request for this widget id is
 * waiting in WidgetPreferences.hourlyPageRequests. When no location or forecast is found, the list
 * holds null placeholders that are drawn as dashes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Rebuilt in place by loadItems; null entries are placeholders that getViewAt draws as "--".
     */
    private volatile List<HourItem> items = new ArrayList<>();
    private Context context;

    private volatile int appWidgetId;
    /**
     * Location key of the address shown, starting with the value stored for this widget; when
     * loadItems computes a different key, the page resets to 0.
     */
    private volatile String addressId = "";
    /**
     * Formatted address put into each row's fill-in intent; it stays empty until a forecast has
     * been found for the address.
     */
    private volatile String addressName = "";

    /**
     * Milliseconds passed along when formatting hour times, derived from the forecast's offset in
     * hours: "-4" gives -14,400,000.
     */
    private volatile int timeOffset = 0;

    private volatile String tempUnit = "C";

    private WidgetAddressManager widgetNavigator;

    /**
     * Last row view built by getViewAt, which is also returned as the loading view; it is null
     * until the first row is built.
     */
    private RemoteViews remoteViews;

    private volatile String timeFormat = "12h";

    /**
     * Index of the five-hour window shown; page n starts at hour n*5 of the hourly data.
     */
    private int hourPage = 0;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id, and that id is
        // then used for every preference lookup and page request check.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );

        addressId = WidgetPreferences.loadWidgetAddress(this.context, appWidgetId);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // stored value selects 24h here and Celsius on the next line.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        tempUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";

        widgetNavigator = new WidgetAddressManager();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context)) ? "12h" : "24h";
        tempUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";

        // The request is removed as it is read, so each request advances hourPage by exactly one;
        // loadItems may then wrap it back to 0.
        if (WidgetPreferences.hourlyPageRequests.contains(String.valueOf(appWidgetId))) {
            WidgetPreferences.hourlyPageRequests.remove(String.valueOf(appWidgetId));
            hourPage++;
        }

        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows whatever loadItems built; a position past the end of items gets the
        // layout's own contents plus the click extras.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        // The large-resolution layout replaces the default one, and the same view ids are set on
        // whichever is chosen.
        if (WidgetPreferences.isLargeResolution(context))
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);

        if (position <= items.size() - 1) {
            final HourItem item = items.get(position);

            if (item != null) {
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(item.icon));

                // Forecast temperatures are taken as Fahrenheit: they are converted and rounded
                // for Celsius, and only rounded for Fahrenheit.
                if (tempUnit.equals("C"))
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                else
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));

                // Each time is formatted together with timeOffset, the forecast location's offset,
                // in either a 12-hour pattern with AM/PM or a 24-hour one.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(
                            R.id.tv_day_item_widget_hourly,
                            DateHelper.formatWithOffset(item.time, timeOffset, "hh:mm a")
                    );
                } else {
                    remoteViews.setTextViewText(
                            R.id.tv_day_item_widget_hourly,
                            DateHelper.formatWithOffset(item.time, timeOffset, "HH:mm")
                    );
                }
            } else {
                remoteViews.setTextViewText(
                        R.id.tv_day_item_widget_hourly,
                        "--"
                );

                // Clears the weather icon when the slot is a placeholder.
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);

                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }

        // The fill-in extras are merged into the list's pending intent template when the row is
        // tapped.
        Intent fillIntent = new Intent();
        fillIntent.putExtra("ADDRESS_NAME", addressName);
        fillIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, which stay stable because the row count is fixed.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourItem createHourItem(DataHour item) {
        HourItem hour = new HourItem();
        hour.icon = item.getIcon();
        // Forecast time is in seconds and is scaled to milliseconds in long arithmetic, so a value
        // like 1,700,000,000 s doesn't overflow int.
        hour.time = (long) item.getTime() * 1000;
        hour.temperature = item.getTemperature();
        // Hourly data has a single temperature, so it fills both fields; getViewAt shows
        // temperatureMax.
        hour.temperatureMax = item.getTemperature();

        return hour;
    }

    private void loadItems() {
        // The saved position selects which of the widget's addresses is shown.
        int position = WidgetPreferences.loadWidgetPosition(context, appWidgetId);

        Address currentAddress = widgetNavigator.resolveAddress(
                context, position, appWidgetId
        );

        // Emptied first, so a failed lookup below leaves only the placeholders.
        items.clear();

        List<HourItem> temp = new ArrayList<>();

        if (currentAddress != null) {
            String newAddressId = WeatherUtils.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());

            if (!addressId.equals(newAddressId))
                hourPage = 0;

            addressId = newAddressId;

            // The weather cache is looked up by a "lat,lng" string; this local shadows the field,
            // which gets the formatted address further down.
            String addressName = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();

            WeatherEntity forecast = ApplicationModules.getInstance().getWeatherData(context, addressName);

            if (forecast != null) {
                try {
                    // The offset is in hours, so 5.5 becomes 19,800,000 ms; a non-numeric offset
                    // keeps the previous value.
                    timeOffset = (int) (Float.parseFloat(forecast.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ex) {

                }

                this.addressName = currentAddress.getFormatted_address();

                // Wraps back to the first page once the page start reaches the end of the data.
                // For example, 48 entries and hourPage 10 give 50 ≥ 48.
                if ((hourPage - 1) * 5 >= forecast.getHourly().getData().size() || hourPage * 5 >= forecast.getHourly().getData().size())
                    hourPage = 0;

                // Each page covers five hours; near the end of the data the window is shifted back
                int startLocation = hourPage * 5;
                int stopLocation = (hourPage + 1) * 5;

                // With 48 entries and hourPage 9, start is 45 and stop is 50. The overshoot 50 − 47
                // = 3 moves start to 42.
                if (stopLocation >= forecast.getHourly().getData().size()) {
                    int overshoot = stopLocation - (forecast.getHourly().getData().size() - 1);
                    // Never before the first hour, for a forecast of fewer hours than a page.
                    startLocation = Math.max(0, startLocation - overshoot);
                }

                // Bounds are inclusive and the last hourly entry is never taken. With 48 entries
                // and page 0, i runs from 0 to 5 and six items are built, of which getCount shows
                // five.
                for (int i = startLocation; i <= stopLocation; i++) {
                    if (i < forecast.getHourly().getData().size() - 1) {
                        HourItem item = createHourItem(forecast.getHourly().getData().get(i));
                        temp.add(item);
                    }
                }
            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }

        // On the placeholder paths temp is empty, so items keeps only the nulls added by
        // fillPlaceholders.
        items.addAll(temp);
    }

    /**
     * Adds six null rows and returns to the first page, so the next successful load starts at hour
     * 0.
     */
    public void fillPlaceholders() {
        hourPage = 0;

        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }
}
