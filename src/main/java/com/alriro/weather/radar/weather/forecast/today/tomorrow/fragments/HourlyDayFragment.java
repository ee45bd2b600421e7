/*
 * Shows the hourly forecast for one day from data the caller passes in through the arguments, with
 * no network or cache access. initViews reads KEY_HOURLY into items and KEY_DAY into days, then
 * binds a WeatherDetailsAdapter with both lists and the first day's moon phase. Changes to unit,
 * time format or settings each rebuild the adapter with the current preferences.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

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
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;

import java.util.ArrayList;

public class HourlyDayFragment extends BaseWeatherFragment {

    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Kept as Object so it can go straight into the adapter; the first element is cast to DataDay
     * to get the moon phase.
     */
    private ArrayList<Object> days = new ArrayList<>();
    private ArrayList<DataHour> hourlyList = new ArrayList<>();

    private TextView addressText;
    private TextView timeText;
    private ListView listView;

    private View rootView;

    private LinearLayout bannerBottom;

    private WeatherDetailsAdapter adapter;

    private Toolbar toolbar;
    private String addressName;
    private int offset = 0;
    private String timeZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Same shared counter the daily screen raises on each view creation.
        WeatherStateHolder.counter++;
        initViews();

        return rootView;
    }

    private void updateHourlyList() {
        // If KEY_HOURLY is missing, hourlyList is null and items keeps its current contents, which
        // are empty on the first pass.
        if (hourlyList != null) {
            items.clear();
            items.addAll(hourlyList);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);

        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setHomeButtonEnabled(true);

        updateBanner();

        Bundle bundle = getArguments();
        hourlyList = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        days = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");

        updateHourlyList();

        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);
        // The title is just the fixed hourly label, without a date.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));

        // Here the hourly rows are the first list and the days are the second.
        adapter = new WeatherDetailsAdapter(this.getActivity(), items, days, timeZone, offset, WeatherStateHolder.hourFragmentTag, isFahrenheit(), is12HourFormat());
        // Needs at least one day whose first entry is a DataDay; an empty list would throw
        // IndexOutOfBoundsException here, before the adapter is attached.
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The empty check runs after the adapter is attached, so an empty list is bound, then
        // hidden, and the search-location background is shown.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.updateBackground(R.drawable.bg_search_location, isBackgroundImageHidden());
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void updateBanner() {
        AdHelper.attachAdView(bannerBottom, WeatherStateHolder.dialogBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Rebuilds the adapter because the unit is a constructor argument; setMoonPhase is not
        // called on this new adapter.
        adapter = new WeatherDetailsAdapter(this.getActivity(), items, days, timeZone, offset, WeatherStateHolder.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherDetailsAdapter(this.getActivity(), items, days, timeZone, offset, WeatherStateHolder.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike the daily screen, a general settings change also rebuilds the adapter, picking up
     * both the unit and the hour format.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        adapter = new WeatherDetailsAdapter(this.getActivity(), items, days, timeZone, offset, WeatherStateHolder.hourFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
