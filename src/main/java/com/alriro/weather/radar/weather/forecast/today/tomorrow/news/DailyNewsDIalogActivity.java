/*
 * Shows the current weather for the first saved address as a card in a separate overlay window,
 * while the activity itself is only a tinted full-screen backdrop behind it. onCreate builds the
 * backdrop, inflates the card, binds its views with ButterKnife, adds the card through
 * WindowManager when overlay permission allows, fills it through updateWeatherViews, updates the
 * helper counters and starts an ad load. A loaded ad is attached under the card, and the
 * background image is stretched to make room for it. Dismissal goes through the overridden finish,
 * which removes the overlay window before the activity closes.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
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
import com.html.builder.core.HtmlBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    private static ArrayList<Activity> activeActivities = new ArrayList<>();
    private Context context;
    private Unbinder unbinder;

    private WeatherEntity weatherEntity;
    private Currently currently;
    private Address currentAddress;
    /**
     * Shift from UTC in milliseconds used for the displayed date and time; updateWeatherViews sets
     * it from the device's or the weather data's time zone.
     */
    private int timeOffsetMillis = 0;

    View overlayView;
    View backgroundView;
    WindowManager windowManager;
    /**
     * False on API 23+ when draw-over-apps permission is missing. The card window is then never
     * added, but the rest of onCreate still runs.
     */
    boolean canDrawOverlay;
    /**
     * Card width in dp, applied by layoutContent.
     */
    final int containerWidthDp = 326;
    /**
     * Content heights in dp: 285 while the turn-off row is shown and 255 while it is hidden.
     */
    final int expandedHeightDp = 285;
    final int collapsedHeightDp = 255;
    final int unusedWidthDp = 160;
    final int unusedHeightDp = 180;
    /**
     * Extra dp added to the background image height once an ad banner is attached.
     */
    final int adHeightOffsetDp = 103;

    /**
     * Bound against the inflated overlay view, not the activity content, so these stay null until
     * onCreate binds them and are cleared again by unbind.
     */
    @BindView(R.id.container_weather_news) CardView containerWeatherNews;
    @BindView(R.id.iv_background_weather_news) ImageView ivBackgroundWeatherNews;
    @BindView(R.id.ll_content_news) LinearLayout llContentNews;
    @BindView(R.id.tv_address_name) TextView tvAddressName;
    @BindView(R.id.tvTemperature) TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature) TextView tvTypeTemperature;
    @BindView(R.id.tvSummary) TextView tvSummary;
    @BindView(R.id.ivPrecipType) ImageView ivSummary;
    @BindView(R.id.tvDate) TextView tvDate;
    @BindView(R.id.tvHour) TextView tvHour;
    @BindView(R.id.tvHourType) TextView tvHourType;
    @BindView(R.id.tvMaxTemperature) TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature) TextView tvMinTemperature;
    @BindView(R.id.tvWind) TextView tvWind;
    @BindView(R.id.tv_rain_probability) TextView tvRainProbability;
    @BindView(R.id.ll_ads_weather_news) LinearLayout llAdsWeatherNews;
    @BindView(R.id.tv_link_app_settings) TextView tvLinkToAppSettings;
    @BindView(R.id.ll_turn_off_feature) LinearLayout llTurnOffFeature;

    private AdView adView;
    /**
     * Counts taps on the card background; the second tap opens the main screen.
     */
    int tapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CheckAct", "onCreate " + BaseApplication.isEnabled());

        // When this is true the activity closes at once, before the window manager or any view is
        // set up; finish tolerates those nulls through its try blocks.
        if (BaseApplication.isEnabled()) {
            finish();
        } else {
            backgroundView = new View(this);
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
            // Any touch on the backdrop, which is everything outside the card, dismisses the
            // dialog. FLAG_NOT_TOUCH_MODAL on the card window is what lets those outside touches
            // reach this activity's window.
            backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    finish();
                    return false;
                }
            });
            setContentView(backgroundView);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            context = this;
            overlayView = inflater.inflate(R.layout.view_weather_news, null);
            // Binds to overlayView because the annotated views live in the card layout, not in the
            // activity's content view.
            unbinder = ButterKnife.bind(this, overlayView);

            int layoutType;
            // TYPE_PHONE is not permitted for apps from Android O onward, which must use
            // TYPE_APPLICATION_OVERLAY instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // The card window never takes focus, passes touches outside its bounds to the windows
            // below, and can appear over the lock screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);

            // Before API 23 the overlay permission is granted at install time, so it is assumed to
            // be present.
            if (Build.VERSION.SDK_INT >= 23) {
                canDrawOverlay = Settings.canDrawOverlays(this);
            } else {
                canDrawOverlay = true;
            }

            if (canDrawOverlay) {
                windowManager.addView(overlayView, params);
            }

            // Must run after binding. It may call finish when no address or weather data is
            // available, and the lines below still execute in that case.
            updateWeatherViews();

            // Builds a single HTML string for the link: white description text, a space, then a
            // bold coloured app settings label.
            HtmlBuilder builder = new HtmlBuilder();

            builder.font()
                    .color(Color.WHITE)
                    .text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close()
                    .text(" ");

            builder.bold()
                    .font()
                    .color(Color.parseColor("#42A8D0"))
                    .text(context.getString(R.string.lbl_app_settings))
                    .close();

            // The flagged fromHtml overload exists only from API 24, so older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(builder.toString()));
            }

            // The row offering to switch the feature off is shown only while the helper's count is
            // below its limit. This check comes before the increment below, as does the one in
            // layoutContent, so both agree for this showing.
            if (WeatherNewsHelper.isTurnOffCountBelowLimit(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // Each showing counts toward that limit and records that the dialog was displayed
            // today.
            WeatherNewsHelper.incrementTurnOffCount(context);
            WeatherNewsHelper.markShownToday(context);

            loadAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ButterKnife bindings; ad callbacks that arrive later then see null views
        // and skip their work.
        if (unbinder != null) unbinder.unbind();

        // finish has normally already removed the overlay and cleared overlayView, so failures
        // here are expected and are only printed.
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e){
            try {
                e.printStackTrace();
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Places the loaded banner in the ad container and grows the background image by
     * adHeightOffsetDp.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            setBackgroundHeight(adHeightOffsetDp);
        }
    }

    private void loadAds() {
        // Ads are requested only in release builds and only while a network connection exists;
        // otherwise the card keeps its base height.
        boolean useAds = BuildFlags.releaseMode;

        if (!useAds)
            return;

        if (UtilsLib.isNetworkConnect(context)) {
            // The listener fires later, possibly after the activity is gone, which is why it
            // null-checks the bound views before changing the layout.
            adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (ivBackgroundWeatherNews != null) {
                            showAd(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (ivBackgroundWeatherNews != null) {
                        // On failure the background is reset to the base content height, with no
                        // space reserved for an ad.
                        setBackgroundHeight(0);
                    }
                }
            });
        }
    }

    /**
     * The height in dp is the content height plus value. With the turn-off row visible and an ad
     * loaded, that is 285 + 103 = 388 dp; with the row hidden and no ad, it is 255 dp. It reads
     * the row's actual visibility, so it must run after onCreate has set it.
     */
    public void setBackgroundHeight(int value) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int contentHeight = llTurnOffFeature.getVisibility() == View.VISIBLE ? expandedHeightDp : collapsedHeightDp;
        layoutParams.height = UtilsLib.convertDPtoPixel(context, contentHeight + value);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * Asks the helper directly rather than reading the row's visibility, because this runs from
     * updateWeatherViews before onCreate sets that visibility.
     */
    private void layoutContent() {
        int contentHeight = WeatherNewsHelper.isTurnOffCountBelowLimit(context) ? expandedHeightDp : collapsedHeightDp;

        RelativeLayout.LayoutParams layoutContentParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutContentParams.height = UtilsLib.convertDPtoPixel(context, contentHeight);
        llContentNews.setLayoutParams(layoutContentParams);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParams.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
        containerWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * The card stays hidden until the weather data for the first saved address and its first daily
     * entry are loaded. Any exception in the block, such as a null geometry or an empty daily
     * list, closes the dialog, and so does a null or empty address list.
     */
    public void updateWeatherViews() {
        containerWeatherNews.setVisibility(View.GONE);
        layoutContent();

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            try {
                this.currentAddress = addressList.get(0);
                String latLong = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();
                this.weatherEntity = ApplicationModules.getInstance().getWeatherData(context, latLong);
                this.currently = weatherEntity.getCurrently();

                DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                containerWeatherNews.setVisibility(View.VISIBLE);

                try {
                    // Parses the offset as hours and scales it to milliseconds, so "5.5" becomes
                    // 5.5 × 3,600,000 = 19,800,000. An unparsable value leaves the previous offset
                    // in place.
                    timeOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException e) {

                }

                // The offset then comes from a time zone: its raw offset, plus DST savings when
                // daylight time is in effect now. The device zone is used for the current-location
                // address and the weather data's zone otherwise. A zone at UTC+1 in summer time
                // gives 3,600,000 + 3,600,000 = 7,200,000.
                if (currentAddress.isCurrentAddress) {
                    int gmtOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        gmtOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if(timeOffsetMillis != gmtOffset) timeOffsetMillis = gmtOffset;
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown ID, which gives an offset of
                    // 0.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int gmtOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        gmtOffset += tz.getDSTSavings();
                    }
                    if(timeOffsetMillis != gmtOffset) timeOffsetMillis = gmtOffset;
                }

                int iconResourceId = WeatherUtils.getWeatherIcon(currently.getIcon());
                int summaryResourceId = iconResourceId;
                // A summary containing "Humid" swaps only the small summary icon; the background
                // image still follows the icon code.
                if (currently.getSummary().contains("Humid")) {
                    summaryResourceId = R.drawable.humidity;
                }
                ivBackgroundWeatherNews.setImageResource(IconResolver.getBackgroundResource(currently.getIcon()));
                ivSummary.setImageResource(summaryResourceId);

                tvDate.setText(DateHelper.formatDayAndDate(context, timeOffsetMillis));
                tvHour.setText(DateHelper.formatCurrentTime(timeOffsetMillis, "HH:mm"));
                tvHourType.setText("");
                // In 12-hour mode the hour text is replaced and the AM/PM marker goes in the
                // separate type view; otherwise that view stays empty.
                if (WeatherUtils.is12HourFormat(context)) {
                    tvHour.setText(DateHelper.formatCurrentTime(timeOffsetMillis, "hh:mm"));
                    tvHourType.setText(DateHelper.formatCurrentTime(timeOffsetMillis, "a"));
                }
                tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                tvAddressName.setText(currentAddress.getFormatted_address());

                // The stored values are treated as Fahrenheit. In Fahrenheit mode they are shown
                // rounded as they are, so 68.4 becomes 68; otherwise they pass through
                // fahrenheitToCelsius and are then rounded.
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

                StringBuilder windSpeedSB = new StringBuilder();
                // The wind text is the formatted speed, a comma, then the direction label for the
                // bearing.
                windSpeedSB.append(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                windSpeedSB.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
                tvWind.setText(windSpeedSB.toString());

                StringBuilder precipProbabilityValue = new StringBuilder();
                // Builds "(type) NN%" when a precipitation type is present, and otherwise " NN%",
                // which the final trim turns into "NN%". A null probability counts as "0" and an
                // unparsable one appends 0, so a percentage always appears.
                if (!WeatherUtils.isNoPrecipType(context, currently.getPrecipType())) {
                    precipProbabilityValue.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
                }
                try {
                    float precipProbability = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
                    // The cast truncates, so "0.37" gives 37 and 0.999 gives 99.
                    precipProbabilityValue.append(" ").append((int) (precipProbability * 100f));
                } catch (NumberFormatException e) {
                    precipProbabilityValue.append(" 0");
                }

                precipProbabilityValue.append("%");
                tvRainProbability.setText(precipProbabilityValue.toString().trim());
            } catch (Exception e) {
                finish();

                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Removes the overlay first, because it is a separate window that would otherwise outlive the
     * activity, then clears the backdrop tint. Each step is guarded because finish can run before
     * these views exist or after the overlay is already gone.
     */
    @Override
    public void finish() {

        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e){
            e.printStackTrace();
        }

        super.finish();
        Log.d("CheckAct", "finish");
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The counter is never reset, so any two taps during one showing open the main screen.
        tapCount++;

        if (tapCount >= 2) {
            openMainActivity();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Stops the LockScreen service, then opens MainActivity with an extra that asks for its
        // app settings screen. CLEAR_TOP removes any activities above an existing MainActivity in
        // its task.
        stopLockScreen();
        context.startActivity(new Intent(context, MainActivity.class).putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        finish();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainActivity();
    }

    /**
     * A failure to stop the service is printed and ignored, so navigation still goes ahead.
     */
    private void stopLockScreen(){
        try {
            context.stopService(new Intent(context, LockScreen.class));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as the settings link, but without the extra.
     */
    private void openMainActivity() {
        stopLockScreen();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        finish();
    }
}
