/*
 * Gives the weather screens a common base: empty network, location, refresh, unit, clock and
 * background callbacks that subclasses override as needed, plus preference readers for unit, hour
 * format and background image. onCreate wraps the fragment in a FragmentHolder and subscribes it
 * to six shared formatters in WeatherStateHolder, and onDestroy unsubscribes it from the same six.
 * Preference reads go through the overridden getContext(), so every subclass reads settings
 * through the BaseActivity singleton.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.BaseActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationCallback;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.background.BackgroundListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.clock.ClockListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.location.LocationListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.refresh.RefreshListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.unit.UnitListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.events.update.UpdateListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.FragmentHolder;

public class BaseWeatherFragment extends Fragment
        implements Response.ErrorListener,
        LocationCallback,
        RefreshListener,
        UpdateListener,
        UnitListener,
        LocationListener,
        ClockListener,
        BackgroundListener {

    /**
     * Resolved when the fragment object is constructed, not when it attaches, so it holds whatever
     * MainActivity.getInstance() returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    /**
     * Built in onCreate around this fragment; it is not read anywhere in this class.
     */
    private FragmentHolder fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fragmentHolder = new FragmentHolder(this);
        // Subscribe to the shared weather state changes
        WeatherStateHolder.hourFormatter.addListener(this);
        WeatherStateHolder.cardFormatter.addListener(this);
        WeatherStateHolder.dayFormatter.addListener(this);
        WeatherStateHolder.detailFormatter.addListener(this);
        WeatherStateHolder.summaryFormatter.addListener(this);
        WeatherStateHolder.chartFormatter.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the fragment from the same six formatters onCreate added it to, before
        // super.onDestroy(), so each subscription has a matching removal.
        WeatherStateHolder.hourFormatter.removeListener(this);
        WeatherStateHolder.cardFormatter.removeListener(this);
        WeatherStateHolder.dayFormatter.removeListener(this);
        WeatherStateHolder.detailFormatter.removeListener(this);
        WeatherStateHolder.summaryFormatter.removeListener(this);
        WeatherStateHolder.chartFormatter.removeListener(this);
        super.onDestroy();
    }

    /**
     * The network and event hooks below are no-ops by default; a subclass overrides only those it
     * reacts to and can still call super safely.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String address) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public Context getContext() {
        // Every getContext() call in these fragments resolves to the BaseActivity singleton. The subclasses
        // cast it to AppCompatActivity, so that instance must be one.
        return BaseActivity.getInstance();
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onWeatherUpdated() {

    }

    @Override
    public void onLocationChanged() {

    }



    @Override
    public void onClockChanged() {

    }


    @Override
    public void onBackgroundChanged() {

    }

    @Override
    public void onSettingsChanged() {

    }

    /**
     * Refresh hooks with empty defaults; nothing in this class calls them.
     */
    public void refreshUnitTexts() {
    }

    public void refreshPrecipitationText() {
    }

    public void refreshPressureText() {
    }

    public void refreshWindText() {
    }

    public void refreshSunTimes() {
    }

    public void refreshDate() {
    }

    public void refreshBackground() {
    }

    public void updateTimeText() {
    }

    /**
     * The setting is stored as a string, and Boolean.parseBoolean returns true only for "true" in
     * any letter case, so a missing or other value means 24-hour format.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Unlike the other two flags, this one is read directly as a boolean rather than parsed from a
     * string.
     */
    public boolean isBackgroundImageHidden() {
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    /**
     * True only when the stored string is "true" in any letter case; anything else, including no
     * value, means Celsius.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * Prefixing "" makes a null message print as "null" instead of passing null to Toast; the
     * toast uses the MainActivity instance rather than getContext().
     */
    public void showToast(String message) {
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }
}
