/*
 * Loads weather for the first saved address and shows it in a WeatherNewsDialog, with a banner ad
 * when one loads. onCreate either reuses cached data or starts a WeatherDataLoader fetch, and both
 * paths end in onSuccess. onSuccess parses the JSON, stamps and saves the entity, refreshes
 * widgets on a background thread and shows the dialog. The ad loads alongside and is attached by
 * whichever of the dialog or the ad arrives second. The service stops itself when there is no
 * address, on a failed request or parse, and when the dialog is dismissed.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, LocationCallback {
  private WeatherDataLoader weatherRequest;
  private WeatherEntity weatherEntity;
  /**
   * Null until data is shown and set back to null on dismiss; the ad listener checks it to decide
   * whether the ad can be attached now or must wait for showWeatherNews.
   */
  private WeatherNewsDialog newsDialog;
  private Context context;

  private Address address;

  /**
   * Stays null outside release mode or when offline, in which case showAd returns without doing
   * anything.
   */
  private AdView adView;

  @Override
  public void onCreate() {
    super.onCreate();

    context = this;

    // Only the first address in the list is used; a null or empty list stops the service before
    // any request.
    List<Address> addresses = ApplicationModules.getAddressList(context);

    if(addresses == null || addresses.isEmpty()) {
      stopSelf();
      return;
    }

    try {

      this.address = addresses.get(0);

      // The cache key is the address's latitude and longitude joined by a comma, the same form
      // onSuccess uses when saving, so data stored there is found here on the next run.
      String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
      weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);

      // cached data no older than 15 minutes is used as is, otherwise it is fetched again
      if(weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() <= 900000L){
        Gson serializer = new Gson();

        // The cached entity is serialized back to JSON so that cached and fetched data share one
        // parsing and display path in onSuccess.
        String requestData = serializer.toJson(weatherEntity);
        onSuccess(RequestType.WEATHER_REQUEST, requestData, "");
      }else{
        weatherRequest = new WeatherDataLoader(RequestType.WEATHER_REQUEST, GetDataService.this);
        // The result arrives later through onSuccess or onError on this service, which is passed
        // as the callback.
        weatherRequest.fetchWeather(this.address.getGeometry().getLocation().getLat(), this.address.getGeometry().getLocation().getLng(), 0L);
      }
    }catch (Exception ex){
      ThrowableExtension.printStackTrace(ex);
      stopSelf();
      return;
    }

    // This runs after either branch, so with cached data the dialog is already open before the ad
    // starts loading, and onAdLoaded attaches the ad later.
    loadAds();

  }

  private void showWeatherNews(){
    DebugLog.loge("showWeatherNews");
    // A dialog already on screen is left alone. showAd runs at once in case the ad has already
    // loaded; otherwise adView is still null, the call returns, and onAdLoaded attaches the ad
    // instead.
    if(newsDialog == null || !newsDialog.isShowing()){
      newsDialog = new WeatherNewsDialog();
      newsDialog.show(context, this);
      newsDialog.showAd(adView);
    }
  }

  private void loadAds(){
    if(!BuildFlags.releaseMode)
      return;
    if(!UtilsLib.isNetworkConnect(context))
      return;
    adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        if(adView != null) {
          adView.setVisibility(View.VISIBLE);
          if(newsDialog != null) {
            newsDialog.showAd(adView);
          }
        }
      }

      @Override
      public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);

        // On failure the dialog background is sized to its base height with no extra ad height
        // added.
        if(newsDialog != null){
          newsDialog.setBackgroundHeight(0);
        }
      }
    });
  }


  @Override
  public void onDismiss(DialogInterface dialog) {
    // The dialog's view bindings are released before it is dropped; the service has no other work
    // once the card is gone.
    if(newsDialog != null) {
      newsDialog.unbindViews();
      newsDialog = null;
    }
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Not used
    return null;
  }

  @Override
  public void onSuccess(RequestType serviceRequest, String data, String tag) {
    if(context == null)
      return;
    if (serviceRequest.equals(RequestType.WEATHER_REQUEST)) {
      // Only a non-empty weather response is handled here; other calls return without stopping the
      // service.
      if (data != null && !data.isEmpty()) {

        try {
          WeatherEntity weatherEntity = JsonHelper.fromJson(data, WeatherEntity.class);

          if(weatherEntity != null){

            weatherEntity.setAddressFormatted(address.getFormatted_address());
            // A cached entry keeps its own time, so its 15-minute age still runs out.
            if (weatherEntity.getUpdatedTime() == 0)
              weatherEntity.setUpdatedTime(System.currentTimeMillis());

            if(address != null){
              String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
              // Saved under the same key that onCreate reads, so a run within the next 15 minutes
              // reuses this entity instead of fetching.
              ApplicationModules.getInstance().saveWeatherData(context, key, weatherEntity);
            }

            // The widget refresh runs on its own thread so it does not hold up showing the dialog
            // on this one.
            new Thread(() -> WeatherUtils.updateWidgets(context)).start();
          }

          // The dialog is not handed the entity; refreshContent reads it back from storage, so the
          // save above must come first.
          showWeatherNews();
        }catch (Exception ex){
          ThrowableExtension.printStackTrace(ex);

          stopSelf();
        }

      }
    }
  }

  @Override
  public void onError(RequestType serviceRequest, int statusCode, String error) {
    stopSelf();
  }
}
