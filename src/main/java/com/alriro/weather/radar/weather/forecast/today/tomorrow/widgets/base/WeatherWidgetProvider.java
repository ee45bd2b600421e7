/*
 * Base class for home-screen weather widget providers; subclasses supply the row count, the widget
 * class and the drawing code. When a widget is resized, its maximum height is stored under a
 * per-row-count preference key, a shared large-resolution flag is set from it, and all widgets are
 * redrawn; the height checks below read those stored values back. onUpdate counts saved addresses,
 * reloads the unit settings into fields and asks the subclass to draw each widget. onReceive
 * dispatches button broadcasts created by buildActionIntent: next or previous address, refresh,
 * and hourly or daily paging.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.WidgetService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetAddressManager;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetDailyService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetHourlyService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Only row counts 1 to 4 have height keys and thresholds; any other count skips the bookkeeping in
 * onAppWidgetOptionsChanged and fails all three height checks.
 */
public abstract class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily in onReceive the first time a custom action arrives.
     */
    protected WidgetAddressManager widgetNavigator;
    /**
     * Holds "C" or "F"; refreshUnitPreferences rewrites it and timeFormat ("12h" or "24h") before
     * each onUpdate pass, so subclasses should read them only while drawing.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    protected int addressCount = 0;

    /**
     * Picks which preference key and which height thresholds apply in every height method below.
     */
    public abstract int getRowCount();

    public abstract Class getWidgetClass();

    public abstract void updateWidget(Context mContext, int appWidgetId);

    public abstract void drawWidget(Context mContext, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The option values are unboxed directly from the bundle the launcher sends.
        int maxWidth = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The stored height is later compared by hasEnoughHeight, meetsMinHeight and
        // meetsMaxHeight. Example: a two-row widget resized to 230 stores 230 under the two-row
        // key, and since 230 >= 224 the large-resolution flag becomes true. The flag is one shared
        // value, so whichever widget was resized last decides it.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }
        // Redraws every widget so the new large-resolution flag and heights take effect.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Refreshed on every update so the subclass's drawWidget sees the current number of
        // saved addresses.
        addressCount = ApplicationModules.getAddressList(context).size();

        refreshUnitPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each draw is caught on its own so one failing widget does not stop the rest from
            // being drawn.
            try {
                drawWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call runs first so standard widget broadcasts still reach onUpdate and
        // the other callbacks; the custom handling below only acts when the action extra is
        // present.
        super.onReceive(context, intent);

        // Broadcasts with no extras, or with no action extra, stop here; widgetID stays -1 when
        // the id extra is absent.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = "";
        int widgetID = -1;

        if (extras.containsKey("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (action.isEmpty()) {
            return;
        }
        DebugLog.loge("[" + widgetID + "]: " + action);

        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressManager();
        }
        // The checks are separate ifs, but each compares against a different string, so at most
        // one branch runs for a given action.
        if (action.equals("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_NEXT")) {
            widgetNavigator.showNextAddress(context, widgetID, getWidgetClass());
        }
        if (action.equals("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_PREVIOUS")) {
            widgetNavigator.showPreviousAddress(context, widgetID, getWidgetClass());
        }
        if (action.equals("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH")) {
            // Offline, only a toast is shown. Online, the widget's saved location key is dropped
            // from loadedLocations, its address is looked up, the widget state is recorded,
            // service work is queued and the subclass redraws the widget at once.
            if (!UtilsLib.isNetworkConnect(context)) {
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }
            String locationKey = WidgetPreferences.loadWidgetAddress(context, widgetID);
            // Removing the key lets the location be treated as not yet loaded on the next draw.
            if (WidgetPreferences.loadedLocations.contains(locationKey)) {
                WidgetPreferences.loadedLocations.remove(locationKey);
            }
            DebugLog.loge("locationKey: " + locationKey);
            Address currAddress = findAddress(context, locationKey);
            // An unknown key or a failed lookup gives null, and then nothing is queued or redrawn.
            if (currAddress != null) {
                if (UtilsLib.isNetworkConnect(context)) {
                    WidgetPreferences.setWidgetState(widgetID, locationKey);
                    requestWidgetRefresh(context, currAddress);
                    updateWidget(context, widgetID);
                }
            }
        }
        // The widget id is added as a string to the hourly page-request set before
        // WeatherUtils.refreshWidget is called for that id; the daily branch below does the same
        // with its own set.
        if (action.equals("com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT")) {
            WidgetPreferences.hourlyPageRequests.add(String.valueOf(widgetID));
            WeatherUtils.refreshWidget(context, widgetID);
        }
        if (action.equals("com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT")) {
            WidgetPreferences.dailyPageRequests.add(String.valueOf(widgetID));
            WeatherUtils.refreshWidget(context, widgetID);
        }

    }

    /**
     * Uses lower thresholds than meetsMinHeight (89, 198, 308, 417 against 100, 224, 345, 468). A
     * height never recorded reads as 1 and fails. Example: a one-row height of 95 passes here but
     * fails meetsMinHeight. For one or two rows the listed device model passes whatever the stored
     * height.
     */
    protected boolean hasEnoughHeight(Context context) {
        boolean tallEnough = false;
        String deviceModel = Build.MODEL;
        // For one and two rows the SM-G950F model always counts as tall enough
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || deviceModel.startsWith("SM-G950F")) {
                tallEnough = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || deviceModel.startsWith("SM-G950F")) {
                tallEnough = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                tallEnough = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                tallEnough = true;
            }
        }

        return tallEnough;
    }

    /**
     * Uses the same thresholds as the large-resolution flag set in onAppWidgetOptionsChanged, so
     * for a given row count it agrees with the flag as of the last resize of that row count.
     */
    protected boolean meetsMinHeight(Context context) {
        boolean tallEnough = true;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) < 100) {
                tallEnough = false;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) < 224) {
                tallEnough = false;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) < 345) {
                tallEnough = false;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) < 468) {
                tallEnough = false;
            }
        } else {
            tallEnough = false;
        }

        return tallEnough;
    }

    /**
     * The highest set of thresholds. Example: a three-row height of 400 passes meetsMinHeight (>=
     * 345) but fails here (< 415).
     */
    protected boolean meetsMaxHeight(Context context) {
        boolean tallEnough = true;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) < 125) {
                tallEnough = false;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) < 270) {
                tallEnough = false;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) < 415) {
                tallEnough = false;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) < 560) {
                tallEnough = false;
            }
        } else {
            tallEnough = false;
        }

        return tallEnough;
    }

    /**
     * Any title containing "Humid" (case-sensitive) overrides the icon chosen from the code; a
     * null title throws.
     */
    protected int getWeatherIcon(String title, String code) {
        int icon = WeatherUtils.getWeatherIcon(code);
        if (title.contains("Humid")) {
            icon = R.drawable.humidity;
        }
        return icon;
    }


    /**
     * Prefixes the current weekday abbreviation and a comma unless the zone-formatted date already
     * begins with that abbreviation, which avoids showing the weekday twice.
     */
    protected String formatDateLabel(Context context, String dateFormat) {
        StringBuilder result = new StringBuilder();
        String currDate = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE");
        String dateName = DateHelper.formatDateWithZone(context, System.currentTimeMillis(), dateFormat);
        if (!dateName.startsWith(currDate)) {
            result.append(currDate);
            result.append(", ");
        }
        result.append(dateName);

        return result.toString().trim();
    }


    /**
     * The stored unit is compared with WindSpeed names, defaulting to Kmh. Any other stored value
     * falls through to the last branch, which rounds the raw value and labels it with the
     * distance_mi string. Math.round rounds halves up, so 12.5 becomes 13.
     */
    protected String formatWindSpeed(Context context, double wind) {
        StringBuilder result = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toKmh(wind))));
            result.append(" ").append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toMs(wind))));
            result.append(" ").append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toKnot(wind))));
            result.append(" ").append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            result.append(String.valueOf(Math.round(WeatherUtils.toFts(wind))));
            result.append(" ").append(context.getString(R.string.distance_fts));
        } else {
            result.append(String.valueOf(Math.round(wind)));
            result.append(" ").append(context.getString(R.string.distance_mi));
        }


        return result.toString().trim();
    }

    /**
     * Reads both settings fresh on every call and overwrites the fields, so changed settings show
     * on the next onUpdate.
     */
    protected void refreshUnitPreferences(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Intent equality ignores extras, so the widget id is appended to the action to give each
     * widget and button its own PendingIntent while the request code stays 0. Example: action X on
     * widget 7 gives intent action "X7" with extras X and 7; onReceive reads the extra, not the
     * intent action. Without the suffix, FLAG_UPDATE_CURRENT would overwrite one shared intent's
     * extras with the last widget's id.
     */
    protected PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each service intent gets a data URI built from its own URI form, which embeds the widget id
     * extra, so every widget's list binding is distinct rather than matching another widget's
     * intent.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context mContext, RemoteViews views, int widgetID) {

        Intent dailyIntent = new Intent(mContext, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        Intent hourlyIntent = new Intent(mContext, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);

    }

    protected void requestWidgetRefresh(Context context, Address address) {
        try {
            // The refresh extra uses the same string as key and value; WidgetService receives it
            // along with the location key through enqueueWork.
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH", "com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH");
            // The service gets the place's "lat,lng" key. A missing geometry throws, gets logged,
            // and no work is queued.
            intent.putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            WidgetService.enqueueWork(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * "CURRENT_ADDRESS" (any case) returns the current address. Otherwise the first saved address
     * whose "lat,lng" key matches, ignoring case, wins, and entries that throw are skipped. A
     * null id ends in the outer catch and returns null.
     */
    protected Address findAddress(Context context, String locationKey) {
        try {
            Address address = null;
            // The list is fetched before the current-address check, so a failure while fetching it
            // also sends a "CURRENT_ADDRESS" lookup to the outer catch.
            List<Address> list = ApplicationModules.getAddressList(context);
            if (locationKey.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);
            }
            // A linear scan that stops at the first match, so when two saved addresses share
            // coordinates the earlier one wins.
            for (int j = 0; j < list.size(); j++) {
                try {
                    if (WeatherUtils.buildLocationKey(list.get(j).getGeometry().getLocation().getLat(), list.get(j).getGeometry().getLocation().getLng()).equalsIgnoreCase(locationKey)) {
                        address = list.get(j);
                        break;
                    }
                } catch (Exception e) {
                }
            }
            return address;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

}
