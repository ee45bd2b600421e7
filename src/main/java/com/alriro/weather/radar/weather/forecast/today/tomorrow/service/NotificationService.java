/*
 * Keeps an ongoing temperature notification, id 1122, current for the first saved address. Each
 * intent runs fetchWeatherForLocation, which builds the "lat,lng" cache key and starts
 * WeatherLoadTask; that task reads the cached WeatherEntity, shows it, and requests fresh data
 * when the cache is missing or older than 15 minutes and the network is up. The response arrives
 * in onSuccess, which hands the JSON to WeatherFetchTask to parse, show, stamp and save.
 * showNotification builds the RemoteViews notification, or cancels it when the
 * ongoing-notification preference is off. Both tasks write the shared weather field that
 * showNotification reads.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, LocationCallback {
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Only the newest parse task is kept; a new response cancels the one still running.
     */
    private WeatherFetchTask weatherTask;
    private String formattedAddress;
    private WeatherEntity weather;
    /**
     * Set back to false by each network callback.
     */
    private volatile boolean busy = false;
    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchWeatherForLocation();
    }

    public void fetchWeatherForLocation() {
        // Cleared first, so an empty address list cancels the notification instead of reusing an
        // earlier address.
        address = null;
        List<Address> addressArray = ApplicationModules.getAddressList(this);
        if (addressArray != null && !addressArray.isEmpty()) {
            address = addressArray.get(0);
        }
        if (address == null) {
            // Cancels with the same id 1122 that showNotification posts under.
            NotificationManagerCompat.from(NotificationService.this)
                    .cancel(1122);
        } else if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            final double latitude = address.getGeometry().getLocation().getLat();
            final double longitude = address.getGeometry().getLocation().getLng();

            synchronized (this) {
                String locationKey = "" + address
                        .getGeometry().getLocation().getLat() + ","
                        + address.getGeometry().getLocation().getLng();
                // The "" argument is not read; the task takes its key and coordinates from the
                // constructor.
                new WeatherLoadTask(this, locationKey, latitude, longitude).execute("");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        if (!preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat.from(NotificationService.this)
                    .cancel(1122);
            return;
        }
        if (weather == null) return;
        Currently current = weather.getCurrently();
        int temp;
        String otherInfo = "";
        final boolean fahrenheit;
        fahrenheit = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        // Negative temperatures are shifted above the positive range to pick the icon level
        if (fahrenheit) {
            temp = (int) Math.round(current.getTemperature());
            otherInfo = temp + "°F (" + WeatherUtils.translateSummary(current.getSummary(), this) + ")";
            // Example: -5°F becomes 140 - (-5) = 145; the range -130 to -1 maps to 141 to 270, and
            // other values are used as they are.
            if (-130 <= temp && temp <= -1)
                temp = 140 - temp;
        } else {
            // The stored temperature is converted with fahrenheitToCelsius, so it is held in
            // Fahrenheit.
            temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature()));
            otherInfo = temp + "°C (" + WeatherUtils.translateSummary(current.getSummary(), this) + ")";
            // Example: -3°C becomes 60 - (-3) = 63; the range -60 to -1 maps to 61 to 120.
            if (-60 <= temp && temp <= -1)
                temp = 60 - temp;
        }

        RemoteViews remoteLayout = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tapping the notification opens MainActivity on top of a cleared stack.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        // The second argument of setSmallIcon is the drawable level, which picks the temperature
        // image from the level drawable.
        if (fahrenheit)
            builder.setSmallIcon(R.drawable.temp_image_f, temp);
        else
            builder.setSmallIcon(R.drawable.temp_image_c, temp);

        builder.setAutoCancel(true);
        builder.setContentIntent(pending);
        builder.setContent(remoteLayout);
        builder.setOngoing(true);

        // Example: at 14:05 this gives "14:05", or "02:05 PM" when the 12-hour preference is on.
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (isTwelveHourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        int iconRes = WeatherUtils.getWeatherIcon(current.getSummary(), current.getIcon());
        remoteLayout.setTextViewText(R.id.tv_temperature_second, otherInfo);
        remoteLayout.setTextViewText(R.id.tv_address_second, formattedAddress);
        remoteLayout.setImageViewResource(R.id.iv_large_weather, iconRes);
        remoteLayout.setImageViewResource(R.id.iv_small_weather, iconRes);
        remoteLayout.setTextViewText(R.id.tv_time_system, time);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps a clear-all action from removing the notification.
        notification.flags = android.app.Notification.FLAG_NO_CLEAR;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(1122, notification);
    }

    public boolean isTwelveHourFormat() {
        // The preference is stored as a string; only "true" in any letter case gives true, and a
        // missing value gives false.
        return Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Only NOTIFI_TEMP_WEATHER responses are parsed, off the calling thread by
        // WeatherFetchTask.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
        busy = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        busy = false;
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
        busy = false;
    }

    /**
     * Parses a response in the background, shows it, then stamps it with the current time and
     * saves it under the "lat,lng" key.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private Context context;

        WeatherFetchTask(Context cx, final String response) {
            this.response = response;
            context = cx;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            weather = JsonHelper.fromJson(response, WeatherEntity.class);
            // The notification is shown before the stamp and save; when parsing gives null,
            // showNotification returns without posting.
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // A failure while building the key or saving is printed and does not stop the
                    // task.
                    try {
                        String locationKey = "" + address
                                .getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(context, locationKey, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result is not used; onPostExecute does nothing.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Reads the cached weather off the main thread, then in onPostExecute shows it and decides
     * whether to fetch again.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        double latitude, longitude;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Also writes the shared weather field, so showNotification shows the cached data.
            weather = ApplicationModules.getInstance().getWeatherData(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }

        public WeatherLoadTask(final Context context, final String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected void showWeather(final WeatherEntity result) {
            if (result != null) {
                // Cached data is shown first even when it is stale, so the notification has
                // content while a new request runs.
                showNotification();
                // 900000 ms is 15 minutes; younger cached data is used as it is. Older or missing
                // data is fetched again when the network is up.
                if (System.currentTimeMillis() - result.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            if (UtilsLib.isNetworkConnect(context)) {
                // The response comes back through onSuccess as NOTIFI_TEMP_WEATHER, or through
                // onError or onErrorResponse.
                new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).fetchWeather(latitude, longitude, 0L);
            }
        }
    }
}
