/*
 * Drives the first-run settings screen from each way it is entered: the launcher intent, a plain
 * start, and a start from a widget once settings are remembered. Choices made there are checked in
 * three places: the stored preference strings, the scheduled alarms, and the drawer toggles of the
 * main screen started next. Further tests wait for the IP lookup to fill in the wind and rain
 * units, and check that the lock-screen toggle follows the location permission result.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.SettingActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.WindSpeed;
import com.utility.SharedPreference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    @Test
    public void launcherOpensTheFirstRunSettings() {
        // The launcher intent is handed to the settings screen, so it starts with the same action
        // and categories that a home-screen tap gives.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        SettingActivity settings = launch(SettingActivity.class, launch);
        String shown = texts(settings.getWindow().getDecorView());
        // Each row is passed as the failure message, so a missing row names itself.
        for (String row : new String[]{"Temperature in °F", "12-hour time", "Lock screen weather", "Daily notification", "Ongoing notification", "Wind speed", "Done"}) {
            assertTrue(row, shown.contains(row));
        }
    }

    @Test
    public void firstRunChoicesAreSavedAndShownInTheDrawer() {
        SettingActivity settings = launch(SettingActivity.class, new Intent(context(), SettingActivity.class));
        ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).setChecked(true);
        ((ToggleButton) settings.findViewById(R.id.tg_format_time_setting)).setChecked(false);
        ((ToggleButton) settings.findViewById(R.id.tgNotifi_settings)).setChecked(true);
        // Done finishes the screen, starts the next one and stores the remembered flag and the
        // chosen options as the string "true".
        settings.findViewById(R.id.tvDone).performClick();
        assertTrue(settings.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context()));
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // With these choices, exactly three alarms are scheduled.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        // The intent that Done started is launched for real, so the drawer toggles show what
        // settings stored: Fahrenheit on, 12-hour off and notification on.
        MainActivity main = launch(MainActivity.class, next);
        assertTrue(((ToggleButton) main.findViewById(R.id.tgTemperature)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_time_format_menu)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.tg_alarm)).isChecked());
    }

    @Test
    public void aLaterLaunchGoesStraightToTheMainScreenAndItsPlace() {
        // With settings remembered, the screen finishes at once. It forwards the widget's place
        // and adds a true KEY_HAS_WIDGET flag.
        rememberSettings();
        Intent fromWidget = new Intent(context(), SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        SettingActivity settings = launch(SettingActivity.class, fromWidget);
        assertTrue(settings.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Paris, France", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void theIpLookupPresetsTheCountrysUnits() {
        SettingActivity settings = launch(SettingActivity.class, new Intent(context(), SettingActivity.class));
        // The lookup answers in the background, so the test polls until the wind unit becomes mph.
        // It then checks the precipitation unit and the on-screen label.
        waitFor(() -> SharedPreference.getString(context(), "WIND_SPEED_UNIT", "").equals(WindSpeed.Mph.toString()));
        assertEquals("in", SharedPreference.getString(context(), "PRECIPITATION_UNIT", ""));
        assertEquals("mph", ((TextView) settings.findViewById(R.id.tv_wind_speed_format)).getText().toString());
    }

    @Test
    public void lockScreenNeedsTheLocationPermission() {
        SettingActivity settings = launch(SettingActivity.class, new Intent(context(), SettingActivity.class));
        ToggleButton lock = settings.findViewById(R.id.tgLock_settings);
        // Checking the toggle triggers a permission request. The test answers it by calling
        // onRequestPermissionsResult directly with the same request code and a denial, and that
        // must turn the toggle back off.
        lock.setChecked(true);
        assertEquals(1102, shadowOf(settings).getLastRequestedPermission().requestCode);
        settings.onRequestPermissionsResult(1102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(lock.isChecked());
    }
}
