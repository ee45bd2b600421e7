/*
 * Keeps each widget's chosen saved address in step with the app's address list. It clamps a stored
 * position into range, or steps it forward or back with wraparound, then writes the location key
 * and position through WidgetPreferences. After each step it broadcasts an update to every
 * instance of the given widget class, so the provider redraws at the new position. fetchWeather is
 * the lookup that the provider's background task uses for a location key.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {

    /**
     * Returns whatever ApplicationModules holds for the key. The provider treats a null result as
     * "no data yet".
     */
    public WeatherEntity fetchWeather(Context context, String key) {
        return ApplicationModules.getInstance().getWeatherData(context, key);
    }

    /**
     * Clamps the requested position into the list and always saves the result, even when it is
     * unchanged. With three addresses, 5 becomes 2 and -1 becomes 0. A widget with no stored
     * entry, for which loadWidgetPosition returns -1, therefore gets position 0 written here.
     * Returns null only when the list is empty.
     */
    public Address resolveAddress(Context mContext, int addressPosition, int appWidgetId) {

        Address address = null;

        List<Address> savedAddresses = ApplicationModules.getAddressList(mContext);
        if (!savedAddresses.isEmpty()) {

            if (addressPosition < 0) {
                addressPosition = 0;
            }

            if (addressPosition >= savedAddresses.size()) {
                addressPosition = savedAddresses.size() -1;
            }

            address = savedAddresses.get(addressPosition);
            WidgetPreferences.saveWidgetAddress(mContext, appWidgetId,
                    WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
            address.getGeometry().getLocation().getLng()), addressPosition);
        } else {
            // With no saved addresses, the widget's entry is reset to an empty key at position 0,
            // and null is returned.
            WidgetPreferences.saveWidgetAddress(mContext, appWidgetId, "", 0);
        }
        return address;
    }

    /**
     * Moves one address forward and wraps to the first address after the last one. With three
     * addresses, 0 goes to 1 and 2 goes to 0. A missing entry (-1) goes to 0.
     */
    public void showNextAddress(Context mContext, int appWidgetId, Class classWidget) {
        List<Address> savedAddresses = ApplicationModules.getAddressList(mContext);
        int position = WidgetPreferences.loadWidgetPosition(mContext, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + position);

        if (!savedAddresses.isEmpty()) {
            // The >= also catches a stored position that is beyond a list that has since shrunk,
            // and sends it back to 0.
            if (position >= savedAddresses.size() - 1) {
                Address address = savedAddresses.get(0);
                WidgetPreferences.saveWidgetAddress(mContext, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);

            } else {
                Address address = savedAddresses.get(position + 1);
                String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

                WidgetPreferences.saveWidgetAddress(mContext, appWidgetId, locationKey, (position + 1));
            }
        }
        // The broadcast goes out even when the list is empty, so the widget still redraws and
        // shows its empty layout.
        notifyWidgetUpdate(mContext, classWidget);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.loadWidgetPosition(mContext, appWidgetId));
    }

    /**
     * Moves one address back and wraps to the last address. With three addresses, 2 goes to 1 and
     * 0 goes to 2.
     */
    public void showPreviousAddress(Context mContext, int appWidgetId, Class classWidget) {
        List<Address> savedAddresses = ApplicationModules.getAddressList(mContext);
        int position = WidgetPreferences.loadWidgetPosition(mContext, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + position);

        if (!savedAddresses.isEmpty()) {
            // Position 0, a missing entry (-1) and any out-of-range value all fall to the else
            // branch and land on the last address.
            if (position > 0 && position <= savedAddresses.size() - 1) {

                Address address = savedAddresses.get(position - 1);
                WidgetPreferences.saveWidgetAddress(mContext, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (position - 1));

            } else {
                Address address = savedAddresses.get(savedAddresses.size() - 1);
                WidgetPreferences.saveWidgetAddress(mContext, appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        savedAddresses.size() - 1);
            }

        }
        notifyWidgetUpdate(mContext, classWidget);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.loadWidgetPosition(mContext, appWidgetId));
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to the widget class with the ids of all its instances. Nothing
     * is sent when no instance is placed.
     */
    public void notifyWidgetUpdate(Context mContext, Class classWidget) {

        Intent intent = new Intent(mContext, classWidget);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(mContext)
                .getAppWidgetIds(new ComponentName(mContext, classWidget));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            mContext.sendBroadcast(intent);
        }
    }

}
