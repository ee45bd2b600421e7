/*
 * Base for the Robolectric tests. A WeatherServer built from a gazetteer file is started once per
 * test class, and its address is published as the weather.server system property before any test
 * runs. Before each test, widget providers are re-registered so they take only broadcasts
 * addressed to them. The helpers save settings, places and cached forecasts, launch activities,
 * pump the main looper and read text from view trees. Seeding helpers write to storage directly,
 * so they must run before the launch whose screen should reflect them.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Geometry;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Location;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.WeatherDataLoader;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the weather server replacement, started once per test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One server shared by every test in the class: startServer creates it and stopServer stops
     * it.
     */
    protected static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The second argument is passed to the server unchanged.
        server = new WeatherServer("stubs/server/gazetteer.tsv", "London");
        // Whatever start returns becomes the weather.server system property for the rest of the
        // class.
        System.setProperty("weather.server", server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Android hands a broadcast that names its receiver to that receiver only, while Robolectric
     * also hands it to each receiver whose filter takes its action, so every widget provider
     * would draw the others' widgets. Each provider keeps taking what is sent to it by name.
     */
    @Before
    public void providersTakeOnlyTheirOwnBroadcasts() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers()) {
            // Only AppWidgetProvider receivers are re-registered; every other receiver keeps its
            // filter.
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                context().unregisterReceiver(wrapper.broadcastReceiver);
                // An empty filter matches no action, so the provider is reached only by broadcasts
                // that name its component.
                context().registerReceiver(wrapper.broadcastReceiver, new IntentFilter());
            }
        }
    }

    protected static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while replies come in from the server.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is twenty seconds from the call. The condition is checked before each pass,
        // so a condition that already holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the main-thread work that has been posted so far, then sleeps 10 ms
            // so other threads can deliver before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption becomes an unchecked exception, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * First run done, as the settings screen leaves it: later launches go to the main screen.
     */
    protected static void rememberSettings() {
        // The flag is stored as the string "true" under KEY_REMEMBER, not as a boolean.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
    }

    protected static Address place(String name, double lat, double lng) {
        // place builds the Address in memory only; savePlace below also stores it through
        // Preference.addDataBase.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    protected static Address savePlace(String name, double lat, double lng) {
        Address address = place(name, lat, lng);
        Preference.addDataBase(context(), address);
        return address;
    }

    /**
     * Fetches the place's forecast from the server and caches it as the app does.
     */
    protected static WeatherEntity cacheForecast(double lat, double lng) {
        NetworkTest.Reply reply = new NetworkTest.Reply();
        // The last argument is passed through as 0; await blocks until the reply carrying the body
        // arrives.
        new WeatherDataLoader(reply).fetchWeather(lat, lng, 0);
        WeatherEntity weather = JsonHelper.fromJson(reply.await().body, WeatherEntity.class);
        // Stamped with the current time, so the cached copy has an age of zero when saved.
        weather.setUpdatedTime(System.currentTimeMillis());
        // Saved under the key that buildLocationKey derives from the same coordinates the forecast
        // was fetched for.
        ApplicationModules.getInstance().saveWeatherData(context(), WeatherUtils.buildLocationKey(lat, lng), weather);
        return weather;
    }

    /**
     * Caches the given forecast for the place as last updated age milliseconds ago.
     */
    protected static void cacheForecast(double lat, double lng, String json, long age) {
        WeatherEntity weather = JsonHelper.fromJson(json, WeatherEntity.class);
        // age moves the stamp into the past: an age of 3600000 marks the forecast as one hour old.
        weather.setUpdatedTime(System.currentTimeMillis() - age);
        ApplicationModules.getInstance().saveWeatherData(context(), WeatherUtils.buildLocationKey(lat, lng), weather);
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static Intent nextStarted() {
        // Removes and returns the oldest recorded activity start, or null when none is left, so
        // each intent is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every text the view shows, one per line.
     */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE drops its whole subtree; visible children are walked depth
        // first, in child order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
