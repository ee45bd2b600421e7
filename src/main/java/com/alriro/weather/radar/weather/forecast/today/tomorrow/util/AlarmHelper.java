/*
 * Schedules and cancels the app's background work through AlarmManager. One repeating alarm
 * broadcasts to AlarmOngoingNotification about every fifteen minutes. Three daily alarms start
 * AlarmService around 6, 12 and 18 o'clock. Both the schedule and cancel paths rebuild
 * PendingIntents with the same request code and target class, because that is how AlarmManager
 * finds the alarm to cancel. A change to a code or a target must therefore be made in both places.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.receiver.AlarmOngoingNotification;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.AlarmService;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.service.NotificationService;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    /**
     * Shared by schedule and cancel so both address the same broadcast PendingIntent.
     */
    private static int alarmRequestCode = 102;

    /**
     * Starts NotificationService, then sets the repeating alarm.
     */
    public static void startNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        context.startService(intent);
        scheduleOngoingNotification(context);
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removes the notification with id 1122, then stops the repeating alarm.
        notificationManager.cancel(1122);
        cancelOngoingNotification(context);
    }


    /* ONGOING NOTIFICATION ALARM HELPER
     *************************************************** */
    private static void cancelOngoingNotification(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, AlarmOngoingNotification.class);
            PendingIntent sender = PendingIntent.getBroadcast(
                    context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(sender);
        } catch (Exception ex) {
            // Errors are printed and swallowed.
            ex.printStackTrace();
        }
    }

    private static void scheduleOngoingNotification(Context context) {
        // Clears any earlier schedule before registering a new one.
        cancelOngoingNotification(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmOngoingNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(
                context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The first delivery comes about 15 minutes from now on the boot-relative clock, then
        // roughly every 15 minutes; the system may batch or shift inexact alarms, and WAKEUP wakes
        // the device.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                sender);
    }



    /* DAILY WEATHER ALARM HELPER
     *************************************************** */
    public static void scheduleWeatherAlarms(Context context) {
        cancelDailyAlarms(context);
        // Each slot gets a random minute from 0 to 4 and second from 0 to 59, e.g. hour 6 with 3
        // and 42 gives 06:03:42; codes 111 to 113 must match cancelDailyAlarms.
        setDailyAlarm(context, 111, 6, new Random().nextInt(5), new Random().nextInt(60));
        setDailyAlarm(context, 112, 12, new Random().nextInt(5), new Random().nextInt(60));
        setDailyAlarm(context, 113, 18, new Random().nextInt(5), new Random().nextInt(60));
    }

    public static void setDailyAlarm(Context context, int requestCode, int hourOfDay, int minute, int second) {
        Intent alarmIntent = new Intent(context, AlarmService.class);
        // The slot's hour travels with the intent as the HOUR_OF_DAY extra.
        alarmIntent.putExtra("HOUR_OF_DAY", hourOfDay);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getService(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only hour, minute and second are replaced, so the date stays today and the milliseconds
        // keep their current value.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // RTC_WAKEUP uses wall-clock time; the alarm repeats about once a day from that trigger.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pending);
    }

    /**
     * Extras are not part of PendingIntent matching, so this intent without HOUR_OF_DAY still
     * matches the ones built in setDailyAlarm.
     */
    public static void cancelDailyAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // recreate pending intents which has same fields to cancel alarm
        manager.cancel(PendingIntent.getService(context, 111,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 112,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 113,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
