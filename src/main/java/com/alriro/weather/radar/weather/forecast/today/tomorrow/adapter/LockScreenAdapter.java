/*
 * Builds the two pages of a lock-screen ViewPager from one weather snapshot and keeps their clock
 * and menu working while a Service hosts them. The constructor takes the weather data, converts
 * its hour offset to milliseconds, registers for the system minute tick, and subscribes to three
 * shared formatters in WeatherStateHolder. When the pager asks for a page, instantiateItem
 * inflates a layout and hands it to bindHomeLayout (clock, unlock bar, summary, hourly list) or
 * bindDetailsLayout (full readings plus hourly and daily lists). Taps are forwarded to the
 * ToggleListener, and unlock gestures go to the PageIndicator. The owner must call
 * unregisterTimeReceiver when done, because nothing in this class unregisters the tick receiver
 * itself.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AlarmHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AppOpsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.customview.UnlockBar;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.clock.ClockListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.lifecycle.LifecycleListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.event.visibility.VisibilityListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.indicator.PageIndicator;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemClickListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ToggleListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as the pager adapter and also as the item-click, lifecycle, visibility and clock listener,
 * so the hourly adapters and the shared formatters can call back into it.
 */
public class LockScreenAdapter extends PagerAdapter implements ItemClickListener, LifecycleListener, VisibilityListener, ClockListener {
    /**
     * Address shown as the place name on both pages; set once in the constructor.
     */
    private String title;
    /**
     * Weather snapshot rendered by both pages; when null, the pages are inflated but left without
     * data.
     */
    private WeatherEntity weather;
    private ToggleListener clickListener;
    private Context context;
    private LockScreenCallback callback;
    /**
     * Receives unlock, unlock-bar touch and hourly-list touch events; onItemClick and the touch
     * handlers depend on it.
     */
    private PageIndicator touchListener;
    private AppOpsHelper permissionChecker;
    private ViewPager viewPager;
    /**
     * Location's UTC offset in milliseconds, used for sunrise, sunset and the hourly list; stays 0
     * if the weather is null or its offset does not parse.
     */
    private int timeOffset = 0;
    private PreferenceHelper preferences;
    /**
     * Clock views of the home page; null until bindHomeLayout runs, and updateTime does nothing
     * until both are set.
     */
    private TextView timeText;
    private TextView amPmText;

    /**
     * Takes a Service rather than an Activity as context, so every view, dialog and receiver here
     * lives in that Service's context.
     */
    public LockScreenAdapter(Service context, WeatherEntity weather, String address, ToggleListener clickListener,
                             LockScreenCallback callback, PageIndicator touchListener,
                             AppOpsHelper permissionChecker, ViewPager pager) {
        this.preferences = new PreferenceHelper();
        this.context = context;
        this.weather = weather;
        this.clickListener = clickListener;
        this.callback = callback;
        this.touchListener = touchListener;
        this.title = address;
        WeatherStateHolder.hourFormatter.addListener(this);
        WeatherStateHolder.cardFormatter.addListener(this);
        WeatherStateHolder.dayFormatter.addListener(this);
        this.permissionChecker = permissionChecker;
        this.viewPager = pager;
        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code,
        // which is why registration happens here; unregisterTimeReceiver must balance it.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (BuildFlags.releaseMode) {
        }

        if (weather != null) {
            try {
                // Offset is a decimal hour count; for example, "-5.5" gives -5.5 × 60 × 60 × 1000
                // = -19,800,000 ms, and "5.75" gives 20,700,000 ms.
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
    }
    /**
     * Updates the clock label once per minute
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every minute tick; before page 0 is bound it returns without effect because
            // the clock views are still null.
            updateTime();
        }
    };


    /**
     * Unregistering a receiver that is not registered throws, so repeated calls only log the stack
     * trace.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public int getCount() {
        // The page count is fixed: page 0 is the banner or clock page and page 1 is the details
        // page; instantiateItem handles only these two positions.
        return 2;
    }

    /**
     * The lifecycle callbacks are required by LifecycleListener but do no work here.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }


    /**
     * Fired by the hourly adapters when an item is tapped; stops the ViewPager from intercepting
     * the rest of the gesture, so the horizontal hourly list keeps the swipe instead of the pager
     * changing page.
     */
    @Override
    public void onItemClick(View view, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Returns the inflated view itself as the page key, which is what isViewFromObject compares
     * against. Each call creates a fresh LockScreenViews holder, so a page rebuilt by the pager
     * gets new bindings and a new menu dialog.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View layout = new View(context);
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A position other than 0 or 1 returns an empty View that is never added to the container.
        switch (position) {
            case 0:
                // Inflating without a parent gives no layout params from a parent; the view is
                // attached explicitly on the next line.
                layout = layoutInflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert layout != null;
                // Inserting at a fixed child index means page 0 goes first in the container; page
                // 1 is inserted at index 1.
                container.addView(layout, 0);
                bindHomeLayout(layout, new LockScreenViews());
                break;
            case 1:
                layout = layoutInflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert  layout != null;
                container.addView(layout,1);
                bindDetailsLayout(layout, new LockScreenViews());
            default:
                break;
        }
        return layout;

    }

    /**
     * Fills the details page only when weather is non-null; otherwise the inflated layout stays as
     * designed. Temperatures arrive in Fahrenheit and are converted only when the Fahrenheit
     * preference is off.
     */
    private void bindDetailsLayout(View layout, LockScreenViews views) {
        int imageResId;

        if (weather != null) {
            // The icon comes from the current condition code, but any summary containing "Humid"
            // replaces it with the humidity drawable for both the precipitation and main weather
            // images.
            imageResId = WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon());
            if ((weather.getCurrently().getSummary()).contains("Humid"))
                imageResId = R.drawable.humidity;
            // Units and clock format are stored as strings and parsed with Boolean.parseBoolean,
            // so a missing or unexpected value counts as false (Celsius and 24-hour).
            boolean isFahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.topAdContainer = (LinearLayout) layout.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdContainer = (LinearLayout) layout.findViewById(R.id.ll_native_adview_lock_botton);
            views.temperatureText = (TextView) layout
                    .findViewById(R.id.tv_temperature_lock_details);
            views.temperatureUnitText = (TextView) layout
                    .findViewById(R.id.tv_type_temperature_details);
            views.maxTemperatureText = (TextView) layout.findViewById(R.id.tv_temperature_max_lock_details);
            views.minTemperatureText = (TextView) layout.findViewById(R.id.tv_temperature_min_lock_details);
            views.windText = (TextView) layout.findViewById(R.id.tv_wind_details);
            views.windSpeedText = (TextView) layout.findViewById(R.id.tv_wind_speed_details);
            views.summaryText = (TextView) layout.findViewById(R.id.tv_summary_details);
            views.precipTypeImage = (ImageView) layout.findViewById(R.id.iv_precip_type_lock_details);


            views.dayRecycler = (RecyclerView) layout.findViewById(R.id.rv_day_lock_details);
            views.hourRecycler = (RecyclerView) layout.findViewById(R.id.rv_hour_lock_details);
            views.nameText = (TextView) layout.findViewById(R.id.tv_name_lock);
            views.humidityText = (TextView) layout.findViewById(R.id.tvHumidity);
            views.precipitationText = (TextView) layout.findViewById(R.id.tvPrecipitation);
            views.feelsLikeText = (TextView) layout.findViewById(R.id.tvWillHome);
            views.sunriseText = (TextView) layout.findViewById(R.id.tvSunrise);

            views.dewPointText = (TextView) layout.findViewById(R.id.tvDewPoint);
            views.cloudCoverText = (TextView) layout.findViewById(R.id.tvCloudCover);
            views.pressureText = (TextView) layout.findViewById(R.id.tvPressure);
            views.sunsetText = (TextView) layout.findViewById(R.id.tvSunset);
            views.chanceOfRainText = (TextView) layout.findViewById(R.id.tv_chance_of_rain);
            views.uvIndexText = (TextView) layout.findViewById(R.id.tv_uv_index);
            views.moonPhaseText = (TextView) layout.findViewById(R.id.tv_moon_phases);
            views.moonPhaseImage = (ImageView) layout.findViewById(R.id.iv_moon_phases);
            views.weatherImage = (ImageView) layout.findViewById(R.id.ivWeatherHome);
            views.shareImage = (ImageView) layout.findViewById(R.id.iv_share_details_lock);
            views.rateImage = (ImageView) layout.findViewById(R.id.iv_rate_details_lock);


            // Today's data is index 0 of the daily list; an empty daily list throws here and is
            // not caught in this method.
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dailyData = weather.getDaily().getData();
            ArrayList<DataHour> hourData = weather.getHourly().getData();
            DataDay today = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();
            views.nameText.setText(this.title);
            views.nameText.setSelected(true);
            // Share and rate taps are both reported as toggled with true; the receiving listener
            // tells them apart by the view passed in.
            views.shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onToggled(view, true);
                }
            });
            views.rateImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onToggled(view, true);
                }
            });
            // Cloud cover is a 0 to 1 fraction; for example, 0.374 × 100 = 37.4, which rounds to
            // "37 %". Humidity below uses the same scaling.
            views.cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + " %");
            views.precipTypeImage.setImageResource(imageResId);
            views.weatherImage.setImageResource(imageResId);


            views.humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + " %");

            views.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            views.dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            views.uvIndexText.setText(WeatherUtils.formatUvIndex(context, currently.getUvIndex()));
            // The moon phase is a numeric string; a non-numeric value throws NumberFormatException
            // out of this method, unlike the guarded probability parse below.
            views.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            views.moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Builds the chance-of-rain label as an optional "(type)" prefix, then a space, the
            // percent and "%". For example, no precipitation type with probability "0.4" gives "
            // 40%", trimmed to "40%".
            StringBuilder builder = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, currently.getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
            }
            try {
                // A null probability is treated as "0". The cast truncates instead of rounding, so
                // "0.456" becomes 45.
                builder.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0"
                        : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                // An unparseable probability shows 0% instead of failing the whole page.
                builder.append(" 0");
            }
            builder.append("%");
            // Trimming removes the leading space left when no type prefix was added.
            views.chanceOfRainText.setText(builder.toString().trim());

            // Sunrise and sunset are epoch seconds; multiplying by 1000L turns them into
            // milliseconds, and the location offset is applied so times read in the location's own
            // clock.
            if (!is12Hour) {
                views.sunriseText.setText(DateHelper.formatWithOffset(
                        weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffset, "HH:mm"));
                views.sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                views.sunriseText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                views.sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }


            // Prints up to six fraction digits with no trailing zeros; for example, 0.25 prints as
            // "0.25" and 2.0 prints as "2".
            DecimalFormat twoDForm = new DecimalFormat("#0.######");

            views.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

            // The precipitation unit preference defaults to millimetres; only then is the
            // intensity converted, and any other stored value shows the raw intensity with the
            // inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                views.precipitationText.setText(String.valueOf(twoDForm.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                views.precipitationText.setText(twoDForm.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }


            // The Fahrenheit branch shows the raw values; the Celsius branch converts each value
            // before rounding, for example 50°F becomes 10°C.
            if (isFahrenheit) {
                views.feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
                views.temperatureUnitText.setText("f");
                views.temperatureText.setText(Math.round(currently.getTemperature()) + "");
                views.minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
                views.maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            } else {
                views.feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.temperatureUnitText.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                        Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    views.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }

                views.minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                views.maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            }
            //Hour recycle
            HourViewAdapter hourAdapter = new HourViewAdapter(context, hourData,
                    timeOffset, isFahrenheit, is12Hour, null, this);
            // The hourly strip scrolls horizontally and passes this adapter as its click listener,
            // which routes taps to onItemClick.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourRecycler.setLayoutManager(linearLayoutManager);
            views.hourRecycler.setItemAnimator(new DefaultItemAnimator());
            views.hourRecycler.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();
            //Day recycle
            DailyAdapter dailyAdapter = new DailyAdapter(context, dailyData, timezone, isFahrenheit, null, null);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayRecycler.setLayoutManager(mLayoutManager);
            views.dayRecycler.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so the daily list does not scroll on its own inside
            // its scrolling parent.
            views.dayRecycler.setNestedScrollingEnabled(false);
            // On API 23 and above, the daily list is given a minimum height of 600 px.
            if (Build.VERSION.SDK_INT >= 23)
                views.dayRecycler.setMinimumHeight(600);
            views.dayRecycler.setAdapter(dailyAdapter);

            dailyAdapter.notifyDataSetChanged();

            // Reports the touch to the indicator first, then hands the event to the list's own
            // onTouchEvent and returns its result, so scrolling still works.
            views.hourRecycler.setOnTouchListener((view, event) -> {
                if (touchListener != null) touchListener.onHourListTouch();
                return views.hourRecycler.onTouchEvent(event);
            });
        }
    }

    /**
     * Binds the clock and summary page. The view wiring and listeners run even without weather
     * data, and only the weather values depend on it.
     */
    private void bindHomeLayout(View layout, LockScreenViews views) {
        // Any exception, for example from an empty daily list, is swallowed, leaving the rest of
        // the page unbound without any log.
        try {
            boolean isFahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            int imageResId;


            views.summaryHomeText = (TextView) layout.findViewById(R.id.tv_summary_lock);
            views.temperatureTypeText = (TextView) layout.findViewById(R.id.tv_type_temperate_lock);
            views.hourText = (TextView) layout.findViewById(R.id.tv_time_hour_lock);
            views.amPmHomeText = (TextView) layout.findViewById(R.id.tv_type_time_lock_home);
            views.dayText = (TextView) layout.findViewById(R.id.tv_time_day_lock);
            views.currentTemperatureText = (TextView) layout.findViewById(R.id.tv_temperature_lock);
            views.maxTempText = (TextView) layout.findViewById(R.id.tv_temperature_max_lock);
            views.minTempText = (TextView) layout.findViewById(R.id.tv_temperature_min_lock);
            views.thumbnailImage = (ImageView) layout.findViewById(R.id.iv_thumbnail_weather);
            views.windSpeedHomeText = (TextView) layout.findViewById(R.id.tv_wind_speed);
            views.weatherHourList = (RecyclerView) layout.findViewById(R.id.rv_hour_weather);
            views.settingImage = (ImageView) layout.findViewById(R.id.iv_setting_lock);
            views.cameraImage = (ImageView) layout.findViewById(R.id.iv_camera_lock);
            views.addressText = (TextView) layout.findViewById(R.id.tv_address_lock);
            views.unlockBar = (UnlockBar) layout.findViewById(R.id.iv_unlock);
            // Saving these views lets the minute-tick receiver update the clock after binding; if
            // page 0 is rebuilt, the newest views replace the old ones.
            timeText = views.hourText;
            amPmText = views.amPmHomeText;
            // The bar is reset before its listeners are attached, so a rebuilt page starts in its
            // locked position.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (touchListener != null) {
                        touchListener.onUnlocked();
                    }
                }

            });
            // Returning false lets the unlock bar still handle the touch itself after the
            // indicator is notified.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchListener.onUnlockBarTouch();
                    return false;
                }
            });
            // The settings tap notifies the toggle listener first and then opens the lock-screen
            // menu for this page's holder.
            views.settingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onToggled(view, true);
                    showLockMenu(views, view);
                }
            });
            views.cameraImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onToggled(view, true);
                }
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                // The "Humid" override works the same way as on the details page.
                imageResId = WeatherUtils.getWeatherIcon(currently.getIcon());
                if ((currently.getSummary()).contains("Humid"))
                    imageResId = R.drawable.humidity;
                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(this.title);
                // The date uses the device's default zone and the current time, not the location's
                // offset.
                views.dayText.setText(DateHelper.formatDateDefaultZone(context, System.currentTimeMillis()));
                views.summaryHomeText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailImage.setImageResource(imageResId);
                // The clock is filled immediately instead of waiting up to a minute for the next
                // tick; this relies on timeText and amPmText having been set above.
                updateTime();
                views.windSpeedHomeText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                if (isFahrenheit) {
                    views.currentTemperatureText.setText(Math.round(currently.getTemperature())
                            + "");
                    views.minTempText.setText(String.valueOf(Math.round(today
                            .getTemperatureMin())));
                    views.maxTempText.setText(String.valueOf(Math.round(today
                            .getTemperatureMax())));
                    views.temperatureTypeText.setText("f");
                } else {
                    views.temperatureTypeText.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        views.currentTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        views.currentTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }

                    views.minTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    views.maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                }


                // The home page reuses the same hourly adapter setup as the details page, with
                // this adapter as its click listener.
                ArrayList<DataHour> hourData = weather.getHourly().getData();
                HourViewAdapter hourAdapter = new HourViewAdapter(context, hourData,
                        timeOffset, isFahrenheit, is12Hour, null, this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.weatherHourList.setLayoutManager(linearLayoutManager);
                views.weatherHourList.setItemAnimator(new DefaultItemAnimator());
                views.weatherHourList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the settings dialog with the lock-screen and notification toggles. Saving happens only
     * when Done is tapped; dismissing the dialog any other way discards toggle changes.
     */
    private void showLockMenu(LockScreenViews views, View view) {
        // The dialog is built once per page holder and reused, so later calls only refresh its
        // toggles and re-attach the Done handler.
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            views.menuDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(0));
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(
                    R.layout.dialog_rename, null);
            // A window feature must be requested before content is set, so this call comes ahead
            // of setContentView.
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The host context is a Service with no activity window token, so the dialog needs a
            // system alert window type to be shown.
            views.menuDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(dialogView);
            views.menuDialog.setCancelable(true);
            WeatherUtils.resizeDialog(context, dialogView, 90, WindowManager.LayoutParams.MATCH_PARENT);
        }
        // The toggles are looked up again on each call because the Done handler below captures
        // them anew each time.
        ToggleButton tgLockScreen = (ToggleButton) views.menuDialog
                .findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tgNotificationMenu = (ToggleButton) views.menuDialog
                .findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);

        // The notification state is stored as a string, while the lock-screen state is a real
        // boolean preference, so they are read with different helpers.
        tgNotificationMenu
                .setChecked(Boolean.parseBoolean(preferences.getStringKey("KEY_NOTIFICATION", context)));

        tgLockScreen.setChecked(this.preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // When notifications are disabled, the notification toggle shows its saved state but
        // cannot be changed.
        if (permissionChecker.isNotificationEnabled())
            tgNotificationMenu.setClickable(true);
        else
            tgNotificationMenu.setClickable(false);
        // Order on Done: notify the listener, close the dialog, broadcast unlock, apply the
        // notification choice, and then, if the lock screen was switched off, persist that, stop
        // the service and report unlock.
        tvDone.setOnClickListener((View v) -> {
            clickListener.onToggled(v, false);
            views.menuDialog.dismiss();
            sendUnlockBroadcast();

            // The notification choice is applied only while notifications are enabled; checked
            // schedules the weather alarms and saves "true", unchecked cancels them and saves
            // "false".
            if (permissionChecker.isNotificationEnabled()) {
                if (tgNotificationMenu.isChecked()) {
                    AlarmHelper.scheduleWeatherAlarms(context);
                    this.preferences.saveStringSPR("KEY_NOTIFICATION", "true", context);

                } else {
                    AlarmHelper.cancelDailyAlarms(context);
                    this.preferences.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            // Turning the lock screen off stops the LockScreen service and calls onUnlocked so the
            // hosting view is dismissed; leaving it on changes nothing.
            if (!tgLockScreen.isChecked()) {
                this.preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                touchListener.onUnlocked();
            }
        });

        views.menuDialog.show();
    }

    /**
     * Stops the LockScreen service that hosts these pages.
     */
    private void stopLockService() {
        context.stopService(new Intent(context, LockScreen.class));
    }

    /*
     * Sends the unlock broadcast
     */
    private void sendUnlockBroadcast() {
        // The broadcast is sent without a target package or permission, so any registered receiver
        // for this action gets it.
        Intent broadcast = new Intent("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock");
        context.sendBroadcast(broadcast);
    }

    /**
     * Destroying either page removes the view and unsubscribes this adapter from all three shared
     * formatters, so once one page is destroyed no formatter callbacks arrive for the other page
     * either.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        WeatherStateHolder.hourFormatter.removeListener(this);
        WeatherStateHolder.cardFormatter.removeListener(this);
        WeatherStateHolder.dayFormatter.removeListener(this);
    }

    /**
     * Compares identity because instantiateItem returns the page view itself as its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    /**
     * Called by the minute tick, by the clock listener and once while binding; it re-reads the
     * 12-hour preference each time, so a format change shows at the next minute.
     */
    @Override
    public void updateTime() {
        // Nothing is drawn until page 0 has been bound.
        if (timeText != null && amPmText != null) {
            try {
                // The 24-hour format clears the AM/PM label, and the 12-hour format fills it from
                // the "a" pattern. The clock uses the current device time without timeOffset.
                if (!Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    timeText.setText(time);
                    amPmText.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeText.setText(time);
                    amPmText.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods; the constructor only stores the callback.
     */
    public interface LockScreenCallback {
    }

    /**
     * Holds the views of one inflated page; only the fields of that page's layout are filled, and
     * the rest stay null.
     */
    private class LockScreenViews {
        TextView currentTemperatureText;
        TextView amPmHomeText;
        TextView temperatureText;
        TextView temperatureTypeText;
        TextView dayText;
        TextView temperatureUnitText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        TextView humidityText;
        TextView precipitationText;
        TextView windText;
        TextView windSpeedText;
        TextView summaryText;
        TextView summaryHomeText;
        TextView feelsLikeText;
        TextView maxTempText;
        TextView minTempText;
        TextView windSpeedHomeText;
        TextView addressText;
        TextView sunriseText;
        TextView nameText;
        TextView hourText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView chanceOfRainText;
        TextView moonPhaseText;
        TextView uvIndexText;
        ImageView moonPhaseImage;
        ImageView precipTypeImage;
        ImageView weatherImage;
        ImageView shareImage;
        ImageView rateImage;
        RecyclerView hourRecycler;
        RecyclerView dayRecycler;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        /**
         * Menu dialog created on first use by showLockMenu and kept for later reuse on this page.
         */
        private Dialog menuDialog;
        ImageView thumbnailImage;

        UnlockBar unlockBar;
        ImageView settingImage;
        ImageView cameraImage;
        RecyclerView weatherHourList;

    }
}
