/*
 * Launches MainActivity over saved places and checks the pager of forecast pages and the freshness
 * of the cache. It also checks the refresh gesture, the detail fragments pushed into the
 * container, the detail dialogs, time-zone handling and the hourly data kept per place. The
 * helpers read the view of the fragment that ForecastPagerAdapter holds at the pager's current
 * item. The forecast arrives asynchronously, so shownTemperature waits until the temperature text
 * is filled before any other check reads the page.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.ForecastPagerAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.DailyFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HomeFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HourlyDayFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.fragments.HourlyFragment;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.DataHour;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    private static final String LONDON = "London, England, United Kingdom";
    private static final String SYDNEY = "Sydney, New South Wales, Australia";

    /**
     * Settings are remembered before every launch, as the lock-screen test also does before
     * opening the main screen.
     */
    private MainActivity open() {
        rememberSettings();
        return launch(MainActivity.class, new Intent(context(), MainActivity.class));
    }

    /**
     * The view of the adapter's fragment at the current position, that is, the page the user sees.
     */
    private static View page(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        return ((ForecastPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * The text starts out empty and is filled once the place's forecast has loaded, so waiting
     * here keeps the later reads from racing the load.
     */
    private static String shownTemperature(MainActivity main) {
        waitFor(() -> !text(page(main), R.id.tvTemperature).isEmpty());
        return text(page(main), R.id.tvTemperature);
    }

    /**
     * Reads the forecast the app stored under the place's location key and converts it as the
     * screen does. For example, 59°F rounds to "15".
     */
    private static String expectedCelsius(double lat, double lng) {
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context(), WeatherUtils.buildLocationKey(lat, lng));
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature())));
    }

    /**
     * Stores a minimal forecast in GMT, with the given Fahrenheit, no hours and one day, aged by
     * the given milliseconds. For example, 212°F shows as "100".
     */
    private static void cache(double lat, double lng, double fahrenheit, long age) {
        cacheForecast(lat, lng, "{\"timezone\":\"Etc/GMT\",\"offset\":0,\"currently\":{\"summary\":\"Clear\",\"temperature\":"
                + fahrenheit + "},\"hourly\":{\"data\":[]},\"daily\":{\"data\":[{\"moonPhase\":\"0.5\"}]}}", age);
    }

    @Test
    public void eachPlaceShowsItsForecastAndSwipingMovesToTheNext() {
        savePlace(LONDON, 51.5074, -0.1278);
        savePlace(SYDNEY, -33.8688, 151.2093);
        MainActivity main = open();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Two places give four pages, with the first place at index 1, and index 3 leads back to
        // it further down, so the two end pages are extra pages for wrapping.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        String london = shownTemperature(main);
        assertEquals(expectedCelsius(51.5074, -0.1278), london);
        assertEquals(LONDON, ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // A page holds 24 hourly rows and 8 days, both in its list and in its chart list.
        assertEquals(24, ((RecyclerView) page(main).findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page(main).findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page(main).findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
        // The hourly chart gets its data after the forecast, so this waits for it.
        waitFor(() -> ((LineChart) page(main).findViewById(R.id.line_chart_hourly)).getData() != null);

        pager.setCurrentItem(2);
        idle();
        String sydney = shownTemperature(main);
        assertEquals(expectedCelsius(-33.8688, 151.2093), sydney);
        assertEquals(SYDNEY, ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle());

        // Past the last place comes the first again.
        pager.setCurrentItem(3, true);
        // The smooth scroll runs on the main looper. Two seconds of idling and two computeScroll
        // calls let the pager settle on page 3, after which it moves to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.computeScroll();
        pager.computeScroll();
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aFreshCacheIsShownAndPullingRefreshesIt() {
        savePlace(LONDON, 51.5074, -0.1278);
        // A cache 20 minutes old is shown without a fetch, which is why the page reads "100" from
        // the 212°F just stored.
        cache(51.5074, -0.1278, 212, 20 * 60 * 1000);
        MainActivity main = open();
        assertEquals("100", shownTemperature(main));
        // The only page is a real page, so it gets its banner.
        assertEquals(page(main).findViewById(R.id.ll_AdView_Botton), WeatherStateHolder.dialogBanner.getParent());
        SwipeRefreshLayout refresh = page(main).findViewById(R.id.swipe_refresh_layout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        HomeFragment home = (HomeFragment) ((ForecastPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // Called directly, as a pull-to-refresh would call it. The layout shows refreshing until
        // new data replaces the cached 100, and the new value then matches the forecast the
        // refresh stored.
        home.onRefresh();
        assertTrue(refresh.isRefreshing());
        waitFor(() -> !text(page(main), R.id.tvTemperature).equals("100"));
        assertEquals(expectedCelsius(51.5074, -0.1278), text(page(main), R.id.tvTemperature));
    }

    /**
     * The detail fragment currently in the container, or null once back has popped it.
     */
    private static Fragment pushed(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void detailScreensAndDialogsOpenWithThePlacesData() {
        savePlace(LONDON, 51.5074, -0.1278);
        MainActivity main = open();
        shownTemperature(main);
        page(main).findViewById(R.id.llMoreHour).performClick();
        idle();
        assertTrue(pushed(main) instanceof HourlyDayFragment);
        assertEquals(24, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
        // Back pops the pushed fragment and hides the container again, and it is called with a
        // null event.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(null, pushed(main));
        assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());

        page(main).findViewById(R.id.llMoreDay).performClick();
        idle();
        assertTrue(pushed(main) instanceof DailyFragment);
        assertEquals(8, ((ListView) main.findViewById(R.id.lvDay)).getAdapter().getCount());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();

        RecyclerView days = page(main).findViewById(R.id.rvDay);
        // Position 1 is the second day, which needs the day list to be laid out so that this row
        // has a view.
        days.getLayoutManager().findViewByPosition(1).findViewById(R.id.rl_day_of_week).performClick();
        idle();
        assertTrue(pushed(main) instanceof HourlyFragment);
        // That day's hours load asynchronously, so the list has no adapter until they arrive.
        waitFor(() -> ((ListView) pushed(main).getView().findViewById(R.id.lvHour)).getAdapter() != null);
        assertEquals(24, ((ListView) pushed(main).getView().findViewById(R.id.lvHour)).getAdapter().getCount());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();

        page(main).findViewById(R.id.tv_detail_weather_detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Humidity is shown as a percentage.
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.tvHumidity)).getText().toString().endsWith("%"));

        page(main).findViewById(R.id.tv_detail_currently).performClick();
        View current = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(current, R.id.tv_rain_probability).endsWith("%"));
        // Wind reads as whole km/h followed by a direction, for example "12 km/h, NW".
        assertTrue(text(current, R.id.tvWind).matches("\\d+ km/h, \\S+"));
    }

    @Test
    public void theDateAndTheHoursRowsFollowThePlacesForecast() {
        // Saved so that the finally block can restore the device zone for other tests.
        TimeZone device = TimeZone.getDefault();
        // Fourteen hours ahead of UTC, while the place is twelve behind: never the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            savePlace(LONDON, 51.5074, -0.1278);
            savePlace(SYDNEY, -33.8688, 151.2093);
            long now = System.currentTimeMillis() / 1000;
            // Sydney's forecast is placed twelve hours behind UTC and is stored fresh. Its first
            // hour has snow and its second has rain.
            cacheForecast(-33.8688, 151.2093, "{\"timezone\":\"Etc/GMT+12\",\"offset\":-12,\"currently\":{\"time\":" + now
                    + ",\"summary\":\"Snow\",\"temperature\":20},\"hourly\":{\"data\":[{\"time\":" + now + ",\"precipType\":\"snow\",\"summary\":\"Snow\"},"
                    + "{\"time\":" + (now + 3600) + ",\"precipType\":\"rain\",\"summary\":\"Rain\"}]},\"daily\":{\"data\":[{\"moonPhase\":\"0.5\"}]}}", 0);
            MainActivity main = open();
            // The first place's page keeps the device's clock; the others keep their own.
            ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
            idle();
            shownTemperature(main);
            DateFormat placeDate = android.text.format.DateFormat.getMediumDateFormat(context());
            // Formatting `now` in GMT-12 gives the place's own date. With the device at +14, the
            // two dates always differ, so only the place's zone can match.
            placeDate.setTimeZone(TimeZone.getTimeZone("GMT-12"));
            assertTrue(text(page(main), R.id.tvDate).endsWith(placeDate.format(now * 1000)));

            // A row that showed snow and is reused for rain shows the rain icon.
            page(main).findViewById(R.id.llMoreHour).performClick();
            idle();
            ListView hours = main.findViewById(R.id.lvHour);
            // Row 1 is built from the view of row 0, so a snow row is reused for the rain hour.
            View row = hours.getAdapter().getView(1, hours.getAdapter().getView(0, null, hours), hours);
            assertEquals(R.drawable.ic_rain_probability,
                    shadowOf(((ImageView) row.findViewById(R.id.ivIconRainChanceDetail)).getDrawable()).getCreatedFromResId());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * Opens the second day of the shown place and gives the first of its hours' temperatures.
     */
    private static float firstHourOfTomorrow(MainActivity main) {
        shownTemperature(main);
        RecyclerView days = page(main).findViewById(R.id.rvDay);
        days.getLayoutManager().findViewByPosition(1).findViewById(R.id.rl_day_of_week).performClick();
        idle();
        waitFor(() -> ((ListView) pushed(main).getView().findViewById(R.id.lvHour)).getAdapter() != null);
        // The adapter's first item is the first hour of that day.
        float temperature = ((DataHour) ((ListView) pushed(main).getView().findViewById(R.id.lvHour)).getAdapter().getItem(0)).getTemperature();
        // Going back leaves the main page showing, so the next call can open another place's day.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        return temperature;
    }

    @Test
    public void aDaysHoursAreKeptPerPlace() {
        savePlace("Oslo, Oslo, Norway", 59.9139, 10.7522);
        savePlace("Berlin, Berlin, Germany", 52.5200, 13.4050);
        MainActivity main = open();
        float oslo = firstHourOfTomorrow(main);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
        // Different places must give different hours. The assertion would fail if one list of
        // hours were shared between places.
        assertNotEquals(oslo, firstHourOfTomorrow(main), 0.01);
    }
}
