/*
 * Finds the device's current position through Google Play services' fused location provider, turns
 * it into an address and stores it for the weather app. A fix delivered to onLocationChanged calls
 * requestAddress, which sends the fix to FetchAddressIntentService. Its answer comes back to
 * AddressResultReceiver, which either stores the address or falls back to an HTTP reverse-geocode
 * whose JSON reply is handled in onSuccess. The steps share lastLocation for coordinates and the
 * addressRequested flag. Failed lookups are reported by a broadcast carrying
 * DETECT_LOCATION=false, and a stored address refreshes widgets and may schedule notifications.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.service;

import com.utility.UtilsLib;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.UrlBuilder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AddressStorage;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.CurrentLocation.AddressLocation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.CurrentLocation.CurrentLocation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.GeoPlace;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Geometry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance acts as the Volley error listener, the Play services connection and location
 * listener and the app's LocationCallback, so every step of a lookup calls back into this object.
 */
public class LocationService extends JobIntentService implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationCallback {

    /**
     * Stays null when Play services are not available, which is why refreshLocation and
     * disconnectApiClient check it before use.
     */
    private GoogleApiClient apiClient;
    /**
     * Null until the first fix arrives; the address receiver, reverseGeocode and onSuccess all
     * read their coordinates from here.
     */
    protected Location lastLocation;

    /**
     * Set by requestAddress and cleared once the receiver gets an answer, so while it is still
     * true onConnected asks for the address again.
     */
    protected boolean addressRequested = false;
    /**
     * Built in onCreate with a Handler on the thread that runs onCreate, so address results are
     * delivered on that thread.
     */
    private AddressResultReceiver addressReceiver;

    private Context appContext;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Queues work for this service under the fixed job id, which has to stay the same for every
     * enqueue of this class; an exception is only printed, so the caller gets no failure signal.
     */
    public static void enqueueLocationWork(Context context, Intent work) {
        try {
            enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        addressReceiver = new AddressResultReceiver(new Handler());

        // Set up connection API
        connectApiClient();
        // The receiver stays registered for the life of the service and is removed in onDestroy.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Only builds the client and never connects it; refreshLocation does the connect. If Play
     * services report anything other than SUCCESS, apiClient keeps its old value.
     */
    protected synchronized void connectApiClient() {
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
            if (status == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build();
            }
        } catch (Exception e) {
            // Reported as a failed lookup, with DETECT_LOCATION=false.
            notifyLocationFailed();
        }
    }

    /**
     * Disconnecting first makes the following connect() produce a fresh onConnected, which issues
     * a new one-shot location request; the client is rebuilt only when it was never built.
     */
    private void refreshLocation() {
        disconnectApiClient();
        if (apiClient == null) {
            connectApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectApiClient() {
        if ((apiClient != null) && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The refresh happens before the superclass call, which then queues the intent as
        // JobIntentService work.
        refreshLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return super.onBind(arg0);
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first so a provider change during shutdown cannot start a new
        // refresh.
        unregisterReceiver(providerReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    // Handles work enqueued through enqueueLocationWork
    @Override
    protected void onHandleWork(Intent intent) {
        // Only starts a reconnection; the fix and the address arrive later through the callbacks.
        refreshLocation();
    }

    // Connection callback methods
    @Override
    public void onConnected(Bundle bundle) {
        if (appContext != null) {
            try {
                // Without both permissions no fix is requested, but the address step below still
                // runs with whatever lastLocation an earlier fix left.
                if (hasLocationPermission(appContext)) {
                    // Request the location
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(3 * 60 * 1000);                // 3 minutes, in milliseconds
                    locationRequest.setFastestInterval(30 * 1000);             // 30 seconds, in milliseconds
                    // One update only: after the first fix the request ends, so each new position
                    // needs another refresh.
                    locationRequest.setNumUpdates(1);

                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }
                // Picks up an address request that was made before this connection and has not
                // been answered yet.
                if (addressRequested) {
                    requestAddress();
                }
            } catch (Exception e) {
            }
        }
    }

    // Checks that both the fine and the coarse location permissions are granted.
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        // Returns true only when both the fine and the coarse permission are granted; either one
        // missing gives false.
        int fineResult = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseResult = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        return fineResult == PackageManager.PERMISSION_GRANTED &&
                coarseResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client instead of building a new one.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Drops the client's connection, then reports the failure by broadcast.
        disconnectApiClient();
        notifyLocationFailed();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored; each real fix replaces lastLocation and starts a new address
        // lookup.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    /**
     * Used when GPS is off, to redo the address for the last known fix without asking for a new
     * one.
     */
    private void requestAddressIfLocated() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Checks only the GPS provider; any exception while reading it yields false.
     */
    public boolean isGpsEnabled() {
        boolean isEnabled = false;
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return isEnabled;
    }

    private void reverseGeocode(double lat, double lng) {
        try {
            // With no network connection nothing is sent and nothing is broadcast. The
            // ADDRESS_DETAILS type routes the reply to onSuccess or onError.
            if (UtilsLib.isNetworkConnect(this)) {
                new RequestHelper().requestWithListener(
                        UrlBuilder.buildGeocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS
                );
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley transport error is reported the same way as any other failed lookup.
        notifyLocationFailed();
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // Replies of other types, and null or empty bodies, are ignored without a broadcast.
        if (type == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            CurrentLocation currentLocation = parseCurrentLocation(response);

            if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                try {
                    // Only the first geocode result is used; the full formatted text or the
                    // shorter area-and-country text is chosen by WeatherUtils.isFullAddress.
                    String premiumAddress = currentLocation.getResults().get(0).getFormatted_address();
                    String freeAddress = buildAddressString(currentLocation.getResults().get(0));
                    String address = WeatherUtils.isFullAddress(appContext) ? premiumAddress : freeAddress;

                    Address geoAddress = new Address();
                    // Coordinates come from lastLocation, not from the geocode result, so the
                    // stored address matches the fix that was looked up.
                    Geometry geometry = new Geometry(new com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    geoAddress.setFormatted_address(address);
                    geoAddress.setGeometry(geometry);
                    geoAddress.isCurrentAddress = true;

                    // The address is saved and marked for update before listeners are told, so a
                    // receiver of the broadcast reads the new value.
                    preferenceHelper.saveObjectSPR(geoAddress, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.markForUpdate(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    onAddressResolved();
                    sendBroadcast(new Intent("com.droidteam.weather.location.service"));

                    // Keeps at most four decimals and drops trailing zeros: 21.028511 becomes
                    // "21.0285" and 105.8 stays "105.8".
                    DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(lastLocation.getLatitude());
                    geoPlace.longitude = df.format(lastLocation.getLongitude());
                    geoPlace.full_address_name = address;
                    geoPlace.short_address_name = freeAddress;
                    AddressStorage.saveGeoPlace(this, geoPlace);
                } catch (Exception e) {
                    // Any exception here, such as lastLocation being null, is reported as a failed
                    // lookup.
                    notifyLocationFailed();
                }
            } else {
                notifyLocationFailed();
            }
        }
    }

    /**
     * Returns "" for a null address. Names are appended in the order the components appear: a
     * level-1 area "Ontario" followed by a country "Canada" gives "Ontario, Canada". An empty list
     * gives "".
     */
    private String buildAddressString(AddressLocation address) {
        if (address == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();

            ArrayList<com.alriro.weather.radar.weather.forecast.today.tomorrow.models.CurrentLocation.Components> addressComponents = address.address_components;

            // Append the first-level administrative area and the country
            for (int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
                    sb.append(addressComponents.get(i).long_name);
                }
                if (addressComponents.get(i).types.contains("country")) {
                    sb.append(", ").append(addressComponents.get(i).long_name);
                }
            }

            return sb.toString().trim();
        } catch (Exception e) {
            // After an exception, for example a null component list, the result falls through to
            // the full formatted address.
            DebugLog.loge(e);
        }
        // Fallback
        return address.getFormatted_address();
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMessage) {
        // Errors for other request types are ignored.
        if (type == RequestType.ADDRESS_DETAILS) {
            notifyLocationFailed();
        }
    }

    private void notifyLocationFailed() {
        // Success broadcasts use this same action without the extra, so receivers tell the two
        // outcomes apart by DETECT_LOCATION.
        Intent intent = new Intent();
        intent.setAction("com.droidteam.weather.location.service");
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    private CurrentLocation parseCurrentLocation(String response) {
        CurrentLocation currentLocation = null;
        try {
            Gson gson = new Gson();
            // The reply is first read as a generic JsonObject and then mapped onto
            // CurrentLocation. Any parse error returns null, which onSuccess treats as a failed
            // lookup.
            JsonObject obj = gson.fromJson(response, JsonObject.class);
            currentLocation = gson.fromJson(obj, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
        }
        return currentLocation;
    }

    /**
     * Receives address lookup results from FetchAddressIntentService
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /* Stores the found address, or falls back to reverse geocoding */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, so a later onConnected does not start the same lookup again.
            addressRequested = false;
            final String resultString = resultData.getString("com.alriro.weather.radar.weather.forecast.today.tomorrow.RESULT_DATA_KEY");
            // Without a stored fix the result is dropped and nothing is broadcast.
            if (lastLocation != null) {
                // A result code of 0 with text is stored directly. A code of 0 with an empty or
                // missing string falls back to the HTTP reverse-geocode, and so does any other
                // code.
                if (resultCode == 0) {
                    if (resultString == null || resultString.isEmpty()) {
                        reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(resultString);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        preferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);

                        Intent intent = new Intent();
                        intent.setAction("com.droidteam.weather.location.service");
                        // Here the broadcast goes out before onAddressResolved, while onSuccess
                        // runs onAddressResolved first.
                        sendBroadcast(intent);
                        onAddressResolved();
                    }
                } else {
                    DebugLog.loge("ERROR: " + resultString);
                    reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }

    }

    public void requestAddress() {
        // The flag is set before the service starts, so if the start fails it stays set and the
        // next onConnected retries.
        addressRequested = true;
        startFetchAddressService();
    }


    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The receiver travels with the intent so the fetch service can send its result back
            // to addressReceiver.
            intent.putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrow.RECEIVER", addressReceiver);
            intent.putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrow.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception e) {
        }
    }

    /*
     Called after the current address has been stored.
     */
    public void onAddressResolved() {
        WeatherUtils.updateWidgets(appContext);
        // Notifications are scheduled only when the KEY_NOTIFICATION_ONGOING preference is true.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startRepeatingNotification();
        }
    }

    private void startRepeatingNotification() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this service, so repeated
        // calls replace the schedule instead of adding alarms.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Start every 30 minutes
        long DELAY_IN_MS = 1000 * 60 * 30;
        // The first alarm fires right away and wakes the device, then repeats every 30 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                DELAY_IN_MS, pendingIntent);

        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Reacts to location-provider changes: when GPS is on it runs a full refresh, otherwise it
     * only redoes the address for the last fix, if there is one.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                refreshLocation();
            } else {
                requestAddressIfLocated();
            }
        }
    };
}
