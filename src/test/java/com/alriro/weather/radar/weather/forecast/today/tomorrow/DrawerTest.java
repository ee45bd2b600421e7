/*
 * Drives the main screen's side drawer. Each row is checked by the intent its click starts. The
 * temperature, time and background toggles are checked by the saved preference and the redrawn
 * forecast page. The unit dialog is checked by what it saves and by the page it refreshes. The
 * notification, lock screen and news toggles are checked by the services they start and by the
 * news confirmation dialog. Every test begins with open, which marks first run as done, saves one
 * place and waits until that place's temperature shows.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.MyLocationActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.ForecastPagerAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.WeatherNewsHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.radar.RadarActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.NotificationService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide.AppWidgetsGuideActivity;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {
    /**
     * The only saved place, expected back as the radar intent's address extra.
     */
    private static final String LONDON = "London, England, United Kingdom";

    private MainActivity open() {
        rememberSettings();
        savePlace(LONDON, 51.5074, -0.1278);
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        // Waits until the forecast fetched from the server has reached the visible page, so later
        // reads see real values.
        waitFor(() -> !text(page(main), R.id.tvTemperature).isEmpty());
        return main;
    }

    private static View page(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The shown page is found by asking the adapter for the fragment at the pager's current
        // index and taking that fragment's view.
        return ((ForecastPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * Clicks, idles so posted work runs, then pops the next started intent. A row that starts
     * nothing yields null, and popping means later clicks see only their own intent.
     */
    private static Intent click(MainActivity main, int row) {
        main.findViewById(row).performClick();
        idle();
        return nextStarted();
    }

    @Test
    public void eachRowStartsWhatItNames() {
        MainActivity main = open();
        // The rate row opens the store page of the app's own package id.
        assertEquals(Uri.parse("market://details?id=com.example.weatherapp"), click(main, R.id.llRate).getData());
        assertTrue(click(main, R.id.ll_get_full_version).getDataString().contains("developer?id="));
        // The feedback and report rows wrap the mail intent in EXTRA_INTENT; the subject and
        // address are read from that inner intent.
        Intent feedback = click(main, R.id.llfeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:support@weather.example"), feedback.getData());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"));
        Intent report = click(main, R.id.ll_report_problem).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report a problem"));
        // The more-apps target is read from the MORE_APPS_INFO preference, so it is set before the
        // click and the expected URI is that value under the market scheme.
        SharedPreference.setString(context(), "MORE_APPS_INFO", "developer?id=alriro");
        assertEquals(Uri.parse("market://developer?id=alriro"), click(main, R.id.llMoreApp).getData());
        assertEquals(MyLocationActivity.class.getName(), click(main, R.id.llLocation).getComponent().getClassName());
        assertEquals(AppWidgetsGuideActivity.class.getName(), click(main, R.id.ll_weather_widgets).getComponent().getClassName());
        Intent radar = click(main, R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals(LONDON, radar.getStringExtra("ADDRESS_NAME"));
        // Latitude is compared within 1e-9, since a double passes through the extras unchanged.
        assertEquals(51.5074, radar.getDoubleExtra("ADDRESS_LAT", 0), 1e-9);

        // A resolver for ACTION_SEND with text/plain gives the share row a package to aim at; the
        // chooser's inner intent is expected to carry that package.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        Intent share = click(main, R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("com.twitter.android", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void unitTogglesChangeTheMainScreen() {
        MainActivity main = open();
        // On a fresh install the page starts in Celsius.
        assertEquals("C", text(page(main), R.id.tvTypeTemperature));
        ((ToggleButton) main.findViewById(R.id.tgTemperature)).setChecked(true);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context()));
        assertEquals("F", text(page(main), R.id.tvTypeTemperature));
        ((ToggleButton) main.findViewById(R.id.tg_time_format_menu)).setChecked(true);
        // With the 12-hour toggle on, sunrise reads like 06:42 AM: two-digit hour and minutes, a
        // space, then AM or PM.
        assertTrue(text(page(main), R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        ((ToggleButton) main.findViewById(R.id.tg_hide_bg)).setChecked(true);
        // Hiding makes the background INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_background).getVisibility());
    }

    @Test
    public void unitSettingsDialogSavesAndRefreshesTheOpenScreens() {
        MainActivity main = open();
        main.findViewById(R.id.ll_unit_settings).performClick();
        // Lets a second of posted work run, so the dialog fragment is attached and can be found by
        // its "dialog" tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment units = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        units.getDialog().findViewById(R.id.rl_distance_format).performClick();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The picker's rows exist only after its posted work runs; position 0 is the entry the
        // next assertion expects to read mph.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        picker.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The dialog shows lowercase mph while the saved preference is Mph, and each spelling is
        // asserted where it appears.
        assertEquals("mph", ((TextView) units.getDialog().findViewById(R.id.tv_distance_format)).getText().toString());
        // Done both saves the unit and refreshes the open page; the page's tv_rain_probability
        // text then ends in mph, and the dialog fragment is gone.
        units.getDialog().findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals("Mph", SharedPreference.getString(context(), "WIND_SPEED_UNIT", ""));
        assertTrue(text(page(main), R.id.tv_rain_probability).endsWith(" mph"));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void notificationLockAndNewsToggles() {
        MainActivity main = open();
        ((ToggleButton) main.findViewById(R.id.tg_notifi_ongoing)).setChecked(false);
        ((ToggleButton) main.findViewById(R.id.tg_notifi_ongoing)).setChecked(true);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context()));
        // Turning ongoing notifications on starts NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        // An unlock that finds the toggle as stored leaves the user's next change to be heard.
        context().sendBroadcast(new Intent("com.alriro.weather.radar.weather.forecast.today.tomorrow.unlock"));
        // Idling lets the unlock broadcast reach its receivers before the lock toggle is flipped.
        idle();
        // Overlay drawing is allowed first; checking the toggle then saves KEY_LOCK_SCREEN and
        // starts LockScreen.
        ShadowSettings.setCanDrawOverlays(true);
        ((ToggleButton) main.findViewById(R.id.tg_lock_screen)).setChecked(true);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context()));
        assertEquals(LockScreen.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        ToggleButton news = main.findViewById(R.id.tg_daily_weather_news);
        assertTrue(news.isChecked());
        // Unchecking news only opens a confirmation dialog, and the toggle stays on until the user
        // answers.
        news.setChecked(false);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(news.isChecked());
        // The negative button is what disables news and unchecks the toggle.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(context()));
        assertFalse(news.isChecked());
    }
}
