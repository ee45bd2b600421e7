/*
 * Shows the first-run settings screen and saves the chosen units, formats, lock screen and
 * notification options. onCreate hands off to MainActivity when settings were already remembered.
 * Otherwise it wires toggles that write into an in-memory Settings object, presets the time and
 * date formats from the system, and starts an IP location lookup whose onSuccess presets units by
 * country. Toggle choices are persisted only when Done is tapped; Done writes every value to
 * preferences, schedules or cancels alarms, refreshes the shared formatters and finishes. The wind
 * speed dialog and the country preset write their wind and precipitation units to preferences at
 * once.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.activities;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.PermissionHelper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.MainActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.LocationLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AlarmHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AppOpsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.CountryUnits;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateFormats;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.LocationNetwork;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Precipitation;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Settings;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.WeatherNewsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private ToggleButton temperatureToggle, timeFormatToggle, lockToggle;
    private View windSpeedRow;
    private TextView windSpeedText;
    /**
     * Checked in onCreate to decide whether the notification toggles are clickable, and again on
     * Done to decide whether alarms are changed.
     */
    private AppOpsHelper settingsHelper;
    /**
     * Collects toggle and preset choices in memory; nothing in it is stored until Done saves it
     * whole under KEY_SETTINGS and again as separate keys.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Any exception from the news helper is printed and swallowed, so setup of the screen
     * continues.
     */
    private void startWeatherNewsService() {
        try {
            if (WeatherNewsHelper.isWeatherNewsEnabled(SettingActivity.this)) {
                WeatherNewsHelper.startScreenService(SettingActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));
        // The flag defaults to true, so this block runs until the flag has been cleared once; it
        // marks the news as shown today and then stores false.
        if (preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getContext(), true)) {
            WeatherNewsHelper.markShownToday(getContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getContext());
        }
        startWeatherNewsService();
        // When settings were already saved, skipIfRemembered has started MainActivity and finished
        // this screen, so none of the views below are wired.
        if (skipIfRemembered()) return;
        TextView tvDone = findViewById(R.id.tvDone);
        settingsHelper = new AppOpsHelper(getContext());
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);
        ToggleButton notifiToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton notifiSecondToggle = findViewById(R.id.tg_notifi_second_settings);
        // Both detectors run before any toggle listener is attached, so setChecked here fires no
        // listener; detectTimeFormat therefore has to set the Settings field directly as well.
        detectTimeFormat();
        detectDateFormat();
        // The stored unit name is turned back into a WindSpeed with valueOf; with nothing stored,
        // Kmh is used.
        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.valueOf(SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isTemperatureFahrenheit) {
                settings.isTemperatureF = isTemperatureFahrenheit;
            }
        });
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isTimeFormat12) {
                settings.isTimeFormat12 = isTimeFormat12;
            }
        });
        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isLockScreen) {
                // Turning lock screen on without location permission asks for it. onRequestPermissionsResult
                // turns the toggle back off if the request comes back without it.
                if (isLockScreen && !PermissionHelper.getInstance().hasLocationPermission(SettingActivity.this)) {
                    WeatherUtils.requestLocationPermission(SettingActivity.this);
                }
                settings.isLockScreen = isLockScreen;
            }
        });
        notifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isDailyNotification) {
                settings.isDailyNotification = isDailyNotification;
            }
        });
        notifiSecondToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOngoingNotification) {
                settings.isOngoingNotification = isOngoingNotification;
            }
        });
        // Without notifications enabled, neither notification toggle can be clicked, so their
        // Settings fields keep the values Settings starts with.
        if (settingsHelper.isNotificationEnabled()) {
            notifiToggle.setClickable(true);
            notifiSecondToggle.setClickable(true);
        } else {
            notifiToggle.setClickable(false);
            notifiSecondToggle.setClickable(false);
        }
        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });
        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // Storing the string true under KEY_REMEMBER makes skipIfRemembered send later
                // launches straight to MainActivity.
                preferenceHelper.saveStringSPR("KEY_REMEMBER", String.valueOf(true), BaseActivity.getInstance());
                //save settings
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // Time format, temperature and daily notification are stored as the strings true
                // or false, while lock screen and ongoing notification use boolean entries;
                // anything reading these keys must use the matching type.
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getInstance());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getInstance());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // Alarms change only when notifications are enabled; otherwise a toast asks the
                // user to enable them, and nothing is scheduled or cancelled. The ongoing
                // notification block below makes the same check.
                if (settingsHelper.isNotificationEnabled()) {
                    if (settings.isDailyNotification) {
                        AlarmHelper.scheduleWeatherAlarms(getContext());
                    } else {
                        AlarmHelper.cancelDailyAlarms(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (settingsHelper.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        AlarmHelper.startNotificationService(getContext());
                    } else {
                        AlarmHelper.cancelNotification(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // These refreshes come after every preference write above, so each formatter is
                // refreshed once the new values are stored.
                WeatherStateHolder.cardFormatter.refresh();
                WeatherStateHolder.chartFormatter.refresh();
                WeatherStateHolder.dayFormatter.refresh();
                finish();
            }
        });
        // Runs once per screen with this activity as the callback, so the unit presets in
        // onSuccess do not overwrite choices made before the user leaves and comes back.
        new LocationLoader(this).detectLocation(this);
    }

    /**
     * Formats the current time with the system time format and judges its style. For example, 3:45
     * PM contains a space and selects 12-hour, while 15:45 leaves the setting as it was. It only
     * ever sets true, and it must run after timeFormatToggle has been found. Exceptions are
     * logged.
     */
    public void detectTimeFormat() {
        try {
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            // A space in the formatted time means an AM/PM marker is present
            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Item positions 0 to 4 map to Mph, Kmh, Ms, Knot, Fts. The preselected row comes from the
     * enum's declaration order and the labels from WindSpeed.getList, so all three orders must
     * agree. With nothing stored, the Kmh row is preselected.
     */
    private void showWindSpeedDialog() {
        final List windSpeedLabels = WindSpeed.getList(getContext());
        String windSpeed = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // If the stored name matches no constant, selectedIndex stays 0 and the Mph row is
        // preselected.
        int selectedIndex = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeed.equals(WindSpeed.values()[i].toString()))
                selectedIndex = i;
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedLabels)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, speedIndex, text) -> {
                    // Each branch stores the enum name and updates the label at once, without
                    // waiting for Done; an index outside 0 to 4 changes nothing. Returning true
                    // lets the dialog accept the choice.
                    if (speedIndex == 0) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Mph));
                    } else if (speedIndex == 1) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Kmh));
                    } else if (speedIndex == 2) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Ms));
                    } else if (speedIndex == 3) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Knot));
                    } else if (speedIndex == 4) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Finds the entry of DateFormats.patterns that matches the system date format and stores it
     * under DATE_FORMAT. The system DATE_FORMAT setting is used when it is set; otherwise the
     * locale's medium date format is used.
     */
    public void detectDateFormat() {
        try {
            String dateToString = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat df;
            if (TextUtils.isEmpty(dateToString)) {
                df = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                df = new SimpleDateFormat(dateToString);
            }

            // The date order is only logged; it plays no part in choosing the stored pattern.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }

            // Matching compares today's rendering only. On a day whose day and month numbers are
            // equal, patterns that differ only in day and month order render alike, and the
            // earlier one in the list is stored. If no pattern matches, DATE_FORMAT keeps its
            // previous value.
            String currentTime = df.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Store the first known pattern that renders the same text as the system date format
            for (int i = 0; i < DateFormats.patterns.length; i++) {
                String datePatern = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.patterns[i]).trim();
                if (datePatern.equals(currentTime)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", DateFormats.patterns[i]);
                    DebugLog.loge("Date pattern: " + DateFormats.patterns[i]);
                    return;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Returns true after redirecting to MainActivity when KEY_REMEMBER holds true; a missing
     * value, or any value other than true, parses as false. In that case it opens the start screen
     * and returns false, and onCreate goes on to build this screen.
     */
    public boolean skipIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", SettingActivity.this));
        if (isRemember) {
            Intent intentMain = new Intent(SettingActivity.this, MainActivity.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A widget launch passes its location on to MainActivity, and KEY_HAS_WIDGET is set
            // alongside it.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    intentMain.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    intentMain.putExtra("KEY_HAS_WIDGET", true);
                }
            }
            // NO_ANIMATION together with overridePendingTransition(0, 0) makes the hand-off to
            // MainActivity show no transition.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intentMain);
            overridePendingTransition(0, 0);
            SettingActivity.this.finish();
        } else {
            WeatherUtils.openStartScreen(SettingActivity.this);
        }
        return isRemember;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        // Preset the units from the country reported by the IP location lookup
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                Gson mGson = new Gson();
                JsonObject jsonObject = mGson.fromJson(response, JsonObject.class);
                Type type = new TypeToken<LocationNetwork>() {
                }.getType();
                // The response is parsed to a JsonObject and then mapped to LocationNetwork;
                // malformed JSON throws, and the catch below logs it.
                LocationNetwork locationNetwork = mGson.fromJson(jsonObject, type);
                String countryCode = locationNetwork.country_code;
                // A match in the Fahrenheit list sets the field and checks the toggle, and the
                // toggle's listener then sets the same field. Temperature is still saved only when
                // Done is tapped.
                for (int i = 0; i < CountryUnits.fahrenheitCountries.length; i++) {
                    if (CountryUnits.fahrenheitCountries[i].equals(countryCode)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                // Countries in the mph list get Mph wind speed and inch precipitation written to
                // preferences immediately, so these units persist even if Done is never tapped.
                for (int i = 0; i < CountryUnits.mphCountries.length; i++) {
                    if (CountryUnits.mphCountries[i].equals(countryCode)) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Mph));
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unchecking the toggle fires its listener, which stores false in settings.isLockScreen.
        if (requestCode == WeatherUtils.REQUEST_LOCATION_PERMISSION && !PermissionHelper.getInstance().hasLocationPermission(this)) {
            lockToggle.setChecked(false);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected synchronized void finishActivity() {
        super.finishActivity();
        finish();
    }
}
