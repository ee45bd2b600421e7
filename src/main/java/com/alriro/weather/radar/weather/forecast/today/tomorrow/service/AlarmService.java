/*
 * Posts a daily weather notification for a scheduled hour. onHandleIntent checks that the alarm
 * fired within the first five minutes of the requested hour and has not already run for that date
 * and hour. fetchWeather then picks an address, posts a notification from cached weather, and, if
 * the cache is older than fifteen minutes and the network is up, asks WeatherDataLoader for fresh
 * data. The response comes back through onSuccess, where WeatherFetchTask parses and stores it and
 * reposts the notification. The address, its formatted name and currentWeather are fields shared
 * between these steps.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, LocationCallback {

    /**
     * At most one parse task is kept here; onSuccess cancels the previous one before starting
     * another.
     */
    private WeatherFetchTask weatherTask;
    private Address address;
    private String addressFormatted;
    /**
     * Weather last read from cache or parsed from the network; showWeatherNotification posts
     * nothing while it is null.
     */
    private WeatherEntity currentWeather;
    private PreferenceHelper preferences;

    public AlarmService() {
        super("AlarmService");
        address = new Address();
        preferences = new PreferenceHelper();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or one without extras is ignored, so an alarm must carry HOUR_OF_DAY to do
        // anything.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        if (intent.getExtras().containsKey("HOUR_OF_DAY")) {

            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // The flag is today's date plus the target hour, so each hour on each day yields at
            // most one fetch even if the alarm is delivered several times inside the window.
            String dateFlagFormat = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

            // Example: an alarm for HOUR_OF_DAY 7 delivered at 07:03 passes, while one delivered
            // at 07:06 or 08:00 is dropped and produces no notification for that hour.
            if (hour == currentHour && currentMinutes <= 5) {

                String dateFlag = SharedPreference.getString(this, "com.alriro.weather.radar.weather.forecast.today.tomorrow.DAILY_NOTIFICATION_FLAG", "");

                if (!dateFlag.equals(dateFlagFormat)) {
                    // The flag is written before the fetch, so a fetch that finds no address or no
                    // data still counts as this hour's run.
                    SharedPreference.setString(this, "com.alriro.weather.radar.weather.forecast.today.tomorrow.DAILY_NOTIFICATION_FLAG", dateFlagFormat);
                    fetchWeather();
                }
            }
        }
    }

    private void showWeatherNotification() {

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (currentWeather != null) {

            Currently currently = currentWeather.getCurrently();
            // The stored temperature is treated as Fahrenheit and converted for the default
            // Celsius text.
            String tempShow = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            // The preference is stored as a string; parseBoolean treats null or anything other
            // than "true" in any case as false, so Celsius is the default.
            if (Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                // The Fahrenheit branch rounds the raw value, e.g. 71.6 shows as 72°F.
                tempShow = Math.round(currently.getTemperature()) + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }


            int icon = WeatherUtils.getWeatherIcon(currently.getIcon());

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for
            // MainActivity, so a tap uses the intent built here.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressFormatted)
                    .setContentText(tempShow)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(icon)
                    .build();

            // Assigning this flag makes the notification disappear when it is tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Id 1100 is shared with the cancel in fetchWeather, so each post replaces the
            // previous weather notification.
            mNotifyMgr.notify(1100, notification);
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    private void fetchWeather() {

        boolean isLocateAddress = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new com.google.gson.reflect.TypeToken<Address>() {

        }.getType();

        // Cleared first so a missing saved address cannot leave an older one in the field.
        address = null;
        // With current location on, the saved located address is read from preferences; otherwise
        // the first entry of the saved address list is used.
        if (isLocateAddress) {
            address = (Address) preferences.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }

        if (address == null) {
            // Without any address the existing notification is removed, so stale weather is not
            // left showing.
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // An address lacking geometry or a location returns without cancelling, leaving any posted
        // notification in place.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        addressFormatted = address.getFormatted_address();

        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();

        // The "lat,lng" string is the cache key; WeatherFetchTask saves new data under the same
        // key.
        String coordinate = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

        currentWeather = ApplicationModules.getInstance().getWeatherData(this, coordinate);

        // The cached entry is posted before the freshness check, so even stale data appears first
        // and is replaced later if a network response arrives.
        showWeatherNotification();

        // Cached data younger than 15 minutes is used as is
        if (currentWeather != null && System.currentTimeMillis() - currentWeather.getUpdatedTime() < 900000L) {

            DebugLog.loge("\nUse data in DB - Data updated: " + (UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss")));

        } else if (UtilsLib.isNetworkConnect(this)) {

            // This service is passed as the callback; a successful response arrives in onSuccess.
            WeatherDataLoader weatherDataLoader = new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this);
            weatherDataLoader.fetchWeather(latitude, longitude, 0L);
        }

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

        // Only NOTIFI_WEATHER responses are handled.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {

            // A running parse is cancelled and replaced, so weatherTask holds the task for the
            // newest response.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {

    }

    /**
     * Parses a weather response off the main thread, stores it in the outer currentWeather and the
     * cache, then reposts the notification from onPostExecute on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        WeatherEntity weather;
        String response;
        Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
            weather = null;
        }

        protected Boolean doInBackground(String... str) {
            return fetchWeatherData(str);
        }

        protected void onPostExecute(Boolean result) {
            onFetchDone(result);
        }

        protected Boolean fetchWeatherData(String... str) {

            // If parsing yields null, currentWeather is cleared too and the repost in onFetchDone
            // posts nothing.
            weather = JsonHelper.fromJson(response, WeatherEntity.class);
            // The notification posted after this shows the new data.
            currentWeather = weather;

            if (weather != null) {
                // Stamping the time lets fetchWeather treat this entry as fresh for the next
                // fifteen minutes.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    // Geometry is not rechecked here; any exception from building the key or
                    // saving is printed, and the parsed weather still reaches the notification.
                    try {
                        String coordinate = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(context, coordinate, weather);
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            // The result is not inspected by onFetchDone.
            return true;
        }

        protected void onFetchDone(Boolean result) {
            showWeatherNotification();
        }
    }
}
