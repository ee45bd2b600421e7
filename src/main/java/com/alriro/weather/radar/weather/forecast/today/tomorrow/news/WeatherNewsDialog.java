/*
 * Builds and runs the weather news card as a system-alert Dialog, filled from the saved weather of
 * the first address. show inflates the layout, binds the annotated fields through ButterKnife,
 * builds the settings-link text and opens the dialog. It then fills the card with refreshContent
 * and updates the counters in WeatherNewsHelper. Card and background heights in dp depend on
 * whether the turn-off row is visible, and showAd adds the ad height on top. A failure while
 * reading data dismisses the dialog, which fires the listener passed to show.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BaseApplication;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.customview.TextViewIos;
import com.google.android.gms.ads.AdView;
import com.html.builder.core.HtmlBuilder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
  private Dialog dialog;
  private Context context;
  private Unbinder unbinder;

  @BindView(R.id.iv_background_weather_news)
  ImageView ivBackgroundWeatherNews;

  @BindView(R.id.tv_address_name)
  TextView tvAddressName;

  @BindView(R.id.tvDate)
  TextView tvDate;

  @BindView(R.id.tvHour)
  TextView tvHour;

  @BindView(R.id.tvHourType)
  TextView tvHourType;

  @BindView(R.id.tvTemperature)
  TextViewIos tvTemperature;

  @BindView(R.id.tvTypeTemperature)
  TextView tvTypeTemperature;

  @BindView(R.id.ivPrecipType)
  ImageView ivSummary;

  @BindView(R.id.tvSummary)
  TextView tvSummary;

  @BindView(R.id.tvWind)
  TextView tvWind;

  @BindView(R.id.tv_rain_probability)
  TextView tvRainProbability;

  @BindView(R.id.tvMaxTemperature)
  TextView tvMaxTemperature;

  @BindView(R.id.tvMinTemperature)
  TextView tvMinTemperature;

  @BindView(R.id.tv_link_app_settings)
  TextView tvLinkToAppSettings;

  @BindView(R.id.ll_ads_weather_news)
  LinearLayout llAdsWeatherNews;

  @BindView(R.id.ll_turn_off_feature)
  LinearLayout llTurnOffFeature;

  @BindView(R.id.ll_content_news)
  LinearLayout llContentNews;

  @BindView(R.id.container_weather_news)
  CardView containerWeatherNews;

  private Currently currently;
  private WeatherEntity weatherEntity;
  private Address currentAddress;
  /**
   * Milliseconds east of UTC used for every displayed time; it is parsed from the entity's offset
   * in hours, then set to the zone's current offset in refreshContent.
   */
  private int timeZoneOffset = 0;


  final int cardWidthDp        = 326;  // width
  final int expandedHeightDp   = 285;  // content height when the turn-off row is shown
  final int collapsedHeightDp  = 255; // content height when the turn-off row is hidden
  final int mediumHeightDp = 160;
  final int largeHeightDp = 180;
  final int adHeightDp = 103; // ad height






  public boolean isShowing(){
    return dialog != null && dialog.isShowing();
  }

  /**
   * Must run before showAd, setBackgroundHeight or refreshContent, since those read the bound
   * fields and the context set here. Any exception inside is logged and not rethrown.
   */
  public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {

    try {
      this.context = context;

      View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
      // Binding fills every @BindView field from the inflated view; unbindViews must be called
      // later to release them.
      unbinder = ButterKnife.bind(this, view);

      // The link text is a white description, a space, then the bold colored settings label,
      // rendered as HTML. The flagged fromHtml overload is used from API 24, where the
      // one-argument form is deprecated.
      HtmlBuilder htmlBuilder = new HtmlBuilder();
      htmlBuilder.font()
          .color(Color.WHITE)
          .text(context.getString(R.string.lbl_turn_off_feature_description))
          .close()
          .text(" ");

      htmlBuilder.bold()
          .font()
          .color(Color.parseColor("#42A8D0"))
          .text(context.getString(R.string.lbl_app_settings)).close();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
      } else {
        tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
      }

      dialog = new Dialog(this.context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Not cancelable, so Back and outside taps leave it open; only the buttons, the settings
      // link and a second tap on the background dismiss it.
      dialog.setCancelable(false);
      dialog.setContentView(view);
      // TYPE_SYSTEM_ALERT lets the dialog appear from a Service context over other apps, which
      // needs the overlay permission that ScreenStateReceiver checks.
      dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      dialog.setOnDismissListener(onDismissListener);

      // The window spans the screen width and wraps its content height; the card's own width is
      // fixed in adjustLayoutSizes.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(lp);

      // Shown before the content is read, so that a card with nothing to show can be dismissed
      // and its dismiss listener heard.
      dialog.show();

      refreshContent();

      // The row shows only while the count is under its limit. adjustLayoutSizes reads the same
      // check, and setBackgroundHeight the row itself.
      if(WeatherNewsHelper.isTurnOffCountBelowLimit(this.context)){
        llTurnOffFeature.setVisibility(View.VISIBLE);
      }else {
        llTurnOffFeature.setVisibility(View.GONE);
      }

      // Both counters are updated on every call that reaches this point, including when
      // refreshContent found no data and dismissed the card.
      WeatherNewsHelper.incrementTurnOffCount(this.context);
      WeatherNewsHelper.markShownToday(this.context);
    }catch (Exception ex){
      DebugLog.loge(ex);
    }
  }

  /**
   * Does nothing before show has bound the views; a second call reaches unbind again, which
   * ButterKnife rejects with IllegalStateException.
   */
  public void unbindViews(){
    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  /**
   * A null ad is ignored; otherwise the ad view is placed in the ads row and the background grows
   * by adHeightDp to cover it.
   */
  public void showAd(AdView adView){
    if(adView == null)
      return;
    AdHelper.attachAdView(llAdsWeatherNews, adView);
    setBackgroundHeight(adHeightDp);
  }

  /**
   * height is extra dp added to the base height. With the turn-off row visible and an ad, that is
   * 285 + 103 = 388 dp; with the row hidden and 0 extra, 255 dp. The total is converted to pixels
   * for the current screen. The row's visibility is read here, so show must have set it first.
   */
  public void setBackgroundHeight(int height){
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
    int baseHeightDp = llTurnOffFeature.getVisibility() != View.VISIBLE ? collapsedHeightDp : expandedHeightDp;
    layoutParams.height = UtilsLib.convertDPtoPixel(context, baseHeightDp + height);
    ivBackgroundWeatherNews.setLayoutParams(layoutParams);
  }

  private void adjustLayoutSizes(){
    // Uses the same count check as show instead of the row's visibility, because refreshContent
    // calls this before show sets the row.
    int contentHeightDp = !WeatherNewsHelper.isTurnOffCountBelowLimit(context) ? collapsedHeightDp : expandedHeightDp;

    // Both casts require llContentNews and containerWeatherNews to sit in a RelativeLayout; any
    // other parent type would throw ClassCastException here.
    RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
    containerLayoutParams.height = UtilsLib.convertDPtoPixel(context, contentHeightDp);
    llContentNews.setLayoutParams(containerLayoutParams);

    RelativeLayout.LayoutParams containerWeatherLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
    containerWeatherLayoutParams.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
    containerWeatherNews.setLayoutParams(containerWeatherLayoutParams);
  }

  public void refreshContent(){

    // The card is hidden first, so it becomes visible only after the entity and today's forecast
    // are read without error.
    containerWeatherNews.setVisibility(View.GONE);
    adjustLayoutSizes();

    List<Address> addresses = ApplicationModules.getAddressList(context);

    // With no saved address the dialog is dismissed, which runs the dismiss listener given to
    // show.
    if(addresses == null || addresses.isEmpty()) {
      dismissDialog();
      return;
    }

    try {

      this.currentAddress = addresses.get(0);

      String key = this.currentAddress.getGeometry().getLocation().getLat() + "," + this.currentAddress.getGeometry().getLocation().getLng();
      // A missing entity makes getCurrently throw, and an empty daily list makes get(0) throw;
      // both land in the outer catch, which dismisses the card.
      weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);

      currently = weatherEntity.getCurrently();

      DataDay dataDay = weatherEntity.getDaily().getData().get(0);

      containerWeatherNews.setVisibility(View.VISIBLE);

      try{
        // The offset is hours as text, so "-5.5" gives -5.5 × 3,600,000 = -19,800,000 ms. Text
        // that does not parse leaves the previous value, which is 0 on a first run.
        timeZoneOffset = (int ) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 *1000));
      }catch (NumberFormatException e){

      }

      // use the zone's current offset, including daylight saving time
      if( currentAddress.isCurrentAddress ) {
        int rawOffset = TimeZone.getDefault().getRawOffset();
        if( TimeZone.getDefault().inDaylightTime( Calendar.getInstance().getTime() )) {
          rawOffset += TimeZone.getDefault().getDSTSavings();
        }
        if(timeZoneOffset != rawOffset){
          timeZoneOffset = rawOffset;
        }
      }else {
        // For any other place the entity's timezone id is used; TimeZone.getTimeZone returns GMT
        // for an id it does not recognize, which gives an offset of 0.
        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
        int rawOffset = timeZone.getRawOffset();
        if( timeZone.inDaylightTime( Calendar.getInstance().getTime() )) {
          rawOffset += timeZone.getDSTSavings();
        }
        if(timeZoneOffset != rawOffset){
          timeZoneOffset = rawOffset;
        }

      }


      int resId;
      resId = WeatherUtils.getWeatherIcon(currently.getIcon());
      // A summary containing "Humid" overrides the icon chosen from the icon code with the
      // humidity drawable.
      if(currently.getSummary().contains("Humid"))
        resId = R.drawable.humidity;

      ivBackgroundWeatherNews.setImageResource(IconResolver.getBackgroundResource(currently.getIcon()));
      ivSummary.setImageResource(resId);

      tvDate.setText(DateHelper.formatDayAndDate(context, timeZoneOffset));

      // 24-hour text is set first and replaced in 12-hour mode, where the hh:mm time and the AM/PM
      // marker from the "a" pattern go into separate views.
      tvHour.setText(DateHelper.formatCurrentTime(timeZoneOffset, "HH:mm"));
      tvHourType.setText("");
      if(WeatherUtils.is12HourFormat(context)){
        tvHour.setText(DateHelper.formatCurrentTime(timeZoneOffset, "hh:mm"));
        tvHourType.setText(DateHelper.formatCurrentTime(timeZoneOffset, "a"));
      }

      tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
      tvAddressName.setText(currentAddress.getFormatted_address());

      // set current temperature
      if (WeatherUtils.isFahrenheit(context)) {
        tvTemperature.setText("" + Math.round(currently.getTemperature()));
        tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
        tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
        tvTypeTemperature.setText("F");
      } else {
        tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
        tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));
        tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
        tvTypeTemperature.setText("C");
      }

      StringBuilder windStringBuf = new StringBuilder();
      // The wind text is the formatted speed, a comma, then the direction derived from the
      // bearing.
      windStringBuf.append(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
      windStringBuf.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
      tvWind.setText(windStringBuf.toString());

      StringBuilder rainStringBuf = new StringBuilder();
      // The precipitation label in parentheses is added only when the type is not the
      // no-precipitation value. The probability is a 0–1 fraction stored as text: "0.5" becomes
      // (int)(0.5 × 100) = 50%, null counts as "0", and unparseable text gives 0%. trim drops the
      // leading space when no label was added.
      if (!WeatherUtils.isNoPrecipType(context, currently.getPrecipType())) {
        rainStringBuf.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
      }
      try {
        rainStringBuf.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100)).append("%");
      }catch (NumberFormatException ex){
        rainStringBuf.append(" ").append(0).append("%");
      }
      tvRainProbability.setText(rainStringBuf.toString().trim());
    }catch (Exception ex){
      dismissDialog();
      ThrowableExtension.printStackTrace(ex);
    }
  }

  /**
   * LockScreen is stopped only if it is running, and any failure while stopping it is logged and
   * ignored.
   */
  private void stopLockScreen(){
    if(WeatherUtils.isServiceRunning(context, LockScreen.class)){
      try {
        context.stopService(new Intent(context, LockScreen.class));
      }catch (Exception ex){
        ThrowableExtension.printStackTrace(ex);
      }
    }
  }

  /**
   * dialog is set to null only when a showing dialog is dismissed; later calls then do nothing,
   * and isShowing reports false.
   */
  private void dismissDialog(){
    if(dialog != null && dialog.isShowing()){
      dialog.dismiss();
      dialog = null;
    }
  }

  private void openMainScreen(){
    stopLockScreen();
    // MainActivity is started only when BaseApplication.isEnabled() returns false.
    if(!BaseApplication.isEnabled()) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
    }
  }

  /**
   * Counts taps on the background for the life of this dialog object and is never reset.
   */
  int tapCount = 0;

  @OnClick(R.id.iv_background_weather_news)
  void onClickContainer(){
    tapCount++;
    // The first tap does nothing; from the second tap on, the app opens and then the card closes.
    if(tapCount >= 2) {
      openMainScreen();
      dismissDialog();
    }
  }

  @OnClick(R.id.tv_link_app_settings)
  void onOpenAppSettings(){
    // Unlike onMoreDetails, the card is dismissed before MainActivity starts; the intent carries
    // an OPEN_APP_SETTINGS extra whose key and value are the same string.
    stopLockScreen();
    dismissDialog();
    if(!BaseApplication.isEnabled()) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
    }
  }

  @OnClick(R.id.btn_got_it)
  void onGotIt(){
    dismissDialog();
  }

  @OnClick(R.id.btn_more_details)
  void onMoreDetails(){
    // Opens the app first and then dismisses the card, in the same order as the double tap on the
    // background.
    openMainScreen();
    dismissDialog();

  }
}
