/*
 * Shows a web radar map for a location passed in the intent, with an address title, a drop menu
 * for choosing the overlay type and an optional banner ad. onCreate reads the stored radar type
 * and the extras, starts a RadarPresenter that calls back showAddress and onSettingsLoaded, and
 * then loads the radar page. After that first load, overlay, metric and map position change by
 * injecting javascript: URLs into the same page, not by reloading it. A Handler-based 90-second
 * timeout, the isPageLoaded flag and the progress overlay are shared by the page callbacks,
 * scheduleTimeout and onDestroy.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.radar;

import static com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils.defaultRadarType;
import static com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils.getExtraUrlParams;
import static com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils.getMetricValue;
import static com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils.getOverlayKey;
import static com.alriro.weather.radar.weather.forecast.today.tomorrow.util.radar.RadarUtils.getRadarTitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.BaseActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.AppSettings;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.radar.RadarType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.menu.RadarDropMenuView;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.google.android.gms.ads.AdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
  @BindView(R.id.iv_close_radar)
  ImageView ivCloseRadar;
  @BindView(R.id.tv_address_radar)
  TextView tvAddressRadar;
  @BindView(R.id.tv_type_radar)
  TextView tvTypeRadar;
  @BindView(R.id.btn_radar_reload)
  ImageView btnRadarReload;
  @BindView(R.id.view_title_radar)
  LinearLayout viewTitleRadar;
  @BindView(R.id.btn_radar_gift)
  ImageView btnRadarGift;
  @BindView(R.id.web_view_radar)
  WebView webViewRadar;
  @BindView(R.id.ll_ads_radar)
  LinearLayout llAdsRadar;
  @BindView(R.id.iv_drop_menu)
  ImageView ivDropMenu;
  @BindView(R.id.btn_drop_menu_radar)
  LinearLayout btnDropMenuRadar;
  @BindView(R.id.btn_back_radar)
  LinearLayout btnBackRadar;
  @BindView(R.id.progressBar)
  ProgressBar progressBar;
  @BindView(R.id.tv_progress)
  TextView tvProgress;
  @BindView(R.id.rl_progress)
  RelativeLayout rlProgress;
  @BindView(R.id.fr_drop_menu_radar)
  FrameLayout frDropMenuRadar;
  @BindView(R.id.rl_content_radar)
  RelativeLayout rlContentRadar;

  private Context context;
  /**
   * These stay at 0,0 when the intent has no ADDRESS_NAME extra.
   */
  private double latitude = 0d, longitude = 0d;
  private String addressName;
  /**
   * This is the overlay currently applied. It is replaced in onCreate by the stored type, and
   * reload and setMapView reapply it.
   */
  private String radarType = defaultRadarType;
  private RadarPresenter radarPresenter;
  /**
   * Created on first use by scheduleTimeout or onPageFinished, on the UI thread that runs those
   * callbacks.
   */
  private Handler handler;

  private boolean isPageLoaded = false;
  private boolean isDropMenuOpen = false;
  private RadarDropMenuView radarMenuView;

  /**
   * Runs 90 seconds after a page start unless a finished page cancels it first. It stops loading
   * and hides the progress overlay, but leaves the web view invisible as onPageStarted set it.
   */
  Runnable pageTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (webViewRadar != null) {
        webViewRadar.stopLoading();
        rlProgress.setVisibility(View.GONE);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_radar);
    ButterKnife.bind(this);

    context = this;
    // Must be read before loadRadarPage, because the page URL is built from radarType.
    radarType = PreferenceHelper.getRadarType(context);
    // Extras are read before the presenter is built, because the presenter takes the name and
    // coordinates.
    readIntentExtras();
    radarPresenter = new RadarPresenter(context, addressName, latitude, longitude);
    radarPresenter.attachView(this);
    radarPresenter.loadWeather();

    loadAds();
    loadRadarPage();
    tvTypeRadar.setText(getRadarTitle(context, radarType));
  }

  private void readIntentExtras() {
    Bundle b = getIntent().getExtras();
    // Coordinates are read only when the name extra is present; otherwise addressName stays null
    // and the location stays 0,0.
    if (b != null && b.containsKey("ADDRESS_NAME")) {
      addressName = getIntent().getStringExtra("ADDRESS_NAME");
      latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0d);
      longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0d);
    }
  }

  private void toggleDropMenu() {
    // Opening needs a network connection, but closing is always allowed. With no network and the
    // menu closed, only a toast is shown and the state does not change.
    if (isDropMenuOpen || UtilsLib.isNetworkConnect(context)) {
      isDropMenuOpen = !isDropMenuOpen;
      if (isDropMenuOpen) {
        showDropMenu();
      } else {
        hideDropMenu();
      }
    } else {
      UtilsLib.showToast(context, context.getString(R.string.network_not_found));
    }
  }

  private void showDropMenu() {
    frDropMenuRadar.setVisibility(View.VISIBLE);
    ivCloseRadar.setVisibility(View.VISIBLE);
    ivDropMenu.setVisibility(View.GONE);
    if (frDropMenuRadar != null) {
      // A fresh menu view is built on every opening; hideDropMenu discards it with removeAllViews.
      radarMenuView = new RadarDropMenuView(getContext(), this);
      frDropMenuRadar.addView(radarMenuView);
    }
  }

  private void hideDropMenu() {
    frDropMenuRadar.removeAllViews();
    frDropMenuRadar.setVisibility(View.GONE);
    ivCloseRadar.setVisibility(View.GONE);
    ivDropMenu.setVisibility(View.VISIBLE);
  }

  @OnClick(R.id.btn_back_radar)
  void onBack() {
    onBackPressed();
  }

  @OnClick(R.id.btn_radar_reload)
  void onReload() {
    // Reload recentres the map and reapplies the layer through JavaScript; the page itself is not
    // fetched again.
    setMapView(latitude, longitude);
  }

  @OnClick(R.id.btn_radar_gift)
  void onShowGift() {

  }

  @OnClick({2131230893, 2131230890})
  void onShowMenuRadarOverlayType() {
    toggleDropMenu();
  }

  @Override
  public void onRadarTypeSelected(RadarType type) {
    // The flag is set directly here because the menu is closed without going through
    // toggleDropMenu.
    isDropMenuOpen = false;
    tvTypeRadar.setText(type.title);
    hideDropMenu();
    radarType = type.type;
    loadRadarLayer(type.type);
  }

  void loadRadarLayer(String radarType) {
    // Change Layer
    StringBuilder changeLayer = new StringBuilder();
    changeLayer.append("W.store.set('overlay', '")
        .append(getOverlayKey(radarType))
        .append("')");
    webViewRadar.loadUrl("javascript:" + changeLayer.toString());
    DebugLog.loge("changeLayer\n" + changeLayer.toString());

    loadRadarMetric(radarType);
  }

  void loadRadarMetric(String radarType) {
    // Change Metric
    String metricValue = getMetricValue(getContext(), radarType);
    // An empty metric string skips the call, so the overlay keeps whatever metric the page already
    // uses.
    if (!metricValue.isEmpty()) {
      StringBuilder changeMetric = new StringBuilder();
      changeMetric.append("W.overlays." + getOverlayKey(radarType) + ".setMetric('")
          .append(metricValue)
          .append("')");
      webViewRadar.loadUrl("javascript:" + changeMetric.toString());
      DebugLog.loge("changeMetric:\n" + changeMetric.toString());
    }
  }

  @Override
  public void showAddress(String address) {
    tvAddressRadar.setText(address);
    // The title here comes from the stored preference, not from the radarType field.
    tvTypeRadar.setText(getRadarTitle(context, PreferenceHelper.getRadarType(context)));
  }

  @Override
  public void onSettingsLoaded(AppSettings appSettings) {

  }

  public void setMapView(double latitude, double longitude) {
    try {
      this.latitude = latitude;
      this.longitude = longitude;

      StringBuilder setMapView = new StringBuilder();
      // Example: latitude 10.5 and longitude 106.7 give W.maps.setView([10.5,106.7]). The layer is
      // then applied again for the current radarType.
      setMapView.append("W.maps.setView([")
          .append(latitude)
          .append(",")
          .append(longitude)
          .append("])");
      webViewRadar.loadUrl("javascript:" + setMapView.toString());

      loadRadarLayer(radarType);
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void loadRadarPage() {
    // The first load already carries the coordinates and overlay in its query string, so that load
    // needs no injected JavaScript.
    String url = "https://radar.weatherapp.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + getOverlayKey(radarType) + getExtraUrlParams(getContext(), radarType);
    webViewRadar.getSettings().setJavaScriptEnabled(true);
    webViewRadar.loadUrl(url);
    webViewRadar.setBackgroundColor(Color.TRANSPARENT);
    webViewRadar.getSettings().setSupportZoom(true);
    webViewRadar.getSettings().setAllowContentAccess(true);
    try {
      // An exception here is printed and setup continues.
      webViewRadar.onResume();
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }

    webViewRadar.setWebChromeClient(new WebChromeClient() {
      @SuppressLint("DefaultLocale")
      @Override
      public void onProgressChanged(WebView view, int progress) {
        try {
          // Progress runs from 0 to 100 and is shown with a percent sign, so 45 becomes "45%"; any
          // exception is ignored.
          tvProgress.setText(String.format("%d%%", progress));
        } catch (Exception e) {
        }
      }
    });

    webViewRadar.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The web view is hidden on every page start, and the next finished page shows it again.
        isPageLoaded = false;
        webViewRadar.setVisibility(View.INVISIBLE);
        rlProgress.setVisibility(View.VISIBLE);
        scheduleTimeout();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
          if (handler == null) {
            handler = new Handler();
          }
          // Cancelling here keeps the timeout from stopping a page that has already finished.
          handler.removeCallbacks(pageTimeoutRunnable);
        } catch (Exception ignored) {
        }
        // Only the first page finished since the last start hides the progress overlay and shows
        // the web view.
        if (!isPageLoaded) {
          isPageLoaded = true;
          // A zero delay still defers the change until after this callback returns, on the
          // handler's thread.
          handler.postDelayed(() -> {
            if (rlProgress != null) {
              rlProgress.setVisibility(View.GONE);
              webViewRadar.setVisibility(View.VISIBLE);
            }
          }, 0L);
        }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default implementation cancels the load on certificate errors
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        DebugLog.loge("");
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        DebugLog.loge("");
      }
    });
  }

  /**
   * Removing before posting leaves at most one timeout pending, and each page start restarts the
   * full 90,000 ms (90 s) countdown.
   */
  private void scheduleTimeout() {
    if (handler == null) {
      handler = new Handler();
    }
    handler.removeCallbacks(pageTimeoutRunnable);
    handler.postDelayed(pageTimeoutRunnable, 90000L);
  }

  public void loadAds() {
    // The gift button is hidden whether or not a banner is built.
    btnRadarGift.setVisibility(View.GONE);

    // The banner is built only in release builds with a network connection. It is kept in the
    // static WeatherStateHolder.radarBanner.
    if (BuildFlags.releaseMode && UtilsLib.isNetworkConnect(context)) {
      // A failed load hides the banner and a finished one shows it; both check radarBanner first.
      WeatherStateHolder.radarBanner = AdHelper.createDefaultBanner(getContext(), new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          if (WeatherStateHolder.radarBanner != null) {
            WeatherStateHolder.radarBanner.setVisibility(View.GONE);
          }
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          if (WeatherStateHolder.radarBanner != null) {
            WeatherStateHolder.radarBanner.setVisibility(View.VISIBLE);
          }
        }
      });
      AdHelper.attachAdView(llAdsRadar, WeatherStateHolder.radarBanner);
    }
  }

  @Override
  protected void onDestroy() {
    try {
      webViewRadar.stopLoading();
      radarPresenter.detachView();
      // Removing the pending timeout keeps pageTimeoutRunnable from touching the web view after
      // this screen is destroyed.
      if (handler != null) handler.removeCallbacks(pageTimeoutRunnable);
    } catch (Exception ignored) {
    }
    // The banner was built on this screen, so the static reference is let go with it.
    WeatherStateHolder.radarBanner = null;
    super.onDestroy();
  }
}
