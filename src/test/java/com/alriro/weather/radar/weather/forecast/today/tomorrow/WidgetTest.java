/*
 * Places each home-screen widget through Robolectric's AppWidgetManager shadow and checks what it
 * draws. Before each test, two places are saved with cached forecasts and temperatures set to
 * Fahrenheit. place() creates a widget and polls until its temperature is an integer, so later
 * steps see a fully updated view. Taps on widget views, list-action broadcasts and the clock tick
 * drive the providers, while the hourly and daily list factories are built straight from their
 * services and refreshed by hand.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.activities.SettingActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.DateHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide.AppWidgetsGuideActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProviderTrans;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_4x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.WidgetProvider_5x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetDailyService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetHourlyService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.hourly.WidgetProvider_4x4;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_4x4;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x1;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x2;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x3;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    private static final String LONDON = "London, England, United Kingdom";
    private static final String PARIS = "Paris, Île-de-France, France";
    private WeatherEntity london;

    @Before
    public void twoPlacesWithTheirForecasts() {
        savePlace(LONDON, 51.5074, -0.1278);
        savePlace(PARIS, 48.8566, 2.3522);
        london = cacheForecast(51.5074, -0.1278);
        cacheForecast(48.8566, 2.3522);
        // The unit is stored before any widget exists, so every widget draws in Fahrenheit from
        // its first update.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    /**
     * Places a widget as the home screen does and waits until it shows the weather.
     */
    private static int place(Class<? extends AppWidgetProvider> provider, int layout, int temperature) {
        // Polling stops once the temperature view holds an optional minus sign and digits, such as
        // "-3" or "57". A placeholder such as "--" keeps it waiting.
        int id = widgets().createWidget(provider, layout);
        waitFor(() -> text(widgets().getViewFor(id), temperature).matches("-?\\d+"));
        return id;
    }

    @Test
    public void everyProviderDrawsThePlacesTemperatureAndSummary() {
        // The expected text is the cached temperature rounded half up, so 57.5 shows as 58.
        String temperature = String.valueOf(Math.round(london.getCurrently().getTemperature()));
        String summary = WeatherUtils.translateSummary(london.getCurrently().getSummary(), context());
        // Each row gives a provider, the layout it is placed with, and the ids of its temperature
        // and summary views. The transparent layouts use different ids from the standard ones.
        Object[][] providers = {
                {WidgetProvider_4x1.class, R.layout.view_widget_4x1, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_4x3.class, R.layout.view_widget_4x3, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_4x4.class, R.layout.view_widget_4x4, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_5x1.class, R.layout.view_widget_5x1, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_5x2.class, R.layout.view_widget_5x2, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProvider_5x3.class, R.layout.view_widget_5x3, R.id.tv_widget_temperature, R.id.tv_widget_summary},
                {WidgetProviderTrans.class, R.layout.view_widget_trans_3x2, R.id.tv_temperature_widget, R.id.tv_summary_widget},
                {WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_5x2.class, R.layout.view_widget_transparent_5x2, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3, R.id.tv_temp, R.id.tv_summary},
                {WidgetTransparentProvider_5x4.class, R.layout.view_widget_transparent_5x4, R.id.tv_temp, R.id.tv_summary},
        };
        for (Object[] provider : providers) {
            @SuppressWarnings("unchecked")
            View widget = widgets().getViewFor(place((Class<? extends AppWidgetProvider>) provider[0], (int) provider[1], (int) provider[2]));
            // The provider's class is the failure message, so a failing row names its widget.
            assertEquals(provider[0].toString(), temperature, text(widget, (int) provider[2]));
            assertEquals(provider[0].toString(), summary, text(widget, (int) provider[3]));
        }
    }

    @Test
    public void twoWidgetsOfOneSizeBothDraw() {
        // Two ids of one provider are created together. Waiting on the second and then checking
        // the first shows that an update draws every id it is given, not only the last.
        int[] ids = widgets().createWidgets(WidgetProvider_4x1.class, R.layout.view_widget_4x1, 2);
        waitFor(() -> LONDON.equals(text(widgets().getViewFor(ids[1]), R.id.tv_widget_address_name)));
        idle();
        assertEquals(LONDON, text(widgets().getViewFor(ids[0]), R.id.tv_widget_address_name));
        assertNotEquals("--", text(widgets().getViewFor(ids[0]), R.id.tv_widget_temperature));
    }

    @Test
    public void nextAndPreviousChangeThePlace() {
        int id = place(WidgetProvider_4x1.class, R.layout.view_widget_4x1, R.id.tv_widget_temperature);
        // With two places saved, the next arrow must be visible. Next moves from London to Paris
        // in save order, and Previous comes back.
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.iv_next_widget).getVisibility());
        widgets().getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        waitFor(() -> PARIS.equals(text(widgets().getViewFor(id), R.id.tv_widget_address_name)));
        widgets().getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        waitFor(() -> LONDON.equals(text(widgets().getViewFor(id), R.id.tv_widget_address_name)));
    }

    @Test
    public void tappingAWidgetOpensTheAppOnItsPlace() {
        int id = place(WidgetProvider_4x1.class, R.layout.view_widget_4x1, R.id.tv_widget_temperature);
        widgets().getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        waitFor(() -> PARIS.equals(text(widgets().getViewFor(id), R.id.tv_widget_address_name)));
        // The body tap leads to the settings screen. Settings are remembered only after the tap
        // but before that screen is launched, so it forwards straight to the main screen with
        // Paris instead of showing the first run.
        widgets().getViewFor(id).findViewById(R.id.rl_widget).performClick();
        rememberSettings();
        launch(SettingActivity.class, nextStarted());
        MainActivity main = launch(MainActivity.class, nextStarted());
        assertEquals(PARIS, ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Inflates the first row with no parent and reads one text view from it.
     */
    private static String rowText(RemoteViewsService.RemoteViewsFactory factory, int view) {
        RemoteViews first = factory.getViewAt(0);
        return text(first.apply(context(), null), view);
    }

    /**
     * A row tap comes back to the provider through the list's template.
     */
    private static void tapListRow(int id, String action) {
        // The broadcast goes straight to the 4x3 provider with the widget id and the action under
        // the provider's extra key, the same route a row tap takes. idle() lets the provider
        // handle it.
        context().sendBroadcast(new Intent(context(), WidgetProvider_4x3.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.alriro.weather.radar.weather.forecast.today.tomorrowWIDGET_ACTION", action));
        idle();
    }

    @Test
    public void theListsPageOnATap() {
        int id = place(WidgetProvider_4x3.class, R.layout.view_widget_4x3, R.id.tv_widget_temperature);
        Intent widgetIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Both factories are made for the placed widget's id, and onCreate must run before the
        // first getViewAt.
        RemoteViewsService.RemoteViewsFactory hourly = Robolectric.buildService(WidgetHourlyService.class).create().get().onGetViewFactory(widgetIntent);
        RemoteViewsService.RemoteViewsFactory daily = Robolectric.buildService(WidgetDailyService.class).create().get().onGetViewFactory(widgetIntent);
        hourly.onCreate();
        daily.onCreate();
        // The offset is given in hours and may be fractional. "0" gives 0 ms, and "5.5" would give
        // 19,800,000 ms for formatting each hour as HH:mm.
        int offset = (int) (Float.parseFloat(london.getOffset()) * 3600000);
        assertEquals(DateHelper.formatWithOffset(london.getHourly().getData().get(0).getTime() * 1000L, offset, "HH:mm"),
                rowText(hourly, R.id.tv_day_item_widget_hourly));
        String firstDay = rowText(daily, R.id.tv_day_item_widget_hourly);

        // One HOURLY_NEXT moves the hourly list five hours on, so its first row becomes hour 5,
        // while the daily list stays where it was.
        tapListRow(id, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_HOURLY_NEXT");
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertEquals(DateHelper.formatWithOffset(london.getHourly().getData().get(5).getTime() * 1000L, offset, "HH:mm"),
                rowText(hourly, R.id.tv_day_item_widget_hourly));
        assertEquals(firstDay, rowText(daily, R.id.tv_day_item_widget_hourly));

        // DAILY_NEXT moves only the daily list, so its first row changes.
        tapListRow(id, "com.alriro.weather.radar.weather.forecast.today.tomorrow.WIDGET_DAILY_NEXT");
        daily.onDataSetChanged();
        assertNotEquals(firstDay, rowText(daily, R.id.tv_day_item_widget_hourly));

        // A forecast shorter than a page lists from its first hour and its first day.
        cacheForecast(51.5074, -0.1278, "{\"timezone\":\"Europe/London\",\"offset\":0,\"currently\":{\"summary\":\"Clear\"},"
                + "\"hourly\":{\"data\":[{\"temperature\":50},{\"temperature\":51},{\"temperature\":52}]},"
                + "\"daily\":{\"data\":[{\"temperatureMax\":60},{\"temperatureMax\":61},{\"temperatureMax\":62},{\"temperatureMax\":63}]}}", 0);
        // The replacement forecast has three hours and four days, fewer than the positions both
        // lists had reached. Both lists start again at their first entry, shown as the raw
        // Fahrenheit 50 and 60.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertEquals("50", rowText(hourly, R.id.tv_temp_max_item_widget_hourly));
        assertEquals("60", rowText(daily, R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void aWidgetWithoutItsPlaceKeepsItsOwnSize() {
        // Both saved places are removed before the widget is created, so it has no place to show.
        Preference.removeAddressInDB(context(), LONDON);
        Preference.removeAddressInDB(context(), PARIS);
        // Created without place(), since its polling would wait for a temperature that never
        // appears.
        int id = widgets().createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        idle();
        View widget = widgets().getViewFor(id);
        assertEquals(context().getString(R.string.lbl_location_not_found), text(widget, R.id.tv_address_name));
        // The one-row layout, without the second row of the two-row one.
        assertNull(widget.findViewById(R.id.tv_humidity));
    }

    @Test
    public void aClockTickRedrawsTheTime() {
        int id = place(WidgetProvider_4x1.class, R.layout.view_widget_4x1, R.id.tv_widget_temperature);
        // With the 12-hour format unset, the hour-type label is empty. After the setting changes,
        // a time-tick broadcast makes the widget redraw and fill it.
        assertEquals("", text(widgets().getViewFor(id), R.id.tv_widget_hour_type));
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context());
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> !text(widgets().getViewFor(id), R.id.tv_widget_hour_type).isEmpty());
    }

    @Test
    public void theGuideShowsTheWidgetsAndPagesThroughItsSteps() {
        AppWidgetsGuideActivity guide = launch(AppWidgetsGuideActivity.class, new Intent(context(), AppWidgetsGuideActivity.class));
        RecyclerView previews = guide.findViewById(R.id.rv_app_widgets);
        // Sixteen previews, as many as the providers listed in the first test.
        assertEquals(16, previews.getAdapter().getItemCount());
        previews.measure(0, 0);
        // The list is laid out tall enough for its first child to exist and take the click.
        previews.layout(0, 0, 480, 2000);
        previews.getChildAt(0).performClick();
        idle();
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        // There are four steps: three next taps reach pages 1 to 3, and on the last page the
        // button shows the got-it label.
        assertEquals(4, pager.getAdapter().getCount());
        for (int step = 1; step < 4; step++) {
            guide.findViewById(R.id.ll_next_page).performClick();
            idle();
            assertEquals(step, pager.getCurrentItem());
        }
        assertEquals(guide.getString(R.string.lbl_ok_got_it), text(guide.getWindow().getDecorView(), R.id.tv_next_guide));
        // A tap on the last page removes the pager but keeps the activity open, and navigating up
        // is what finishes it.
        guide.findViewById(R.id.ll_next_page).performClick();
        idle();
        assertTrue(guide.findViewById(R.id.pager_widget_guide) == null);
        assertFalse(guide.isFinishing());
        guide.onSupportNavigateUp();
        assertTrue(guide.isFinishing());
    }
}
