/*
 * Drives the lock-screen service through Robolectric and checks what it shows and how it goes
 * away. Before each test, a place and its cached forecast are saved and overlays are allowed. A
 * test then sends the screen-on broadcast and builds the LockScreen intent that this starts into a
 * created service. It then finds the service's window among the views the shadow window manager
 * holds. The tests cover the preference that gates the service, the pages' contents, unlocking by
 * camera or by the slide bar, and turning the service off from its own menu.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.LockScreen;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.customview.UnlockBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockScreenTest extends AppTest {
    private WeatherEntity weather;

    @Before
    public void placeWithItsForecast() {
        savePlace("Oslo, Norway", 59.9139, 10.7522);
        weather = cacheForecast(59.9139, 10.7522);
        // The lock screen is found below as a window added through the window manager, so the
        // shadow settings report that drawing overlays is allowed.
        ShadowSettings.setCanDrawOverlays(true);
        BaseApplication.disable();
    }

    /**
     * Every view added to the shadow window manager, which is where the lock screen's window is
     * looked for.
     */
    private static List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /**
     * The lock screen's window, laid out as the screen would.
     */
    private static View lockScreen() {
        // Only the window that holds the pager counts, and null is returned when no window holds
        // it, which the tests use to check that unlocking removed the window.
        for (View view : windows()) {
            if (view.findViewById(R.id.viewpager_lock_screen) != null) {
                // Measuring at a fixed 480×800 makes the ViewPager populate its pages, so the text
                // views inside them can be found.
                view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 480, 800);
                return view;
            }
        }
        return null;
    }

    /**
     * The broadcast has to start a service, and that service must be LockScreen, or the assertion
     * fails. Creating the service with the same intent is what puts its window on screen.
     */
    private static LockScreen startOnScreenOn() {
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent start = shadowOf(context()).getNextStartedService();
        assertEquals(LockScreen.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(LockScreen.class, start).create().get();
    }

    @Test
    public void screenOnStartsTheLockScreenOnlyWhileItIsOn() {
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // KEY_LOCK_SCREEN has not been saved yet, so screen-on starts nothing.
        assertEquals(null, shadowOf(context()).getNextStartedService());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        startOnScreenOn();
        assertTrue(lockScreen() != null);
    }

    @Test
    public void thePagesShowThePlacesWeatherAndUnlockingRemovesThem() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        startOnScreenOn();
        View root = lockScreen();
        assertEquals("Oslo, Norway", text(root, R.id.tv_address_lock));
        // The page shows Celsius rounded from the stored Fahrenheit. For example, 50°F converts to
        // 10 and shows "10".
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                text(root, R.id.tv_temperature_lock));
        assertEquals("Oslo, Norway", text(root, R.id.tv_name_lock));
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewpager_lock_screen)).getAdapter().getCount());

        // A camera activity is registered for the still-image intent so that the camera button has
        // something to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
        root.findViewById(R.id.iv_camera_lock).performClick();
        // Opening the camera starts that intent and also removes the lock screen's window.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted().getAction());
        assertEquals(null, lockScreen());

        // Started again because the camera click removed the window.
        startOnScreenOn();
        UnlockBar bar = lockScreen().findViewById(R.id.iv_unlock);
        // The bar is pushed to its maximum and then released, as a full slide would be, which
        // unlocks and removes the window.
        bar.setProgress(bar.getMax());
        bar.onStopTrackingTouch(bar);
        assertEquals(null, lockScreen());
    }

    @Test
    public void turningItOffInItsMenuStopsItAndTheDrawerShowsItOff() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context());
        startOnScreenOn();
        // The settings icon opens the lock screen's menu as a dialog, whose toggle starts out
        // showing the saved preference.
        lockScreen().findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ToggleButton lock = menu.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lock.isChecked());
        lock.setChecked(false);
        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).setChecked(true);
        // The choices are only saved when Done is pressed. After that the lock screen's preference
        // is false and the notification preference is stored as the string "true".
        menu.findViewById(R.id.tvDoneLock).performClick();
        idle();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context()));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context()));
        // Turning the lock screen off stops its service and removes its window.
        assertEquals(LockScreen.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, lockScreen());

        // The drawer of the main screen must reflect both choices made in the lock screen's menu.
        rememberSettings();
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_lock_screen)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.tg_alarm)).isChecked());
    }
}
