/*
 * Checks the daily alarms and the hourly notification that AlarmService posts. It also checks the
 * ongoing notification from NotificationService with its refresh alarm, and the news card that
 * screen-on opens once a day. The service and news packages are instrumented, and moveClockTo
 * moves their time forward by idling the main looper, so hour-dependent behaviour is driven from
 * SystemClock. Every test starts with London saved and overlays allowed. Most tests first run the
 * alarm so that London's forecast is cached.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.PreferenceHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.weather.WeatherEntity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.news.DailyNewsDIalogActivity;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver.AlarmOngoingNotification;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.AlarmService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.NotificationService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AlarmHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.JsonHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(instrumentedPackages = {"com.alriro.weather.radar.weather.forecast.today.tomorrow.service",
        "com.alriro.weather.radar.weather.forecast.today.tomorrow.news"})
public class NotificationsTest extends AppTest {
    private static final String LONDON = "London, England, United Kingdom";

    @Before
    public void savedPlace() {
        savePlace(LONDON, 51.5074, -0.1278);
        BaseApplication.disable();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Moves the clock of the services and the news card, which this test makes the emulator's own,
     * to the given minute of the next hour, and returns that hour.
     */
    private static int moveClockTo(int minute) {
        // Reads uptime as a calendar time, moves it one hour forward and sets the minute, then
        // idles by the difference. For example, 00:40 with minute 2 becomes 01:02 after idling 22
        // minutes, and the method returns 1.
        Calendar at = Calendar.getInstance();
        long now = SystemClock.uptimeMillis();
        at.setTimeInMillis(now);
        at.add(Calendar.HOUR_OF_DAY, 1);
        at.set(Calendar.MINUTE, minute);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at.getTimeInMillis() - now));
        return at.get(Calendar.HOUR_OF_DAY);
    }

    // The hour of the clock that moveClockTo moves, read the same way.
    private static int hourNow() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(SystemClock.uptimeMillis());
        return now.get(Calendar.HOUR_OF_DAY);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The news card, which the activity adds as a window of its own.
     */
    private static View overlay(DailyNewsDIalogActivity news) {
        ShadowWindowManagerImpl windows = Shadow.extract(news.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // The first window that contains the news container is the card.
            if (view.findViewById(R.id.container_weather_news) != null) return view;
        }
        throw new AssertionError("no news card");
    }

    private static WeatherEntity cached() {
        return ApplicationModules.getInstance().getWeatherData(context(), WeatherUtils.buildLocationKey(51.5074, -0.1278));
    }

    @Test
    public void dailyAlarmsAreSetAtSixTwelveAndEighteen() {
        // Expects three alarms at 6, 12 and 18 o'clock, each repeating daily, and cancelling
        // removes every scheduled alarm.
        AlarmHelper.scheduleWeatherAlarms(context());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        // Sorted because the alarms are not scheduled in any asserted order.
        hours.sort(null);
        assertEquals(java.util.Arrays.asList(6, 12, 18), hours);
        AlarmHelper.cancelDailyAlarms(context());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmPostsThePlacesTemperatureOnceInItsHour() {
        int hour = moveClockTo(2);
        // With Fahrenheit chosen, the text is the rounded stored temperature and the summary, for
        // example "212°F (Clear)".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // The alarm carries the hour it fired for, which matches the clock just moved.
        Intent alarm = new Intent(context(), AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        Robolectric.buildIntentService(AlarmService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications()).getNotification(1100) != null);
        Notification notification = shadowOf(notifications()).getNotification(1100);
        assertEquals(LONDON, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(Math.round(cached().getCurrently().getTemperature()) + "°F (" + cached().getCurrently().getSummary() + ")", text);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications().cancelAll();
        // A second run in the same hour posts nothing, so notification 1100 stays absent after
        // cancelAll.
        Robolectric.buildIntentService(AlarmService.class, alarm).create().startCommand(0, 1);
        idle();
        assertNull(shadowOf(notifications()).getNotification(1100));
    }

    @Test
    public void theOngoingNotificationShowsThePlaceAndGoesWhenTurnedOff() throws Exception {
        // Running the alarm first caches London's forecast, which the ongoing notification then
        // shows.
        Intent alarm = new Intent(context(), AlarmService.class).putExtra("HOUR_OF_DAY", moveClockTo(1));
        Robolectric.buildIntentService(AlarmService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> cached() != null);

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context());
        AlarmHelper.startNotificationService(context());
        // Starting the notification service also schedules an alarm whose intent targets
        // AlarmOngoingNotification.
        Intent start = shadowOf(context()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmOngoingNotification.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        Robolectric.buildIntentService(NotificationService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications()).getNotification(1122) != null);
        // The notification's RemoteViews are applied to real views so that their text can be read.
        // Only the start of the text is compared because more may follow the degrees.
        View shown = shadowOf(notifications()).getNotification(1122).contentView.apply(context(), null);
        String expected = Math.round(WeatherUtils.fahrenheitToCelsius(cached().getCurrently().getTemperature())) + "°C";
        assertTrue(text(shown, R.id.tv_temperature_second).startsWith(expected));
        assertEquals(LONDON, text(shown, R.id.tv_address_second));

        // With the preference off, the next run removes notification 1122.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, context());
        Robolectric.buildIntentService(NotificationService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications()).getNotification(1122) == null);
    }

    @Test
    public void theOngoingAlarmFetchesAForecastFifteenMinutesOld() throws Exception {
        WeatherEntity old = JsonHelper.fromJson("{\"currently\":{\"summary\":\"Clear\",\"temperature\":212}}", WeatherEntity.class);
        // Stamped 900000 ms, that is 15 minutes, before now, which is old enough for the alarm's
        // run to fetch again.
        old.setUpdatedTime(SystemClock.uptimeMillis() - 900000);
        ApplicationModules.getInstance().saveWeatherData(context(), WeatherUtils.buildLocationKey(51.5074, -0.1278), old);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context());
        AlarmHelper.startNotificationService(context());
        // The first started service is discarded so that the next one read is the one the alarm
        // caused.
        shadowOf(context()).getNextStartedService();
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's pending intent starts NotificationService again, and the new
        // forecast is detected by a newer update time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        Robolectric.buildIntentService(NotificationService.class, shadowOf(context()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> cached().getUpdatedTime() > old.getUpdatedTime());
        View shown = shadowOf(notifications()).getNotification(1122).contentView.apply(context(), null);
        String expected = Math.round(WeatherUtils.fahrenheitToCelsius(cached().getCurrently().getTemperature())) + "°C";
        assertTrue(text(shown, R.id.tv_temperature_second).startsWith(expected));
    }

    @Test
    public void screenOnShowsTheNewsCardOnceADay() {
        Intent alarm = new Intent(context(), AlarmService.class).putExtra("HOUR_OF_DAY", moveClockTo(3));
        Robolectric.buildIntentService(AlarmService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> cached() != null);
        // The first move passes the alarm's hour. The loop then steps to the start of each next
        // hour until the clock reads 5 or later.
        moveClockTo(0);
        while (hourNow() < 5) moveClockTo(0);
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen-on opens the news card activity.
        Intent card = nextStarted();
        assertEquals(DailyNewsDIalogActivity.class.getName(), card.getComponent().getClassName());

        DailyNewsDIalogActivity news = launch(DailyNewsDIalogActivity.class, card);
        View view = overlay(news);
        assertEquals(LONDON, text(view, R.id.tv_address_name));
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(cached().getCurrently().getTemperature()))),
                text(view, R.id.tvTemperature));
        // The settings link opens MainActivity with OPEN_APP_SETTINGS and finishes the card.
        view.findViewById(R.id.tv_link_app_settings).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.hasExtra("OPEN_APP_SETTINGS"));
        assertTrue(news.isFinishing());

        // A second screen-on the same day starts nothing.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void theCardsButtonsCloseItOrOpenTheApp() {
        Intent alarm = new Intent(context(), AlarmService.class).putExtra("HOUR_OF_DAY", moveClockTo(4));
        Robolectric.buildIntentService(AlarmService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> cached() != null);
        // Launched directly, without screen-on, to test only its buttons.
        DailyNewsDIalogActivity news = launch(DailyNewsDIalogActivity.class, new Intent(context(), DailyNewsDIalogActivity.class));
        overlay(news).findViewById(R.id.btn_more_details).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(news.isFinishing());

        DailyNewsDIalogActivity again = launch(DailyNewsDIalogActivity.class, new Intent(context(), DailyNewsDIalogActivity.class));
        // Got it only finishes the card and starts nothing.
        overlay(again).findViewById(R.id.btn_got_it).performClick();
        idle();
        assertTrue(again.isFinishing());
        assertNull(nextStarted());
    }
}
