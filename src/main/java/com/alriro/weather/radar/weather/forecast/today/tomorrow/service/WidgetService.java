/*
 * Refreshes home-screen weather widgets for one saved address per job. onHandleWork runs on the
 * job's worker thread, looks up the address named by the ADDRESS_ID extra and posts refreshWeather
 * to the main-thread handler, because the AsyncTasks it starts must be executed from the main
 * thread. refreshWeather either starts location detection for a current-location address that has
 * no coordinates yet, or runs CoordinateWeatherTask, which uses stored weather under 30 minutes
 * old or asks WeatherDataLoader for new data. Replies arrive through the LocationCallback methods
 * onSuccess and onError, which run RefreshTask or WeatherLoadTask to store or reload data before
 * the widgets are redrawn.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Geometry;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.LocationNetwork;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.PermissionHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetPreferences;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends JobIntentService implements LocationCallback {


    /**
     * Created with the service instance, so it posts to the looper of the thread that constructs
     * the service; refreshWeather from onHandleWork and the location retry in RefreshTask both go
     * through it.
     */
    private Handler mainHandler = new Handler();

    private WeatherDataLoader weatherLoader;
    private Context appContext;
    /**
     * Last address looked up by onHandleWork; refreshWidgetUi reads this field rather than the
     * argument given to refreshWeather.
     */
    private Address address;
    private LocationLoader locationLoader;

    /**
     * Each task kind is tracked in one field, and starting a new task of that kind cancels the
     * instance already held there.
     */
    private RefreshTask refreshTask;
    CoordinateWeatherTask coordinateTask = null;
    WeatherLoadTask weatherTask = null;

    public WidgetService() {
    }


    /**
     * Uses the fixed job ID 114, which JobIntentService expects to be the same on every enqueue
     * for this class. Failures are only logged, so the caller is not told when nothing was queued.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            JobIntentService.enqueueWork(context, WidgetService.class, 114, intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Both the refresh key and the address ID come from the extras, so an intent without them
        // has nothing to act on.
        if (intent == null || intent.getExtras() == null) return;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_REFRESH")) {
                String addressID = bundle.getString("ADDRESS_ID");
                if (addressID != null) {
                    // Stored in the field before posting because refreshWidgetUi later reads the
                    // field, not a parameter.
                    address = ApplicationModules.getAddressByID(this, addressID);
                    // refreshWeather starts AsyncTasks, which have to be executed from the main
                    // thread rather than this worker thread.
                    mainHandler.post(() -> {
                        refreshWeather(address);
                    });
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Loaders are built here, before any work is handled, because refreshWeather and
        // CoordinateWeatherTask use them.
        appContext = this;
        locationLoader = new LocationLoader(this);
        weatherLoader = new WeatherDataLoader(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }


    /**
     * Clears the cached widget state for the current address's coordinates and asks WeatherUtils
     * to redraw; any failure, such as an address without geometry, is only logged.
     */
    private void refreshWidgetUi() {
        try {
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WidgetPreferences.clearWidgetState(locationKey);
            WeatherUtils.updateWidgets(appContext);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    public void refreshWeather(Address address) {
        // With no connection or no address nothing can be fetched, so the widgets are just redrawn
        // from what is stored.
        if (!UtilsLib.isNetworkConnect(appContext) || address == null) {
            refreshWidgetUi();
            return;
        }
        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
        if (!WeatherUtils.isLocationEnabled(appContext)){
            refreshWidgetUi();
            return;
        }
        // A current-location address saved before any fix has no geometry; detection is started
        // instead, and the CURRENT_LOCATION_IP reply handled in RefreshTask calls refreshWeather
        // again with coordinates.
        if (address.isCurrentAddress && address.getGeometry()==null) {
            locationLoader.detectLocation(appContext);
            // LocationService is queued only when location permission is granted; detectLocation
            // above runs either way.
            if (PermissionHelper.getInstance().hasLocationPermission(appContext)) {
                    Intent locationWork = new Intent(appContext, LocationService.class);
                    LocationService.enqueueLocationWork(appContext, locationWork);
            }
        } else {
            // update
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Cancelling the older lookup keeps one in flight when refreshes come quickly;
            // cancel(true) may also interrupt its background thread.
            if (coordinateTask != null) {
                coordinateTask.cancel(true);
            }
            // Key in "lat,lng" form, e.g. 51.5 and -0.12 give "51.5,-0.12", the same form passed
            // to setExtraInfo before a fetch.
            String locationKey=lat+","+lng;
            coordinateTask = new CoordinateWeatherTask(this,locationKey, lat, lng);
            coordinateTask.execute("");
        }
    }


    @Override
    public void onSuccess(RequestType type, String response, String locationKey) {
        // Only the newest reply is processed: a RefreshTask still working on an earlier reply is
        // cancelled first.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        refreshTask = new RefreshTask(type, this, response, locationKey);
        refreshTask.execute("");
        // Runs right after the task is started, on the calling thread, without waiting for the
        // task to finish.
        WeatherUtils.updateWidgets(appContext);

    }

    /**
     * Parses the IP-location reply with Gson in two steps, first to a JsonObject and then to
     * LocationNetwork; any exception is caught, so the result is null when parsing fails.
     */
    private LocationNetwork parseLocation(String response) {
        LocationNetwork model = null;
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            model = gson.fromJson(object, type);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return model;
    }

    @Override
    public void onError(RequestType type, int responseCode, String location) {
        // Only weather request errors are handled, by loading the stored weather for that key so
        // the widgets still redraw; other request types are ignored.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(this, location);
            weatherTask.execute("");
        }
    }




    /**
     * Weather
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String cityKey;

        /**
         * Loads stored weather for cityKey off the main thread after a failed fetch; whether
         * anything was found decides if the key is marked in loadedLocations.
         */
        public WeatherLoadTask(Context context, String cityKey) {
            this.context = context;
            this.cityKey = cityKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }


        protected WeatherEntity loadWeather(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, cityKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            updateWidgetWithWeather(entity);
        }

        // Update the UI with the fetched weather data
        protected void updateWidgetWithWeather(WeatherEntity entity) {
            // No stored data for this key: it is recorded in loadedLocations, and RefreshTask
            // removes it once a reply for the same key parses.
            if(entity==null){
                WidgetPreferences.loadedLocations.add(cityKey);
            }
            WidgetPreferences.clearWidgetState(cityKey);
            WeatherUtils.updateWidgets(appContext);
        }
    }


    private class RefreshTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private String response;
        private RequestType requestType;
        private WeatherEntity weather = null;
        private String locationKey;

        /**
         * Handles one successful reply in the background: weather replies are parsed and saved,
         * and IP-location replies become the current address.
         */
        RefreshTask(RequestType type, Context context, String response, String locationKey) {
            this.requestType = type;
            this.response = response;
            this.locationKey = locationKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchInBackground(params);
        }

        protected Boolean fetchInBackground(String... params) {
            // For weather requests, locationKey is the "lat,lng" key the reply is saved under.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = JsonHelper.fromJson(response, WeatherEntity.class);
                if (weather != null) {
                    // Stamping the save time lets CoordinateWeatherTask treat this entry as fresh
                    // for the next 30 minutes.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (locationKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(appContext, locationKey, weather);
                    }
                    WidgetPreferences.clearWidgetState(locationKey);
                    if(WidgetPreferences.loadedLocations.contains(locationKey)){
                        WidgetPreferences.loadedLocations.remove(locationKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // network is null when parsing failed; the getters below then throw, and the catch
                // leaves an address with a fallback label and no geometry.
                LocationNetwork network = parseLocation(response);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    currentAddress.setFormatted_address(network.getCity() + "," + network.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
                    // Saving and flagging the address happen only after the geometry is set, so
                    // neither runs when the parse failed.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.markForUpdate(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    currentAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Without geometry this goes back into location detection instead of a weather
                // fetch. Posted to the main thread, where refreshWeather may start its AsyncTask.
                mainHandler.post(() -> WidgetService.this.refreshWeather(currentAddress));
            }
            return true;
        }

        protected void handleResult(Boolean result) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }
    }

    private class CoordinateWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String key;
        private double lat;
        private double lng;

        /**
         * Reads stored weather for a "lat,lng" key in the background, then on the main thread
         * either redraws from it or starts a new fetch.
         */
        public CoordinateWeatherTask(Context context, String key, double lat, double lng) {
            this.context = context;
            this.key = key;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            applyWeather(entity);
        }


        protected void applyWeather(WeatherEntity entity) {
            // Both coordinates must be non-zero; otherwise nothing is redrawn or fetched.
            if (lat != 0 && lng != 0) {
                // Window is 1,800,000 ms, 30 minutes: data stamped 10 minutes ago gives 600,000 ms
                // and is used, data 40 minutes old gives 2,400,000 ms and is fetched again. A null
                // entry always leads to a fetch.
                if (entity != null && ((System.currentTimeMillis() - entity.getUpdatedTime()) < 1800000L)) {
                    // Cached data is fresh enough: refresh the widgets from it
                    WidgetPreferences.clearWidgetState(WeatherUtils.buildLocationKey(lat, lng));
                    // Created in onPostExecute, so the delayed redraw runs on the main thread one
                    // second after the state is cleared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(appContext);
                        }
                    },1000);

                } else {
                    // The extra info is set to the same "lat,lng" string before the fetch starts.
                    weatherLoader.setExtraInfo(lat+","+lng);
                    weatherLoader.fetchWeatherThirtyMin(lat, lng, 0);
                }
            }
        }
    }
}
