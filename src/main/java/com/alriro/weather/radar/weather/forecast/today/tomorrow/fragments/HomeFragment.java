/*
 * Shows the weather for one saved address: current conditions, a 24-hour list with a temperature
 * line chart, a daily list with a bar chart, and detail values in the units saved in shared
 * preferences. An address marked as an ad slot gets an ad page in place of all of that. setAddress
 * starts CachedWeatherTask, which reads the stored entity by its "lat,lng" key. Missing or stale
 * data leads through fetchWeather to LocationWeatherTask and then to a request on weatherLoader;
 * onSuccess hands a weather response to WeatherSaveTask for parsing and storing. Data reaches the
 * screen through updateUI, which fills the shared fields (weatherEntity, currently, today,
 * hourlyData, dailyData, timezone, utcOffset) that the refresh methods, click handlers and detail
 * dialog later read. bindViews must run first, because it sets every view field.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.StoreHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.IconResolver;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.ChartAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.DailyForecastAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.HourlyAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.custom.RoundedValueFormatter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.BarChartItem;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Pressure;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.Currently;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemClickListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ToggleListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own refresh, click, item-check, toggle and item-click listener. The hour and day
 * adapters receive this fragment as their listener, so a day-row tap comes back to onItemChecked.
 */
public class HomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ItemCheckListener, ToggleListener, ItemClickListener {
    /**
     * Hours shown in the hourly list and passed to HourlyDayFragment. updateUI cuts it to the
     * first 24 entries when the entity holds more.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Days from the entity's daily block, where index 0 becomes today. On API 24+ its size also
     * sets the minimum width of both daily recyclers.
     */
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private LinearLayout nativeAdLayout, nativeBottomAdLayout, adsTwoLayout;
    private RelativeLayout adsLayout;
    private WeatherDataLoader weatherLoader;
    /**
     * Placeholder objects, so the refresh methods and the detail dialog have an object before any
     * entity arrives. updateUI replaces both this and today.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * Offset of the location from UTC in milliseconds, used by every date and time formatter here.
     * updateUI parses it from the entity's offset in hours, e.g. "5.5" gives 5.5 × 3,600,000 =
     * 19,800,000.
     */
    private int utcOffset = 0;
    /**
     * Set only by setAddress. When true, updateUI also stores the entity and the device's own
     * offset in preferences.
     */
    private boolean loadFromNetwork;
    /**
     * Created on the first detail tap and reused for later taps.
     */
    private DetailsDialogFragment detailDialog;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView, adsScrollView;
    private View rootView;
    private HourlyAdapter hourAdapter;
    private DailyForecastAdapter dayAdapter;
    /**
     * Entity now on screen, null until the first updateUI. LocationWeatherTask draws stored data
     * only while this is still null, and the hourly and daily charts read their values from it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Assigned only in updateUI, right after weatherEntity. refreshSunTimes uses a non-null value
     * as its sign that an entity has been shown.
     */
    private String timezone;
    private TextView dateText;
    private TextView hourText;
    private TextView hourTypeText;
    private TextView temperatureText;
    private TextView tempUnitText;
    private TextView maxTempText;
    private TextView chanceOfRainText;
    private TextView minTempText;
    private TextView summaryText;
    private TextView apparentTempText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView humidityText;
    private TextView moonPhaseText;
    private TextView currentlyDetailText;
    private TextView weatherDetailText;
    private TextView rainProbabilityText;
    private TextView precipitationText;
    private TextView sunriseText;
    private TextView sunsetText;
    private TextView windText;
    private TextView pressureText;
    private TextView uvIndexText;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private ImageView moonPhaseImage;
    private ImageView shareIcon;
    private ImageView rateIcon;
    private RecyclerView dayRecycler;
    private RecyclerView dailyChartRecycler;
    private RecyclerView hourRecycler;
    private LineChart hourlyChart;
    private LinearLayout bottomAdLayout, locationClickLayout;
    private LinearLayout weatherLayout;
    private LinearLayout currentlyDetailLayout;
    private LinearLayout weatherDetailLayout;
    private Address address = new Address();
    /**
     * Latest lookup, location and save tasks. Each one is cancelled before a replacement starts,
     * so only the newest task's onPostExecute runs.
     */
    CachedWeatherTask cachedTask;
    LocationWeatherTask locationTask;
    private WeatherSaveTask weatherSaveTask;

    /**
     * Packs the address and flag into the arguments so the system can recreate the fragment.
     * onCreateView reads the address back under "Address".
     */
    public static HomeFragment newInstance(Address address, boolean isLoad) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isLoad);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        // The add-location button is hidden once more than three addresses are saved: four hides
        // it, three shows it. setAddress repeats the check so the button follows later changes to
        // the list.
        List<Address> list = Preference.getAddressList(getContext());
        if (list != null && list.size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }
        // The argument address replaces the empty default. getArguments() returns null unless
        // setArguments was called, as newInstance does.
        this.address = (Address) getArguments().getSerializable("Address");
        // The loader is given this fragment, whose onSuccess, onError and onErrorResponse handle
        // the outcome of its requests.
        weatherLoader = new WeatherDataLoader(this);
        return rootView;
    }

    /**
     * Switches the page to a new address, and a null address is ignored. Ad-slot addresses show
     * the ad layout with the two shared banners. Other addresses show the weather layout and start
     * a cached lookup keyed by "lat,lng". The load flag is kept for updateUI.
     */
    public void setAddress(final Address address, boolean load) {
        if (address != null) {
            this.address = address;
            this.loadFromNetwork = load;
            boolean isAds = this.address.isAdView();
            assert mainActivity != null;
            List<Address> list = Preference.getAddressList(getContext());
            if (list != null && list.size() > 3) {
                mainActivity.getAddLocationButton().setVisibility(View.GONE);
            } else {
                mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
            }
            // A current-location entry without a name gets the localised current-location label.
            // The toolbar title and the name stamped on saved entities then use that label.
            if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
            mainActivity.setToolbarTitle(this.address.getFormatted_address());
            // Ad-slot pages start no weather lookup at all.
            if (isAds) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdHelper.attachAdView(adsTwoLayout, WeatherStateHolder.dialogBanner);
                AdHelper.attachAdView(nativeAdLayout, WeatherStateHolder.pageBanner);
                adsScrollView.fullScroll(ScrollView.FOCUS_UP);
            } else {
                weatherLayout.setVisibility(View.VISIBLE);
                adsLayout.setVisibility(View.GONE);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                if (this.address != null && this.address.getGeometry() != null) {
                    // The key is latitude and longitude joined by a comma, e.g. 21.02 and 105.85
                    // give "21.02,105.85". fetchWeather and WeatherSaveTask build the same string,
                    // so reads and writes meet on one record.
                    String locationKey = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                    // Cancelling the earlier lookup stops its onPostExecute from running, so a
                    // slow read for the previous address can't draw over this one.
                    if (cachedTask != null) {
                        cachedTask.cancel(true);
                    }
                    cachedTask = new CachedWeatherTask(this.getContext(), locationKey);
                    // The String array becomes the varargs array of the raw execute call, which is
                    // why doInBackground can cast its Object[] back to String[]. The empty string
                    // itself is never read.
                    cachedTask.execute(new String[]{""});
                }
            }
        }
    }

    /**
     * Reattaches the shared banners to this page's containers. Ad-slot pages get both banners, and
     * weather pages get the dialog banner in the bottom slot.
     */
    public void updateAdLayout() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(nativeAdLayout, WeatherStateHolder.pageBanner);
            AdHelper.attachAdView(adsTwoLayout, WeatherStateHolder.dialogBanner);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(bottomAdLayout, WeatherStateHolder.dialogBanner);
        }
    }

    /**
     * Starts LocationWeatherTask for the current address. Nothing happens when the fragment has no
     * context or the address lacks a geometry or location. Any earlier location task is cancelled
     * first, and exceptions while starting the task are swallowed.
     */
    private void fetchWeather() {
        if (this.getContext() != null && address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lng = address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
            try {
                if (locationTask != null) {
                    locationTask.cancel(true);
                }
                String locationKey = lat + "," + lng;
                locationTask = new LocationWeatherTask(this.getContext(), locationKey, lng, lat);
                locationTask.execute(new String[]{""});
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Second-stage lookup run before any network request. It reads the stored entity again and
     * then shows it, requests fresh data, or reports that there is no network.
     */
    private class LocationWeatherTask extends AsyncTask {
        private double lng;
        private double lat;
        private Context context;
        private String locationKey;

        public LocationWeatherTask(Context context, String locationKey, double lng, double lat) {
            super();
            this.context = context;
            this.locationKey = locationKey;
            this.lng = lng;
            this.lat = lat;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCachedWeather((String[]) params);
        }

        @SuppressWarnings("unchecked") @Override
        protected void onPostExecute(Object weatherEntity) {
            onLocationWeatherLoaded((WeatherEntity) weatherEntity);
        }

        protected WeatherEntity loadCachedWeather(String... uri) {
            // Runs on a background thread. The database read uses the same "lat,lng" key as the
            // other tasks.
            return ApplicationModules.getInstance().getWeatherData(context, locationKey);
        }

        /**
         * There are three outcomes. Fresh stored data stops the spinner without a request.
         * Otherwise, with a connection, a progress dialog opens and the loader fetches by
         * coordinates. With neither, the default background and a no-network toast are shown.
         */
        protected void onLocationWeatherLoaded(WeatherEntity weatherEntity) {
            // Stored data younger than 15 minutes is shown without a new request
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Stored data is drawn only if no entity is on screen yet. Otherwise the screen
                // keeps what it has, and only the spinner and the loaded flag change.
                if (HomeFragment.this.weatherEntity == null) {
                    updateUI(weatherEntity);
                }
                refreshLayout.setRefreshing(false);
                mainActivity.setWeatherLoaded(true);
            } else if (UtilsLib.isNetworkConnect(context)) {
                WeatherUtils.showProgress(context, context.getString(R.string.alert_loading_data));
                // The loader takes latitude first, while this task's constructor takes longitude
                // before latitude.
                weatherLoader.fetchWeather(lat, lng, 0L);
            } else {
                mainActivity.updateBackground(R.drawable.bg1, isBackgroundImageHidden());
                refreshLayout.setRefreshing(false);
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            }
        }
    }

    /**
     * Parses the response of a successful request, stamps it with the address name and the
     * current time, saves it under its "lat,lng" key, then shows it.
     */
    private class WeatherSaveTask extends AsyncTask {
        /**
         * weather is written in doInBackground and read in onPostExecute. AsyncTask runs these two
         * in that order, so the UI thread sees the parsed entity.
         */
        private String response;
        private WeatherEntity weather = null;

        public WeatherSaveTask(String response) {
            super();
            this.response = response;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parse and the database write run off the UI thread, and views are touched only
            // in onWeatherSaved on the UI thread.
            return saveWeather((String[]) params);
        }

        @SuppressWarnings("unchecked") @Override
        protected void onPostExecute(Object bool) {
            onWeatherSaved((Boolean) bool);
        }

        /**
         * Parses the JSON. On success it stamps the address name and time, writes the entity to
         * the database and updates the home-screen widgets. It always returns true, so the result
         * that matters is the weather field, which stays null when parsing fails.
         */
        protected Boolean saveWeather(String... uri) {
            weather = JsonHelper.fromJson(response, WeatherEntity.class);
            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // This save time is what the 15- and 30-minute freshness checks compare against.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String keyDb = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // A storage failure is only logged, and the parsed entity is still shown.
                        ApplicationModules.getInstance().saveWeatherData(getContext(), keyDb, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(getContext());
            }
            return true;
        }

        /**
         * With a null entity the screen is left as it is. The spinner still stops, and the
         * activity is told that loading finished.
         */
        protected void onWeatherSaved(Boolean b) {
            if (weather != null) {
                updateUI(weather);
            }
            refreshLayout.setRefreshing(false);
            mainActivity.setWeatherLoaded(true);
        }
    }


    /**
     * First-stage lookup started by setAddress. It reads the stored entity, sets the background
     * from it at once, and then decides between showing it and fetching again.
     */
    private class CachedWeatherTask extends AsyncTask {
        private String cacheKey;
        private Context context;

        public CachedWeatherTask(Context context, String cacheKey) {
            super();
            this.context = context;
            this.cacheKey = cacheKey;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeatherFromDb((String[]) params);
        }

        @SuppressWarnings("unchecked") @Override
        protected void onPostExecute(Object weatherEntity) {
            onCachedWeatherLoaded((WeatherEntity) weatherEntity);
        }

        protected WeatherEntity loadWeatherFromDb(String... uri) {
            // Database read on a background thread, keyed by the "lat,lng" string.
            return ApplicationModules.getInstance().getWeatherData(getContext(), cacheKey);
        }

        protected void onCachedWeatherLoaded(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                // The background follows the stored icon even when the record is about to be
                // fetched again, so the page changes its look before any request completes.
                mainActivity.updateBackground(IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()), isBackgroundImageHidden());
                // Stored data older than 30 minutes is fetched again
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 30 * 60 * 1000) {
                    // A record older than 30 minutes goes to LocationWeatherTask, whose 15-minute
                    // test the same record then fails, so with a connection it leads to a request.
                    // A record 40 minutes old is fetched again; one 20 minutes old is shown here
                    // without a request.
                    fetchWeather();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                fetchWeather();
            }
        }
    }


    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        fetchWeather();
        // The activity's loaded flag is set at once, before the lookup finishes.
        mainActivity.setWeatherLoaded(true);
    }

    /**
     * Looks up every view field from rootView and wires the listeners. onCreateView calls it right
     * after inflating, and all later methods assume these fields are set.
     */
    public void bindViews() {
        locationClickLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onLocationClick();
            }
        });
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        currentlyDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        // Initial state: the weather page is shown and the weather-detail link is visible. The
        // current-summary detail link stays hidden until updateUI finds the summary truncated.
        weatherLayout.setVisibility(View.VISIBLE);
        currentlyDetailLayout.setVisibility(View.GONE);
        weatherDetailLayout.setVisibility(View.VISIBLE);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        currentlyDetailText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.red_strip);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScrollView = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        tempUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImage = (ImageView) rootView.findViewById(R.id.iv_moon_phases);
        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView moreHourLayout = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDayLayout = (TextView) rootView.findViewById(R.id.llMoreDay);
        // Both bottom ad containers start hidden.
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        moreHourLayout.setOnClickListener(this);
        moreDayLayout.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        currentlyDetailText.setOnClickListener(this);
        weatherDetailText.setOnClickListener(this);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        // Pull-to-refresh is enabled only while the weather scroll view sits at its very top, so a
        // downward drag elsewhere scrolls the page instead of refreshing.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0)
                refreshLayout.setEnabled(true);
            else
                refreshLayout.setEnabled(false);
        });
        // The share and rate icons hand off to StoreHelper with the host activity or context.
        shareIcon.setOnClickListener(v -> StoreHelper.shareApp(getActivity()));
        rateIcon.setOnClickListener(v -> StoreHelper.openAppPage(getContext()));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgress();
        refreshLayout.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherSaveTask != null) {
                weatherSaveTask.cancel(true);
                weatherSaveTask = null;
            }
            weatherSaveTask = new WeatherSaveTask(response);
            weatherSaveTask.execute(new String[]{""});
        }
        super.onSuccess(requestType, response, extra);
    }

    /**
     * Receives the hourly temperatures on the main thread and draws the chart. Subscription, error
     * and completion are ignored, so a failed build leaves the chart as it was.
     */
    public Observer<ArrayList<Integer>> hourlyTempObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> integers) {
                // Only the first 24 hours are drawn
                ArrayList<Integer> newList = new ArrayList<>();
                // Stops at index 24 or at the end of the list, so 48 values give 24 and 10 values
                // give 10.
                for (int index = 0; index < integers.size() && index != 24; index++) {
                    newList.add(integers.get(index));
                }
                updateHourlyChart(newList);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Builds one whole-degree temperature per hour of weatherEntity, read at subscription time. An
     * entity with no hours gives an empty list, which updateHourlyChart ignores. In Fahrenheit
     * mode values are only rounded, e.g. 71.6 gives 72. Otherwise they go through
     * fahrenheitToCelsius first.
     */
    public Observable<ArrayList<Integer>> hourlyTempObservable() {
        return Observable.create(
                new ObservableOnSubscribe<ArrayList<Integer>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList<Integer>> e) {
                        ArrayList<Integer> list = new ArrayList<>();
                        if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
                            for (DataHour hourData : weatherEntity.getHourly().getData()) {
                                @SuppressLint("DefaultLocale") int temp = (int) Math.round(hourData.getTemperature());
                                list.add(!isFahrenheit() ? (int) Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getTemperature())) : temp);
                            }
                        }
                        // Emits only while the subscriber is still attached.
                        if (!e.isDisposed()) {
                            e.onNext(list);
                            e.onComplete();
                        }
                    }
                }
        );
    }

    /**
     * Builds the list on the io scheduler and hands it to the chart on the Android main thread,
     * where view calls must run.
     */
    public void loadHourlyTemperatures() {
        hourlyTempObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hourlyTempObserver());
    }

    /**
     * Builds the daily temperature bar items and shows them in the daily chart
     */
    public void updateDailyChart() {
        // A day's bar value is its temperature span in the chosen unit. In Celsius mode both ends
        // are cut to whole degrees before the span is taken. For example, Fahrenheit max 86.7 and
        // min 68.2 give a span of 18 (18.5 cut) and an item (18, 68, 86).
        if (weatherEntity != null && weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> list = new ArrayList<>();

            int maxValue = 0;
            for (DataDay dailyData : weatherEntity.getDaily().getData()) {
                double rawMax = dailyData.getTemperatureMax();
                double rawMin = dailyData.getTemperatureMin();
                if (!isFahrenheit()) {
                    rawMax = (int) WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMax());
                    rawMin = (int) WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMin());
                }
                int value = (int) Math.abs(rawMax - rawMin);
                // Tracks the widest span across all days.
                maxValue = maxValue < value ? value : maxValue;
                list.add(new BarChartItem(value, (int) rawMin, (int) rawMax));
            }

            // Every bar shares the widest span as its progressMax: spans 18, 12 and 20 all get 20.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).progressMax = maxValue;
            }

            setupDailyChart(list);
        }
    }

    /**
     * Set up Daily chart view when have new data
     */
    public void setupDailyChart(ArrayList<BarChartItem> chartData) {
        // A new adapter and layout manager are built on each call, so the chart is rebuilt
        // whenever the data or units change.
        ChartAdapter adapter = new ChartAdapter(getContext(), chartData);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        dailyChartRecycler.setLayoutManager(linearLayoutManager);

        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());

        dailyChartRecycler.setAdapter(adapter);
        // On API 24+ the recycler gets at least 56 dp per day, so 7 days need 392 dp. The day
        // count comes from the dailyData field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rebuilds the day list adapter and the daily bar chart from dailyData and timezone. Errors in
     * either are logged and don't stop the right-to-left scroll step below.
     */
    public void setupDayList() {
        try {
            dayAdapter = new DailyForecastAdapter(this.getContext(), dailyData, timezone, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(linearLayoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dayAdapter);

            updateDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Uses the same 56 dp per day minimum as the daily chart.
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            @SuppressLint("CutPasteId") final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            // In a right-to-left layout, the 7-day scroller is moved to its right end 100 ms
            // later, giving the new adapter time to lay out.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Set up the hourly list and its temperature chart
     */
    public void setupHourList() {
        // Rebuilds the hour adapter with the current offset, unit and clock format, then starts
        // the asynchronous chart build. Unit and clock changes both come through here.
        try {
            hourAdapter = new HourlyAdapter(getContext(), hourlyData, utcOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(linearLayoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourAdapter);
            loadHourlyTemperatures();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Twelve-hour labels take 70 dp per hour and 24-hour labels 50 dp, so 24 hours
                // need 1680 or 1200 dp.
                if (is12HourFormat()) {
                    hourRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourRecycler.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            @SuppressLint("CutPasteId") final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            // Same delayed right-end scroll as the day list, applied to the 24-hour scroller.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Check whether the current layout direction is right-to-left
     */
    public boolean isRtl() {
        Configuration config = getContext().getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } else {
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Works on a sorted copy so the caller's order is kept. The maximum is the highest value plus
     * 2 and the minimum the lowest minus 5, so [21, 25, 18] gives max 27 and min 13. An empty list
     * leaves the axis unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> list, YAxis axis) {
        ArrayList<Integer> temp = new ArrayList<>(list);
        Collections.sort(temp);
        if (!temp.isEmpty()) {
            float max = temp.get(temp.size() - 1) + 2;
            float min = temp.get(0) - 5;
            axis.setAxisMaximum(max);
            axis.setAxisMinimum(min);
        }
    }

    /**
     * update hourly line chart view when data changed
     */
    public void updateHourlyChart(ArrayList<Integer> temps) {
        // Applies fixed styling on each call: no description, legend, grid, touch, drag or zoom,
        // and a hidden X axis. An empty list leaves the chart untouched.
        if (hourlyChart != null) {
            if (!temps.isEmpty()) {
                updateChartMargins();
                hourlyChart.getDescription().setEnabled(false);
                hourlyChart.setDragEnabled(false);
                hourlyChart.setScaleEnabled(false);
                hourlyChart.setPinchZoom(false);
                hourlyChart.setTouchEnabled(false);
                hourlyChart.setDrawGridBackground(false);
                hourlyChart.setDragDecelerationEnabled(false);
                // In right-to-left layouts the values are reversed, so the first hour sits on the
                // right, matching the mirrored hour list.
                if (isRtl()) {
                    ArrayList<Integer> tmpTemps = new ArrayList<>();
                    for (int i = temps.size() - 1; i >= 0; i--) {
                        tmpTemps.add(temps.get(i));
                    }
                    drawHourlyLine(tmpTemps);
                } else {
                    drawHourlyLine(temps);
                }

                hourlyChart.getLegend().setEnabled(false);

                XAxis xAxis = hourlyChart.getXAxis();
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
                xAxis.setAxisLineColor(Color.TRANSPARENT);
                hourlyChart.getXAxis().setEnabled(false);
            }
        }
    }

    /**
     * Update line data of chart
     */
    public void drawHourlyLine(ArrayList<Integer> temps) {

        // The left axis carries the value range but is hidden, and the right axis is simply
        // hidden.
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setChartAxisRange(temps, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        // An existing data set is refilled in place and both the data and the chart are notified,
        // keeping the styling from the first draw. Otherwise a new styled set is made. Each
        // point's x is its index, so hour 0 sits at x = 0.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {

            ArrayList<Entry> lineValues = new ArrayList<>();
            for (int time = 0; time < temps.size(); time++) {
                lineValues.add(new Entry(time, temps.get(time), null));
            }

            LineDataSet set1 = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set1.setValues(lineValues);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            ArrayList<Entry> lineValues = new ArrayList<>();
            for (int time = 0; time < temps.size(); time++) {
                lineValues.add(new Entry(time, temps.get(time), null));
            }

            // First-draw styling: a filled line without circles and value labels formatted by
            // RoundedValueFormatter. From API 18 the fill is a fade drawable; below that it is
            // plain white.
            LineDataSet set1 = new LineDataSet(lineValues, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new RoundedValueFormatter(getContext()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }

        hourlyChart.invalidate();
    }

    /**
     * update chart margin
     */
    public void updateChartMargins() {
        // Chart margins follow the hour item width: 16 dp per side with 12-hour labels, 7 dp with
        // 24-hour labels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Shows an entity on every view. Nothing happens when getContext() returns null. With loadFromNetwork
     * set, the entity is also stored under KEY_ADD_DATABASE_WEATHER.
     */
    @SuppressLint("DefaultLocale") private void updateUI(WeatherEntity weather) {
        // The steps must run in order. Fields are filled first (entity, offset, current, hourly,
        // daily, today), then the texts, then the lists and charts that read those fields.
        if (getContext() != null) {
            if (loadFromNetwork) {
                PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
            }
            if (weather != null) {
                DebugLog.loge("updateUI");
                this.weatherEntity = weather;

                try {
                    // The offset text is in hours, e.g. "-4" gives -4 × 60 × 60 × 1000 =
                    // -14,400,000 ms. Text that isn't a number keeps the earlier value.
                    utcOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException e) {
                }

                // Both scroll views return to the top for the new data.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                adsScrollView.fullScroll(ScrollView.FOCUS_UP);

                currently = weather.getCurrently();


                // With the flag set, the offset is replaced by the device's own current offset
                // (standard time plus daylight saving when in effect) and stored under
                // KEY_HOME_ADDRESS_OFFSET. A raw +1 h with a 1 h saving gives 3,600,000 +
                // 3,600,000 = 7,200,000 ms.
                if (loadFromNetwork) {
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    utcOffset = (utcOffset != offset) ? offset : utcOffset;
                    PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", utcOffset,
                            getContext());
                }

                // The icon comes from the current icon code, except that a summary containing
                // "Humid" forces the humidity image. The same resource is reused later for the
                // precipitation-type icon.
                int resId = WeatherUtils.getWeatherIcon(currently.getIcon());

                if (currently.getSummary().contains("Humid")) {
                    resId = R.drawable.humidity;
                }

                timezone = weather.getTimezone();
                // Entity times are in seconds and are multiplied by 1000L into milliseconds before
                // formatting with the location offset. The date reads as a short weekday followed
                // by the date.
                dateText.setText(DateHelper.formatWithLocale(currently.getTime() * 1000L, utcOffset, "EEE", this.getContext())
                        + " " + DateHelper.formatDateWithOffset(this.getContext(), currently.getTime() * 1000L, utcOffset));
                hourText.setText(DateHelper.formatWithOffset(currently.getTime() * 1000L, utcOffset, "HH:mm"));
                summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), this.getContext()));

                hourlyData = weather.getHourly().getData();

                // Lists longer than 24 keep indices 0 to 23 in a new list, and shorter lists are
                // used as they are.
                if (hourlyData != null && hourlyData.size() > 24) {
                    ArrayList<DataHour> hourlyList = new ArrayList<>();
                    for (int x = 0; x <= 23; x++) {
                        hourlyList.add(hourlyData.get(x));
                    }
                    hourlyData = hourlyList;
                }

                dailyData = weather.getDaily().getData();
                // The daily list must hold at least one day, because index 0 is read as today
                // without a check.
                today = dailyData.get(0);

                // Today's sunrise and sunset use "HH:mm" or "hh:mm a" to match the clock setting.
                if (!is12HourFormat()) {
                    sunriseText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "HH:mm"));
                    sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "HH:mm"));
                } else {
                    sunriseText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "hh:mm a"));
                    sunsetText.setText(DateHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "hh:mm a"));
                }

                updateTimeText();

                // Entity temperatures are treated as Fahrenheit. They are shown rounded as they
                // are in Fahrenheit mode (71.6 shows 72 with unit F) and converted with
                // fahrenheitToCelsius otherwise.
                if (isFahrenheit()) {
                    temperatureText.setText("" + (Math.round(currently.getTemperature())));
                    minTempText.setText("" + (Math.round(today.getTemperatureMin())));
                    maxTempText.setText("" + (Math.round(today.getTemperatureMax())));
                    tempUnitText.setText("F");
                } else {
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10)
                            & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                        temperatureText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    else
                        temperatureText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    minTempText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    maxTempText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                    tempUnitText.setText("C");
                }

                weatherIcon.setImageResource(resId);
                // Cloud cover and humidity arrive as fractions, so 0.63 shows as 63%.
                cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
                humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");

                // The moon phase is a numeric string, parsed to a double for both the name and the
                // icon.
                moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(
                        weather.getDaily().getData().get(0).getMoonPhase()), this.getContext()));
                moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(
                        weather.getDaily().getData().get(0).getMoonPhase())));
                // The UV text is the index cut to a whole number, followed by its level in
                // parentheses, so 5.7 gives "5 (level)".
                StringBuilder uvIndexBuilder = new StringBuilder();
                uvIndexBuilder.append((int) currently.getUvIndex()).append(" ");
                uvIndexBuilder.append("(").append(WeatherUtils.getUvIndexLevel(this.getContext(), currently.getUvIndex())).append(")");
                uvIndexText.setText(uvIndexBuilder.toString());

                StringBuilder precipProbabilityTextBuilder = new StringBuilder();

                // Builds "(type) N%", where N is the probability as a whole percent, e.g. "0.5"
                // gives 50. Null counts as "0", and non-numeric text gives 0. Without a
                // precipitation type that part is left out, and trimming removes the leading
                // space. Two views get the same text.
                if (!WeatherUtils.isNoPrecipType(this.getContext(), currently.getPrecipType())) {
                    precipProbabilityTextBuilder.append("(").append(WeatherUtils.getPrecipTypeLabel(this.getContext(),
                            currently.getPrecipType())).append(")");
                }
                try {
                    int precipProbInt = (int) (Float.parseFloat((currently.getPrecipProbability()
                            == null ? "0"
                            : currently.getPrecipProbability())) * 100);
                    precipProbabilityTextBuilder.append(" ").append(precipProbInt);
                } catch (NumberFormatException e) {
                    precipProbabilityTextBuilder.append(" 0");
                }
                precipProbabilityTextBuilder.append("%");
                chanceOfRainText.setText(precipProbabilityTextBuilder.toString().trim());
                rainProbabilityText.setText(precipProbabilityTextBuilder.toString().trim());

                // Prints up to six decimals with trailing zeros dropped, so 0.25 prints "0.25" and
                // 2.0 prints "2".
                DecimalFormat numberFormat = new DecimalFormat("#0.######");

                if (isFahrenheit()) {
                    dewPointText.setText("" + Math.round(currently.getDewPoint()));
                    apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
                } else {
                    dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
                    apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
                }
                updateWindText();
                // The wind view gets the direction name for the bearing.
                this.windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), this.getContext()));

                // Precipitation intensity is converted to millimetres when the saved unit is mm,
                // the default. Otherwise it is shown unconverted with the inch label.
                if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString())
                        .equals(Precipitation.mm.toString())) {
                    precipitationText.setText(String.valueOf(numberFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " "
                            + getContext().getString(R.string.unit_mm)));
                } else {
                    precipitationText.setText(numberFormat.format(currently.getPrecipIntensity()) + " "
                            + getContext().getString(R.string.unit_in));
                }

                // The pressure unit comes from the saved string, default mbar. mmHg and inHg are
                // converted and rounded; hPa, and any other value as mbar, show the stored
                // pressure rounded with their own label.
                if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.mmHg.toString())) {
                    pressureText
                            .setText(String.valueOf(
                                    Math.round(WeatherUtils.toMmHg(currently.getPressure()))) + " "
                                    + getContext().getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(getContext(),
                        "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    pressureText
                            .setText(String.valueOf(
                                    Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " "
                                    + getContext().getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                        Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    pressureText.setText(String.valueOf(
                            Math.round(currently.getPressure())) + " "
                            + getContext().getString(R.string.unit_hPa));
                } else {
                    pressureText.setText(String.valueOf(
                            Math.round(currently.getPressure())) + " "
                            + getContext().getString(R.string.unit_mbar));
                }

                // Rebuilds the lists and charts from the fields filled above.
                setupHourList();
                setupDayList();
                precipTypeIcon.setImageResource(resId);

                mainActivity.updateBackground(IconResolver.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());
                scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                    if (scrollView.getScrollY() == 0)
                        refreshLayout.setEnabled(true);
                    else
                        refreshLayout.setEnabled(false);
                });
                // Truncation can only be measured after layout, so the check is posted. The
                // current-summary detail link appears only when the summary doesn't fit.
                summaryText.post(() -> {
                    boolean isOverflowing = WeatherUtils.isTextTruncated(summaryText);
                    if (isOverflowing) {
                        currentlyDetailLayout.setVisibility(View.VISIBLE);
                    } else {
                        currentlyDetailLayout.setVisibility(View.GONE);
                    }
                });
                scrollHourToNow();


            }
        }
    }

    /**
     * Posted through a Handler so it runs after the new adapter is in place. When
     * WeatherUtils.shouldScrollToEnd returns true, the hour list jumps to its last item. Failures
     * are logged.
     */
    private void scrollHourToNow() {
        new Handler().post(() -> {
            if (WeatherUtils.shouldScrollToEnd(getContext())) {
                try {
                    hourRecycler.scrollToPosition(hourRecycler.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }

    /**
     * Builds the wind speed with its unit label from the saved WIND_SPEED_UNIT, default km/h.
     * km/h, m/s, knot and ft/s values are converted and rounded; any other value shows the raw
     * speed rounded with the mile label.
     */
    @SuppressLint("DefaultLocale") private void updateWindText() {
        if (currently != null) {
            StringBuilder stringBuilder = new StringBuilder();

            if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Kmh.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_km));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Ms.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_ms));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Knot.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.toKnot(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_knot));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Fts.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_fts));
            } else {
                stringBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_mi));
            }

            rainProbabilityText.setText(stringBuilder.toString());
        }
    }

    @Override
    public void refreshUnitTexts() {
        super.refreshUnitTexts();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            tempUnitText.setText("F");
            dewPointText.setText("" + (Math.round(currently.getDewPoint())));
        } else {
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius((today.getTemperatureMax()))));
            tempUnitText.setText("C");
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10)
                    & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0))
                temperatureText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            else
                temperatureText.setText("" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));

        }

        setupHourList();
        setupDayList();
    }

    @SuppressLint("DefaultLocale") @Override
    public void refreshPrecipitationText() {
        super.refreshPrecipitationText();
        DecimalFormat numberFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString())
                .equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(numberFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity()))
                    + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(numberFormat.format(currently.getPrecipIntensity())
                    + " " + getContext().getString(R.string.unit_in));
        }
    }

    @SuppressLint("DefaultLocale") @Override
    public void refreshPressureText() {
        super.refreshPressureText();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString())
                .equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString())
                .equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString())
                .equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        if (this.currently != null) {
            mainActivity.updateBackground(IconResolver.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());
        } else mainActivity.updateBackground(R.drawable.bg1, isBackgroundImageHidden());
    }

    @Override
    public void refreshWindText() {
        super.refreshWindText();
        // Rebuilds the wind text with the newly saved unit.
        updateWindText();
    }

    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "HH:mm"));
                sunsetText.setText(DateHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "hh:mm a"));
                sunsetText.setText(DateHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "hh:mm a"));
            }
            updateTimeText();
            setupHourList();
        }
    }

    @Override
    public void refreshDate() {
        super.refreshDate();
        // This date comes from DateHelper's current-day format at the location offset, not from
        // the entity's time as in updateUI.
        dateText.setText(DateHelper.formatDayAndDate(this.getContext(), utcOffset));
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.hideProgress();
        refreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherLoader.setRequesting(false);
            mainActivity.setWeatherLoaded(true);
            if (errorCode != -101) {
                mainActivity.updateBackground(R.drawable.bg1, isBackgroundImageHidden());
            }
            refreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(requestType, errorCode, message);
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.updateBackground(R.drawable.bg1, isBackgroundImageHidden());
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_detail_currently: {
                if (detailDialog == null)
                    detailDialog = new DetailsDialogFragment();
                detailDialog.showCurrentlyDialog(getContext(), currently, utcOffset, today);
            }
            break;
            case R.id.tv_detail_weather_detail: {
                if (detailDialog == null)
                    detailDialog = new DetailsDialogFragment();
                detailDialog.showWeatherDetailDialog(getContext(), weatherEntity, currently, utcOffset);
            }
            break;
            case R.id.llMoreHour: {
                // Both "more" links need a non-empty hourly list before they open anything.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyDayFragment = new HourlyDayFragment();
                    Bundle bundle = new Bundle();
                    // The hourly list passed on holds at most the 24 hours kept by updateUI.
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", utcOffset);
                    bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                    mainActivity.hourlyDayFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.addFragment(mainActivity.hourlyDayFragment, true);
                }
            }
            break;
            case R.id.llMoreDay: {
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", utcOffset);
                    bundle.putString("KEY_ADDRESS_NAME",
                            this.address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.addFragment(mainActivity.dailyFragment, true);
                }
            }
            break;

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onToggled(final View view, boolean isOn) {

    }

    @Override
    public void onItemChecked(View view, int position, boolean checked) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String addressName = this.address.getFormatted_address();
                        double lat = this.address.getGeometry().getLocation().getLat();
                        double lng = this.address.getGeometry().getLocation().getLng();
                        long time = this.weatherEntity.getDaily().getData().get(position).getTime();

                        mainActivity.hourlyFragment = HourlyFragment.newInstance(addressName, timezone, lat, lng, time);
                        if (address.isCurrentAddress) {
                            mainActivity.hourlyFragment.setReload(true);
                        }
                        mainActivity.hourlyFragment.setDayData(this.weatherEntity.getDaily().getData().get(position));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.addFragment(mainActivity.hourlyFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateTimeText() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(DateHelper.formatCurrentTime(utcOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateHelper.formatCurrentTime(utcOffset, "hh:mm"));
                hourTypeText.setText(DateHelper.formatCurrentTime(utcOffset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
