/*
 * Supplies the rows of a collection widget's day list, each showing a weekday name, a weather icon
 * and a high and low temperature for one forecast day. The constructor reads the widget id from
 * the launching intent. onCreate and onDataSetChanged both rebuild the rows through loadItems,
 * which resolves the widget's address, reads cached weather for its coordinates and copies one
 * page of daily entries into items. getViewAt turns each entry into a row view. A page request in
 * WidgetPreferences.dailyPageRequests moves the list one page forward on the next refresh, and the
 * list wraps to the first page once it passes the end of the forecast.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.HourItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Read from EXTRA_APPWIDGET_ID, or INVALID_APPWIDGET_ID when the intent lacks it; it keys the
     * address, position and page-request lookups.
     */
    private volatile int appWidgetId;

    /**
     * Rows for the current page in display order; a null entry renders as a row of "--"
     * placeholders.
     */
    private volatile List<HourItem> items = new ArrayList<>();

    /**
     * Holds the row most recently built by getViewAt and is also returned as the loading view, so
     * it stays null until the first row has been built.
     */
    private RemoteViews loadingView;

    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Zone used to format each row's weekday. It is the device zone until weather data supplies
     * one, and it keeps the last loaded zone when a later load finds no data.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    /**
     * Either "C" or "F". It is re-read on every data refresh, so a settings change takes effect
     * without recreating the factory.
     */
    private volatile String temperatureUnit = "C";

    private WidgetAddressManager locationResolver;

    /**
     * Index of the five-day page to show; loadItems resets it to 0 when it points past the
     * forecast or when no data is available.
     */
    private int dayPage = 0;

    public WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPreferences.loadWidgetAddress(context, appWidgetId);
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        locationResolver = new WidgetAddressManager();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // The widget id in dailyPageRequests acts as a one-shot request to advance a page. Removing
        // it here means each request advances exactly one page.
        if (WidgetPreferences.dailyPageRequests.contains(String.valueOf(appWidgetId))) {
            WidgetPreferences.dailyPageRequests.remove(String.valueOf(appWidgetId));
            dayPage++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five rows, whatever items holds; rows past the end of items keep the layout's
        // default content.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // A new RemoteViews for each row, so no row inherits text or images set for another.
        loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        if (i <= items.size() - 1) {
            HourItem hourlyItem = items.get(i);
            if (hourlyItem != null) {

                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(hourlyItem.time, timeZoneId, "EEE"));
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(hourlyItem.icon));
                if (temperatureUnit.equals("C")) {
                    // Forecast temperatures are stored in Fahrenheit, so only the Celsius setting
                    // converts them, through WeatherUtils.fahrenheitToCelsius, before rounding to
                    // whole degrees.
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.temperatureMax))));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.temperatureMin))));
                } else {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.temperatureMax)));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(hourlyItem.temperatureMin)));
                }

            } else {
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        // Android merges this fill-in intent into the pending-intent template set on the list, so
        // a tap on any row sends the same address name and id.
        Intent onItemClick = new Intent();
        onItemClick.putExtra("ADDRESS_NAME", addressName);
        onItemClick.putExtra("ADDRESS_ID", addressId);
        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, onItemClick);
        return loadingView;
    }

    private HourItem toHourlyItem(DataDay dataHour) {
        HourItem item = new HourItem();
        item.icon = dataHour.getIcon();
        // Converts the seconds timestamp to milliseconds. The cast comes first so the
        // multiplication runs in long; for example, 1,700,000,000 s becomes 1,700,000,000,000 ms,
        // far beyond int range.
        item.time = (long) dataHour.getTime() * 1000;
        item.temperatureMin = dataHour.getTemperatureMin();
        item.temperatureMax = dataHour.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        int position = WidgetPreferences.loadWidgetPosition(context, appWidgetId);
        Address address = locationResolver.resolveAddress(context, position, appWidgetId);
        WeatherEntity weatherEntity = null;
        if (address != null) {
            // Cached weather is looked up by a "lat,lng" key built from the address geometry.
            String location = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, location);
        }
        items.clear();
        List<HourItem> hourlyItems = new ArrayList<>();
        if (weatherEntity != null && address != null) {
            timeZoneId = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();

            if ((dayPage - 1) * 5 >= weatherEntity.getDaily().getData().size()) {
                dayPage = 0;
            }
            // Any page whose first index, dayPage * 5, is at or past the forecast size wraps back
            // to page 0; for example, with 8 days, page 2 would start at 10 and is reset.
            if (dayPage * 5 >= weatherEntity.getDaily().getData().size()) {
                dayPage = 0;
            }
            int startDay = (dayPage * 5);
            int endDay = ((dayPage + 1) * 5);
            // When the page end runs past the data, the start is pulled back so the page still
            // fills; with 8 days on page 1, start 5 and end 10 become start 5 - (10 - 7) = 2.
            if (endDay >= weatherEntity.getDaily().getData().size()) {
                // Never before the first day, for a forecast of fewer days than a page.
                startDay = Math.max(0, startDay - (endDay - (weatherEntity.getDaily().getData().size() - 1)));
            }
            // Only indices below size - 1 are taken, so the final daily entry is never shown. With
            // 8 days, page 0 collects indices 0 to 5 (six items, of which getCount shows five) and
            // page 1 collects 2 to 6.
            for (int i = startDay; i <= endDay; i++) {
                if (i < weatherEntity.getDaily().getData().size() - 1) {
                    DataDay dataDay = weatherEntity.getDaily().getData().get(i);
                    hourlyItems.add(toHourlyItem(dataDay));
                }
            }
        } else {
            // Without an address or weather, paging restarts and six null entries make every
            // visible row show placeholders.
            dayPage = 0;
            for (int i = 0; i <= 5; i++) {
                hourlyItems.add(null);
            }
        }

        items.addAll(hourlyItems);
    }

    @Override
    public RemoteViews getLoadingView() {
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
