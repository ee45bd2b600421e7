/*
 * Shows a list of daily forecasts that the caller passes in through the fragment arguments, with
 * no loading of its own. onCreateView inflates the layout, bumps the shared counter and runs
 * initViews, which installs the toolbar as action bar, attaches the banner, reads the days,
 * offset, time zone and address, copies the days into items and binds a WeatherDetailsAdapter.
 * Changing the temperature unit or time format rebuilds the adapter, because both are passed to
 * its constructor.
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

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.WeatherDetailsAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataDay;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;

import java.util.ArrayList;

public class DailyFragment extends BaseWeatherFragment {

    /**
     * Backing list for the adapter, passed as its second list; the first list is null for this
     * screen.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();

    private TextView addressText;
    private ListView listView;

    private View rootView;

    private LinearLayout bannerBottom;

    private WeatherDetailsAdapter adapter;

    private Toolbar toolbar;
    private String addressName;
    /**
     * From KEY_OFFSET; Bundle.getInt yields 0 when the key is absent.
     */
    private int offset = 0;
    private String timeZone;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Shared static counter in WeatherStateHolder, raised each time this view is created.
        WeatherStateHolder.counter++;

        initViews();

        return rootView;
    }

    /**
     * Copies the day list into items, which is what the adapter displays.
     */
    private void updateDayList() {
        // Clearing first keeps repeated calls from duplicating days; days must be non-null here,
        // so the arguments need KEY_DAY.
        items.clear();
        items.addAll(days);
        if (BuildFlags.releaseMode) {
        }
    }

    private void initViews() {

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);

        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setHomeButtonEnabled(true);

        updateBanner();

        // Requires arguments set by the caller; the unchecked cast assumes KEY_DAY holds an
        // ArrayList of DataDay.
        Bundle bundle = getArguments();
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);

        updateDayList();

        // The unit and hour format are read once here, so a later preference change only shows up
        // after the adapter is rebuilt in the callbacks below.
        adapter = new WeatherDetailsAdapter(getActivity(), null, items, timeZone, offset, WeatherStateHolder.dayFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        // With no days, the list is hidden and MainActivity switches to the search-location
        // background, still honouring the hide-image preference.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.updateBackground(R.drawable.bg_search_location, isBackgroundImageHidden());
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

    }

    public void updateBanner() {
        AdHelper.attachAdView(bannerBottom, WeatherStateHolder.dialogBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A fresh adapter is built instead of calling notify alone, because the unit and format
        // are fixed when the adapter is constructed.
        adapter = new WeatherDetailsAdapter(this.getActivity(), null, items, timeZone, offset, WeatherStateHolder.dayFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherDetailsAdapter(this.getActivity(), null, items, timeZone, offset, WeatherStateHolder.dayFragmentTag, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
