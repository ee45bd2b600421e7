/*
 * Turns epoch milliseconds into display strings with Joda-Time, falling back to java.text
 * formatters for the system date setting. The zone comes from a fixed offset in milliseconds, a
 * time zone id, or the device default. The pattern comes from the caller, the DATE_FORMAT
 * preference, the system date setting or the locale's medium style. Every method catches any
 * exception, logs it and returns an empty string instead. formatDayAndDate builds on
 * formatWithOffset and formatDateWithOffset.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelper {

    /**
     * The offset is in milliseconds, e.g. 3600000 prints the time at UTC+01:00; an offset beyond
     * ±23:59:59.999 or a bad pattern makes Joda throw, giving "".
     */
    public static String formatWithOffset(long dateTimeMillis, int timeZoneOffset,
                                          String pattern) {
        String dateText = "";
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            DateTime dt = new DateTime(dateTimeMillis, zone);
            dateText = formatter.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatDateWithOffset(Context context, long dateTimeMillis, int timeZoneOffset) {
        String dateText = "";
        try {
            DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            DateTime dt = new DateTime(dateTimeMillis, zone);
            // The preference holds a Joda pattern; empty, or SYSTEM_DATE_FORMAT in any case, means
            // the device's own date setting is used.
            String cachedFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!cachedFormat.isEmpty() &&
                    !cachedFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern(cachedFormat);
                dateText = fmt.print(dt);
            } else {
                // This setting may be null or empty, which the check below treats the same way.
                String dateFormat = Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);

                java.text.DateFormat sd;
                if (TextUtils.isEmpty(dateFormat))
                    sd = DateFormat.getMediumDateFormat(context.getApplicationContext());
                else
                    sd = new SimpleDateFormat(dateFormat);
                // java.text formatters start in the device zone, so the offset zone is copied in;
                // without it the date can be a day off near midnight.
                sd.setTimeZone(zone.toTimeZone());
                // Formatting uses the millisecond value, and the result is trimmed.
                dateText = sd.format(dt.getMillis()).trim();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatDateDefaultZone(Context context, long dateTimeMillis) {
        String dateText = "";
        try {
            DateTimeZone zone = DateTimeZone.getDefault();
            DateTime dt = new DateTime(dateTimeMillis, zone);
            String cachedFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!cachedFormat.isEmpty() &&
                    !cachedFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern(cachedFormat);
                dateText = fmt.print(dt);
            } else {
                String dateFormat = Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);

                java.text.DateFormat sd;
                if (TextUtils.isEmpty(dateFormat))
                    sd = DateFormat.getMediumDateFormat(context.getApplicationContext());
                else
                    sd = new SimpleDateFormat(dateFormat);
                // No zone is set here, because the java formatter already defaults to the device
                // zone chosen above.
                dateText = sd.format(dt.getMillis()).trim();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatCurrentTime(int timeZoneOffset, String pattern) {
        String dateText = "";
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            DateTime dt = new DateTime(System.currentTimeMillis(), zone);
            dateText = formatter.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatDateWithZone(Context context, long dateTimeMillis, String timeZoneId) {
        String dateText = "";
        try {
            // TimeZone.getTimeZone returns GMT for an unknown id instead of failing, so a bad id
            // quietly formats in GMT.
            DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
            DateTime dt = new DateTime(dateTimeMillis, zone);
            String cachedFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (!cachedFormat.isEmpty() && !cachedFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern(cachedFormat);
                dateText = fmt.print(dt);
            } else {
                String dateFormat = Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);

                java.text.DateFormat sd;
                if (TextUtils.isEmpty(dateFormat)) // system setting not availble
                    sd = DateFormat.getMediumDateFormat(context.getApplicationContext());
                else
                    sd = new SimpleDateFormat(dateFormat);
                sd.setTimeZone(zone.toTimeZone());
                dateText = sd.format(dt.getMillis()).trim();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    /**
     * Prefixes the short weekday unless the formatted date already starts with it, e.g. "Mon" and
     * "1/5/2015" give "Mon, 1/5/2015", but "Mon, Jan 5" is kept as is.
     */
    public static String formatDayAndDate(Context context, int timeZoneOffset) {
        StringBuilder stringBuilder = new StringBuilder();
        String day = DateHelper.formatWithOffset(System.currentTimeMillis(), timeZoneOffset, "EEE");
        String formattedDate = DateHelper.formatDateWithOffset(context, System.currentTimeMillis(), timeZoneOffset);
        if (!formattedDate.startsWith(day))
            stringBuilder.append(day).append(", ");
        stringBuilder.append(formattedDate);
        return stringBuilder.toString().trim();
    }


    public static String formatWithLocale(long dateTimeMillis, int timeZoneOffset, String pattern,
                                           Context context) {
        String dateText = "";
        try {
            Locale locale;
            // API 24 added a locale list, whose first entry is the primary locale; older releases
            // expose a single locale field.
            if (Build.VERSION.SDK_INT >= 24)
                locale = context.getResources().getConfiguration().getLocales().get(0);
            else
                locale = context.getResources().getConfiguration().locale;

            DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern).withLocale(locale);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            DateTime dt = new DateTime(dateTimeMillis, zone);
            dateText = fmt.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatLocalDate(Context context) {
        String dateText = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= 24)
                locale = context.getResources().getConfiguration().getLocales().get(0);
            else
                locale = context.getResources().getConfiguration().locale;

            // The Calendar round trip gives the current time, the same as
            // System.currentTimeMillis().
            Calendar c = Calendar.getInstance();
            Date currentDate = c.getTime();
            long currentMillis = currentDate.getTime();
            // "M-" means medium date and no time; with no zone on the formatter it prints in the
            // default zone.
            DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forStyle("M-").withLocale(locale);
            dateText = fmt.print(currentMillis);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatCurrentWithPattern(Context context, String pattern) {
        String dateText = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= 24)
                locale = context.getResources().getConfiguration().getLocales().get(0);
            else
                locale = context.getResources().getConfiguration().locale;

            Calendar c = Calendar.getInstance();
            Date currentDate = c.getTime();
            long currentMillis = currentDate.getTime();
            DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern).withLocale(locale);
            // The pattern is applied in the user's locale and the default zone.
            dateText = fmt.print(currentMillis);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }


    public static String formatStyleWithOffset(long dateTimeMillis, int timeZoneOffset, Context context) {
        String dateText = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= 24)
                locale = context.getResources().getConfiguration().getLocales().get(0);
            else
                locale = context.getResources().getConfiguration().locale;

            DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            DateTime dt = new DateTime(dateTimeMillis, zone);
            // Same medium date style as formatLocalDate, but in the zone given by the offset.
            DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forStyle("M-").withLocale(locale);
            dateText = fmt.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return dateText;
    }
}
