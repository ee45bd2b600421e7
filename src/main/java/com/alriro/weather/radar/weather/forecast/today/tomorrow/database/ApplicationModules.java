/*
 * Joins the stored current place with the saved places into the list the pager shows, and keeps
 * JSON caches in the separate "weather_cache" preferences. Those caches hold forecasts under keys
 * the caller chooses, per-day hourly data under keys built from place and time, and the list of
 * earlier address searches. The place methods are static and read PreferenceHelper and Preference
 * on each call. The cache methods go through the getInstance singleton and share one Gson.
 * searchLocal reads the saved places and the search history and answers through SearchCallback.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Geometry;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddress;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddressEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the app shows and its caches: forecasts by "lat,lng" key, one day's hours by the
 * day's time, and earlier address searches. SharedPreferences keeps it safe to call from any
 * thread.
 */
public class ApplicationModules {
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";
    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    /**
     * Created lazily on first use; synchronized so two threads cannot each create an instance.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current place first, while current location is on and the place is known, then the
     * saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        Address current = getCurrentAddress(context);
        // For example, with the flag on but no fix stored, or with a stored place that has no
        // geometry, only the saved places are returned.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context) && current != null && current.getGeometry() != null) {
            list.add(current);
        }
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    /**
     * The place of getAddressList whose "lat,lng" key is id, or null.
     */
    public static Address getAddressByID(Context context, String id) {
        for (Address address : getAddressList(context)) {
            Location location = address.getGeometry().getLocation();
            // The first place whose key matches is returned, even if a later one matches too.
            if (WeatherUtils.buildLocationKey(location.getLat(), location.getLng()).equals(id)) {
                return address;
            }
        }
        return null;
    }

    /**
     * The last place the device was located at, or null before the first fix.
     */
    public static Address getCurrentAddress(Context context) {
        // Written by MainActivity.onSuccess under the same key; stored JSON that does not fit
        // Address also reads as null.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    private SharedPreferences cache(Context context) {
        // A file of its own, so cache entries never mix with the settings in the default
        // preferences.
        return context.getSharedPreferences("weather_cache", Context.MODE_PRIVATE);
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        // A key never saved reads as null, because Gson returns null for null text.
        return gson.fromJson(cache(context).getString(key, null), WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        cache(context).edit().putString(key, gson.toJson(weather)).apply();
    }

    /**
     * One day's history hours, kept per place ("lat,lng") and day.
     */
    public WeatherEntity getHourlyWeatherData(Context context, String place, long time) {
        // Save takes the time as text and load takes it as a number, so they meet only when the
        // text is the plain decimal of the number; for example, time 1500 reads the entry saved
        // with "1500".
        return getWeatherData(context, "HOURLY_" + place + "_" + time);
    }

    public void saveHourlyWeatherData(Context context, String place, String time, WeatherEntity weather) {
        saveWeatherData(context, "HOURLY_" + place + "_" + time, weather);
    }

    private List<SearchAddress> getSearchedAddresses(Context context) {
        List<SearchAddress> list = gson.fromJson(cache(context).getString("SEARCHED_ADDRESSES", null),
                new TypeToken<List<SearchAddress>>() {
                }.getType());
        // With nothing saved yet this reads as an empty list, so callers can loop without a null
        // check.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Keeps the results of one server search under its search key, replacing an earlier search
     * with the same key.
     */
    public synchronized void saveAddressSearched(Context context, SearchAddress searchAddress) {
        // The list is read, changed and written as a whole; synchronized so two saves through the
        // singleton do not both read the old list and drop each other's entry.
        List<SearchAddress> list = getSearchedAddresses(context);
        // Walks backwards so removing an item does not skip the one after it; the new search is
        // then appended at the end.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).key.equals(searchAddress.key)) {
                list.remove(i);
            }
        }
        list.add(searchAddress);
        cache(context).edit().putString("SEARCHED_ADDRESSES", gson.toJson(list)).apply();
    }

    /**
     * Finds the saved and earlier searched places whose name contains the text, ignoring case,
     * each name once, and hands them to the callback on the main thread.
     */
    public void searchLocal(Context context, String text, SearchCallback callback) {
        String key = WeatherUtils.toSearchKey(text);
        List<Address> found = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Saved places are checked first, so a saved place beats a searched place with the same
        // name.
        for (Address address : Preference.getAddressList(context)) {
            addMatch(found, names, key, address);
        }
        for (SearchAddress search : getSearchedAddresses(context)) {
            for (SearchAddressEntity entity : search.results) {
                Address address = new Address(entity.address_name, false);
                address.setGeometry(new Geometry(new Location(entity.latitude, entity.longitude)));
                addMatch(found, names, key, address);
            }
        }
        // Always posted, even from the main thread, so the callback runs later and never inside
        // this call.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSearchResult(text, found));
    }

    private void addMatch(List<Address> found, List<String> names, String key, Address address) {
        String name = address.getFormatted_address();
        // Duplicates are found by exact name; places without a name are skipped.
        if (name != null && WeatherUtils.toSearchKey(name).contains(key) && !names.contains(name)) {
            names.add(name);
            found.add(address);
        }
    }

    public interface SearchCallback {
        void onSearchResult(String text, List<Address> results);
    }
}
