/*
 * Fetches and shows the hourly forecast for one coordinate and time. newInstance packs the
 * address, time zone, coordinates and time into arguments, and onCreate unpacks them and creates a
 * WeatherDataLoader that reports back to this fragment. onCreateView builds the views only when an
 * address was supplied, then loadWeather either shows cached data from ApplicationModules or
 * starts a network request. onSuccess parses the JSON, passes it to showWeather and caches it.
 * showWeather turns the hour offset into milliseconds, fixes the title once and binds the adapter.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.WeatherDetailsAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends BaseWeatherFragment {

    /**
     * Created only in onCreate when the arguments carry an address_name; the network branch of
     * loadWeather depends on it.
     */
    private WeatherDataLoader hourlyRequester;

    private ArrayList<Object> hourlyList = new ArrayList<>();

    private TextView addressText;
    private TextView timeText;
    private ListView listView;

    private View rootView;

    private LinearLayout bannerBottom;
    private LinearLayout bannerEmpty;

    private View progressBar;

    private WeatherDetailsAdapter adapter;

    private Toolbar toolbar;
    /**
     * Stays 0 until showWeather parses the response offset, so the first title in initViews uses
     * no offset.
     */
    private int offsetMillis = 0;

    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    /**
     * Multiplied by 1000 before formatting, so it is treated as a timestamp in seconds.
     */
    private long time;

    private boolean reload = false;
    /**
     * Stays true until data is shown or a response arrives; updateBanners uses it so the
     * empty-state banner appears only after a load produced no hours.
     */
    private boolean needsLoad = true;
    /**
     * Ensures the title is replaced only once with the offset-aware date.
     */
    private boolean timeLabelSet = false;

    /**
     * The keys here must match those onCreate reads; the presence of address_name decides whether
     * the fragment builds any UI.
     */
    public static HourlyFragment newInstance(String addressName, String timeZone, double lat, double lng, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lng);
        args.putLong("time", time);

        HourlyFragment fragment = new HourlyFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments or address_name, every field stays null or 0 and no loader exists, and
        // onCreateView then falls back to super.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            hourlyRequester = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no address, the support Fragment's default onCreateView returns null, so this
        // fragment has no view.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);

            initViews();
            // initViews must run first, because loadWeather and showWeather use progressBar,
            // timeText and listView.
            loadWeather();

            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);

        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);


        updateBanners();

        // The spinner stays visible until a cache hit, an offline check, a response or an error
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // First title, using offsetMillis 0 and the app's date format; showWeather replaces it
        // with the offset-aware style.
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " +
                DateHelper.formatWithOffset(time * 1000, offsetMillis, WeatherUtils.getDateFormat(getContext())));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void setDayData(DataDay dayData) {
        // Must be set before showWeather runs for the moon phase to reach the adapter; otherwise
        // the adapter gets none.
        this.dayData = dayData;
    }

    private DataDay dayData;

    public void loadWeather() {
        // Double-to-string joining, for example 51.5 and -0.12 give "51.5,-0.12"; onSuccess builds
        // the same string for saving.
        String cityCoord = latitude + "," + longitude;
        WeatherEntity weatherHourly = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), cityCoord, time);

        // Order of checks: cache first, then the connectivity check, then the network request, so
        // cached data shows even when offline.
        if (weatherHourly != null) {
            needsLoad = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherHourly);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            // Offline with no cache: a toast appears, the spinner is hidden and needsLoad stays
            // true, so the empty banner is not attached.
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else {
            // The result comes back through onSuccess or onError on this fragment, which the
            // loader was built with.
            hourlyRequester.requestWeatherHourly(latitude, longitude, time);
        }
    }

    public void updateBanners() {
        AdHelper.attachAdView(bannerBottom, WeatherStateHolder.dialogBanner);
        // The bottom banner is always attached; the empty-state banner only once loading has
        // finished and hourlyList is still empty.
        if (!needsLoad && hourlyList.isEmpty()) {
            AdHelper.attachAdView(bannerEmpty, WeatherStateHolder.dialogBanner);
        }
    }

    private void setHourlyList(List<DataHour> data) {
        // A null list leaves the previous rows in place instead of clearing them.
        if (data != null) {
            hourlyList.clear();
            hourlyList.addAll(data);
        }
    }

    public void showWeather(WeatherEntity weatherData) {
        // Marked as loaded even for a null entity, which then leaves the screen untouched.
        needsLoad = false;
        if (weatherData != null) {
            // An offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms; a non-numeric offset is
            // ignored and the previous offsetMillis (0 at first) stays.
            try {
                // Offset is given in hours; convert it to milliseconds
                offsetMillis = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {}

            if (!timeLabelSet) {
                // Only now is the real offset known, so the date is reformatted in that zone's
                // style.
                timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateHelper.formatStyleWithOffset(time * 1000, offsetMillis, getContext()));
                timeLabelSet = true;
            }

            // Assumes the entity has an hourly block; the time zone from the response replaces the
            // one from the arguments.
            setHourlyList(weatherData.getHourly().getData());
            timeZone = weatherData.getTimezone();
            // This screen passes the hourly rows first and no day list, unlike the screen that
            // receives its data ready-made.
            adapter = new WeatherDetailsAdapter(this.getActivity(), hourlyList, null, weatherData.getTimezone(), offsetMillis, WeatherStateHolder.hourFragmentTag, isFahrenheit(), is12HourFormat());


            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Because needsLoad is already false, this updateBanners call attaches the empty-state
            // banner.
            if (hourlyList.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.updateBackground(R.drawable.bg_search_location, isBackgroundImageHidden());
                updateBanners();
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String address) {
        super.onSuccess(requestType, response, address);
        // The spinner is hidden and needsLoad cleared for any request type, before the type is
        // checked.
        progressBar.setVisibility(View.GONE);
        needsLoad = false;
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Resets the loader's requesting flag before parsing the response.
            hourlyRequester.setRequesting(false);
            WeatherEntity weatherData = JsonHelper.fromJson(response, WeatherEntity.class);

            if (weatherData != null) {
                try {
                    // Only parsed data with a currently block is shown and cached; anything else
                    // is dropped silently.
                    if (weatherData.getCurrently() != null) {
                        showWeather(weatherData);

                        String cityCoord = latitude + "," + longitude;

                        if (reload) {
                        }

                        // Saved after it is shown, under the same coordinate string that
                        // loadWeather looks up, plus the address from the response.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), cityCoord, address, weatherData);
                    }

                } catch (Exception e) {
                    // Any exception while showing or saving is only logged, leaving the screen as
                    // it was.
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // On error the spinner is hidden but needsLoad stays true, so no empty-state banner
        // appears.
        super.onError(requestType, errorCode, message);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the flag that onSuccess checks after showing the data.
     */
    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
